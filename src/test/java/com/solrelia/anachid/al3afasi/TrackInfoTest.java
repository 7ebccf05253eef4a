/*
 * Checks the track info shown from the context menu (group 6, item id is the row). A progress
 * dialog (id 3) shows while details are looked up in the background, then an info dialog (id 2)
 * shows the title, description and, for a stream, its status lines. Each test builds its own Host
 * and activity in field initializers, which run in textual order. serve() puts up a loopback
 * server whose connections asked counts, and status() tests the parsing of a stream's status page.
 */
package com.solrelia.anachid.al3afasi;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Host is built before the activity so its executor and bindings are in place; the instance
     * initializer after these fields then runs the start-up work before each test.
     */
    private final Host host = new Host();
    private final ActivityController<Audio72652> controller = Robolectric.buildActivity(Audio72652.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    private final AtomicInteger asked = new AtomicInteger();

    { host.run(); }

    @Test
    public void liveStreamShowsProgressThenServerStatus() throws Exception {
        try (StandInServer server = StandInServer.startSample()) {
            // Row 3 is the live stream. The progress dialog is already showing because nothing
            // runs until host.run().
            select(3);
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            host.run();
            // The progress dialog (id 3) is gone once the lookup has finished.
            assertNull(shadowOf(controller.get()).getDialogById(3));
            assertEquals("Live stream\n\nStand-in live tone", text(R.id.title_text));
            assertEquals("Status: online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 32\n"
                    + "Bitrate: 64 kbps", text(R.id.shoutcast_text));
            assertEquals("The stand-in server's live stream.", text(R.id.description_text));
        }
    }

    @Test
    public void embeddedTrackWithoutDescriptionHidesItsRows() {
        // Row 1 has no description and is not a stream, so those rows are GONE.
        info(1);
        assertEquals("Tone B", text(R.id.title_text));
        assertEquals(View.GONE, view(R.id.description_heading).getVisibility());
        assertEquals(View.GONE, view(R.id.description_text).getVisibility());
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void missingEmbeddedFileClosesProgressAndToasts() {
        // Pointing row 0 at an absent asset makes the lookup fail.
        playlist().items.get(0).uri = "missing.wav";
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        host.run();
        assertNull(shadowOf(controller.get()).getDialogById(3));
        // No info dialog followed the progress dialog: it is still the latest, and a toast
        // explains why.
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackShowsItsInfo() {
        info(2);
        assertEquals("Remote tone", text(R.id.title_text));
        assertEquals("A tone downloaded from the stand-in server.", text(R.id.description_text));
    }

    @Test
    public void cancellingProgressCancelsLookup() {
        // Cancelling before host.run() means no info dialog follows when the queued work runs.
        select(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.run();
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void lookupInFlightAndDialogComeBackAfterRecreation() {
        // Row 0's lookup is queued but not run, then the activity is recreated, and the result
        // must reach the new instance's dialog.
        select(0);
        // Robolectric's activity shadow keeps managed dialogs out of the saved state: the test
        // shows them again as the system does.
        controller.recreate().get().showDialog(3);
        // The lookup queued before recreation finishes now and fills the new instance's dialog.
        host.run();
        assertEquals("Tone A", text(R.id.title_text));
        // A second recreation with no run in between still shows the result, so it was kept rather
        // than fetched again.
        controller.recreate().get().showDialog(2);
        assertEquals("Tone A", text(R.id.title_text));
        assertEquals("A short embedded tone at 440 Hz.", text(R.id.description_text));
    }

    @Test
    public void streamThatDoesNotAnswerShowsTitleAndIsNotAskedAgain() throws Exception {
        // serve(null) closes each connection with no answer, like a stream that does not respond.
        try (ServerSocket server = serve(null)) {
            playlist().items.get(3).uri = "http://localhost:" + server.getLocalPort() + "/live";
            info(3);
            assertEquals("Live stream", text(R.id.title_text));
            assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
            // This counts the connections the first lookup made.
            int n = asked.get();
            assertTrue(n > 0);
            // Asking again for the same row makes no new connection, and the kept result still
            // shows only the title.
            info(3);
            assertNull(shadowOf(controller.get()).getDialogById(3));
            assertEquals(n, asked.get());
        }
    }

    @Test
    public void statusPageIsParsedOrRejected() throws Exception {
        // A status body holds comma-separated fields: current listeners, status, peak, max,
        // unique, bitrate, then the song title, which keeps its own commas, for example "Artist,
        // Song, Live".
        StreamMetadata m = status("<html><body>3,1,5,32,4,128,Artist, Song, Live</body></html>");
        assertEquals("3 1 5 32 4 128 Artist, Song, Live", m.currentListeners + " " + m.serverStatus + " "
                + m.peakListeners + " " + m.maxListeners + " " + m.uniqueListeners + " " + m.bitrate + " "
                + m.getSongTitle());
        // Too few fields, or a field that is not a number, gives the shared empty instance.
        assertSame(StreamMetadata.empty(), status("<html><body>3,1,5</body></html>"));
        assertSame(StreamMetadata.empty(), status("<html><body>x,1,5,32,4,128,Song</body></html>"));
    }

    private StreamMetadata status(String body) throws Exception {
        try (ServerSocket server = serve(body)) {
            // doInBackground is called directly on the test thread, so parsing is tested without
            // the activity or Host.
            return new StreamMetadataTask(null).doInBackground("http://localhost:" + server.getLocalPort() + "/live");
        }
    }

    /** A server that answers each request with body, or closes the connection when body is null. */
    private ServerSocket serve(final String body) throws Exception {
        // Port 0 takes a free port on the loopback address, with a backlog of 5.
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread() {
            @Override
            public void run() {
                try {
                    // This serves until the test's try-with-resources closes the socket; accept
                    // then throws and the loop ends.
                    while (true) {
                        // Each connection is counted before its request is read.
                        try (Socket s = server.accept()) {
                            asked.incrementAndGet();
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            // This reads header lines up to the blank line that ends the HTTP
                            // request head.
                            while (!in.readLine().isEmpty()) {
                            }
                            if (body != null) {
                                OutputStream out = s.getOutputStream();
                                // The reply is a bare HTTP/1.0 200 head followed by the body, and
                                // closing the socket marks the end of the body.
                                out.write(("HTTP/1.0 200 OK\r\n\r\n" + body).getBytes("UTF-8"));
                            }
                        }
                    }
                } catch (Exception e) {
                    // closed
                }
            }
        }.start();
        return server;
    }

    private Playlist playlist() {
        // The adapter's playlist lets a test change a track's uri before the lookup runs.
        return ((AudioListAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    private void select(int row) {
        // This only makes the menu choice; callers run the queued lookup themselves with
        // host.run().
        controller.get().onContextItemSelected(new RoboMenu().add(6, row, 0, ""));
    }

    private void info(int row) {
        select(row);
        host.run();
    }

    private View view(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
