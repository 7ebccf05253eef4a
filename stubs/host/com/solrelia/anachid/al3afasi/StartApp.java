/*
 * Registers a local receiver that prints each playlist-manager broadcast, opens the activity
 * through Robolectric's setup(), lets Host run the services it started, then prints the toolbar,
 * rows and control bar. The server and receiver are set up before the activity, so broadcasts sent
 * while it starts are printed.
 */
package com.solrelia.anachid.al3afasi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric, its host here: the stand-in server runs, Audio72652 opens as
 * the launcher opens it, Host creates and runs the services it starts or binds, and what the
 * screen shows is printed. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        try (StandInServer server = StandInServer.startSample()) {
            IntentFilter filter = new IntentFilter();
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(Audio72652_PlaylistManager.getActionPrefix() + "broadcast." + name);
            }
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra(Audio72652_PlaylistManager.EXTRA_STATUS);
                    System.out.println("playlist manager: " + intent.getAction().replaceFirst(".*\\.", "")
                            + (status != null ? " (" + status + ")" : ""));
                }
            }, filter);

            Host host = new Host();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Audio72652 activity = Robolectric.buildActivity(Audio72652.class, launch).setup().get();
            host.run();

            System.out.println("toolbar: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.item_title)).getText()
                        + (row.isActivated() ? "  (current)" : ""));
            }
            System.out.println("control bar: " + text(activity, R.id.track_title) + " | " + text(activity, R.id.time_current)
                    + " / " + text(activity, R.id.time_total) + " | "
                    + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "[Play]" : "")
                    + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "[Pause]" : ""));
        }
    }

    private static String text(Audio72652 activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
