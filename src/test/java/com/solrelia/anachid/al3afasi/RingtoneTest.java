/*
 * Drives the set-as-sound path under Robolectric. A context menu choice on a track row (group 1
 * ringtone, 2 notification, 3 alarm; the item id is the row) goes to the activity, which may ask
 * for write-settings or storage permission first. SetRingtoneService then copies the track into a
 * public folder and makes it the default sound. Host.run() after each step lets started services,
 * background tasks and the main looper finish. A local broadcast receiver records each action the
 * service sends in sent, so the tests compare it with the expected RINGTONE_SET or ERROR list.
 */
package com.solrelia.anachid.al3afasi;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * This is the prefix of SetRingtoneService's extras and broadcast actions; the receiver strips
     * it, so sent holds only the suffix.
     */
    private static final String P = "com.solrelia.anachid.al3afasi.SetRingtoneService.";
    private static final String[] PERM = {WRITE_EXTERNAL_STORAGE};
    /**
     * Broadcasts arrive through the main looper, so this list is read only after host.run() has
     * drained it.
     */
    private final List<String> sent = new ArrayList<>();
    private Host host;
    private Audio72652 activity;

    @Before
    public void start() {
        // Mounted storage is the starting state; refusalsToastAndAFailedCopySendsError switches it
        // to removed and back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders are in the external storage (where the media store puts files).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Host is built before the activity, so the AsyncTask executor and service bindings it
        // installs are in place during setup().
        host = new Host();
        activity = Robolectric.buildActivity(Audio72652.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // This finishes the work that setup() queued before the permission and receiver are set
        // up.
        host.run();
        // Storage permission is granted by default; the permission test denies it again.
        shadowOf(activity.getApplication()).grantPermissions(PERM);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An IntentFilter only matches when every category the intent carries is in the filter, so
        // broadcasts that carry CATEGORY_DEFAULT need it here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action suffix is kept, so P + "ERROR" is recorded as "ERROR".
                sent.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @Test
    public void embeddedAndRemoteTracksBecomeDefaultSounds() throws Exception {
        try (StandInServer server = StandInServer.startSample()) {
            choose(0, 2);
            assertSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                    "is_notification", "src/main/assets/Audio72652/tone_a.wav");
            choose(2, 3);
            assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", "stubs/media/remote_tone.wav");
        }
        // This is checked after the server closed: the two successes sent exactly two RINGTONE_SET
        // and no ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET"), sent);
    }

    @Test
    public void writeSettingsScreenResumesTheRequestAndCancelDropsIt() throws Exception {
        // MODE_IGNORED leaves the app unable to write system settings, so choosing the ringtone
        // for row 1 first shows a dialog.
        setCanWrite(AppOpsManager.MODE_IGNORED);
        choose(1, 1);
        // The negative button drops the request, so no settings screen is started.
        click(BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        choose(1, 1);
        click(BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
        // Request code 50 is how the settings screen's result finds its way back to the pending
        // request.
        assertEquals(50, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, 0, null); // still not allowed: dropped
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, 0, null); // nothing left to resume
        host.run();
        assertTrue(sent.isEmpty());

        // A new request is allowed before the screen returns, so it is resumed and makes row 1
        // (tone_b) the ringtone.
        setCanWrite(AppOpsManager.MODE_IGNORED);
        choose(1, 1);
        click(BUTTON_POSITIVE);
        screen = shadowOf(activity).getNextStartedActivityForResult();
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, 0, null);
        assertSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                "is_ringtone", "src/main/assets/Audio72652/tone_b.wav");
    }

    @Test
    public void storagePermissionIsAskedAndRefusalDropsTheRequest() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(PERM);
        // With a rationale due, choosing the alarm for row 0 shows an explanation dialog and asks
        // for nothing yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, 3);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Only the positive button leads to the WRITE_EXTERNAL_STORAGE request.
        click(BUTTON_POSITIVE);
        assertArrayEquals(PERM, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // A denial drops the request, so nothing is sent.
        answer(PackageManager.PERMISSION_DENIED);
        assertTrue(sent.isEmpty());

        // Without a rationale the permission is asked for at once, and granting it resumes the
        // alarm request for row 0.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        choose(0, 3);
        answer(PackageManager.PERMISSION_GRANTED);
        assertSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm", "src/main/assets/Audio72652/tone_a.wav");
    }

    @Test
    public void refusalsToastAndAFailedCopySendsError() {
        // Row 3 is the live stream, which is refused as a notification sound with a toast.
        choose(3, 2);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // Item id 9 lies past the four sample tracks, so no track is found.
        activity.onContextItemSelected(new RoboMenu().add(3, 9, 0, ""));
        assertEquals("Could not get the selected track", ShadowToast.getTextOfLatestToast());
        // With storage removed, the alarm request for row 0 is refused before any copy.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, 3);
        assertEquals("No external storage: unable to set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone type, the long-press menu leaves out the ringtone group, so item gives
        // null; a menu item made by hand is still refused.
        assertNull(item(0, 1));
        activity.onContextItemSelected(new RoboMenu().add(1, 0, 0, ""));
        assertEquals("A ringtone can't be set on a device without telephony", ShadowToast.getTextOfLatestToast());
        // None of these refusals reached the service, so nothing is sent.
        host.run();
        assertTrue(sent.isEmpty());

        // Started directly with a file name the copy cannot read, the service sends one ERROR and
        // no alarm default is set.
        activity.startService(new Intent(activity, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", new AudioItem("gone.wav", "Gone", null, AudioItem.Type.FILE))
                .putExtra(P + "AUDIO_FOLDER", "Audio72652").putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM));
        host.run();
        assertEquals(Arrays.asList("ERROR"), sent);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
    }

    /** The track's context menu entry of that group, as a long press builds it; null when absent. */
    private MenuItem item(int position, int group) {
        // The menu is filled by the row view's own createContextMenu, as a long press does;
        // position is a child index of the RecyclerView.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // The first item of the requested group is returned.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /**
     * Acts as the user picking that entry for a row, then runs everything the choice started.
     */
    private void choose(int position, int group) {
        activity.onContextItemSelected(item(position, group));
        host.run();
    }

    /** The system's permission screen answers. */
    private void answer(int result) {
        // The shadow records the permission request as an activity started for result. Feeding its
        // intent back with the names and results extras gives the activity the answer, and run
        // lets a resumed request finish.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERM)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
        host.run();
    }

    /**
     * This presses a button on the latest dialog, which is the one the previous choose showed.
     */
    private void click(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    /**
     * The WRITE_SETTINGS app op decides whether the app may write system settings: MODE_ALLOWED
     * lets it write, and MODE_IGNORED does not.
     */
    private void setCanWrite(int mode) {
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
    }

    /** The default names a media store entry of that kind whose file, in the type's public folder, holds the track. */
    private void assertSet(int type, String dir, String kind, String source) throws Exception {
        // This runs pending work first, then reads the default of that type and queries its media
        // store row for the file path (_data) and the kind flag, for example is_alarm.
        host.run();
        Cursor entry = activity.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(activity, type),
                new String[] {"_data", kind}, null, null, null);
        assertTrue(entry.moveToFirst());
        File file = new File(entry.getString(0));
        // The copy must sit directly in the type's public folder, for example the alarms folder
        // for TYPE_ALARM.
        assertEquals(Environment.getExternalStoragePublicDirectory(dir), file.getParentFile());
        assertEquals(1, entry.getInt(1));
        entry.close();
        // The copy must equal the source byte for byte; source is read relative to the working
        // directory.
        assertArrayEquals(Files.readAllBytes(Paths.get(source)), Files.readAllBytes(file.toPath()));
    }
}
