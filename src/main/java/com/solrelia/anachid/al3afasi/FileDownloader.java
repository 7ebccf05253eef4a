/*
 * Downloads run one at a time on the IntentService worker, each intent naming FROM_URI and
 * TO_PATH, with optional ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES. A CANCEL is marked at once in
 * the shared cancelled set by onStartCommand on the main thread; the pre-download check and the
 * read loop both consult that set, and the mark is cleared when the same CANCEL later reaches the
 * worker queue. Reports go out through CacheJob.report, so every broadcast carries the request's
 * extras.
 */
package com.solrelia.anachid.al3afasi;

import android.content.Intent;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, broadcasting DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL (FROM_URI) stops that download, queued or running.
 */
public class FileDownloader extends CacheJob {
    private static final String ACTION_CANCEL = "com.solrelia.anachid.al3afasi.FileDownloader.action.CANCEL";
    /** URLs cancelled until their CANCEL reaches the worker, after the download it stops. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader", false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled at once: the worker is busy with the downloads queued before it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA + "FROM_URI");
        // Reaching here means every request queued before this CANCEL has been handled, so the
        // mark has done its work; removing it lets a later request for the URL download normally.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.remove(from);
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        try {
            // A URL cancelled while still queued is skipped without opening a connection.
            if (!cancelled.contains(from)) {
                download(intent, from, file);
            }
            // Checked again because a cancel during the transfer ends the read loop quietly; the
            // partial file is then deleted and CANCELLED sent instead of DOWNLOADED.
            if (cancelled.contains(from)) {
                file.delete();
                send(report(intent, "CANCELLED"));
            } else {
                send(report(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            send(report(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        }
    }

    private void download(Intent intent, String from, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            // String.valueOf turns a missing type into "null", and the split drops parameters, so
            // "audio/mpeg; charset=x" is compared as "audio/mpeg".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Unacceptable content type " + type);
            }
            // This is -1 when the server gives no length; done then never equals total, so only
            // the time rule sends progress.
            long total = connection.getContentLength();
            send(report(intent, "DOWNLOADING"));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long shown = 0;
                int n;
                // Testing the set before each read stops a cancelled transfer within one buffer;
                // shown starts at 0, so the first chunk normally reports at once.
                while (!cancelled.contains(from) && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // At most two progress reports a second, and the last one.
                    if (done == total || SystemClock.uptimeMillis() - shown >= 500) {
                        shown = SystemClock.uptimeMillis();
                        send(report(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
