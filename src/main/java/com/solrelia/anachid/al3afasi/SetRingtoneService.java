/*
 * Handles each intent on the IntentService worker thread: the AUDIO_ITEM, AUDIO_FOLDER and
 * RINGTONE_TYPE extras choose the source, the public folder and the media-store flag, the stream
 * is copied into a media-store entry, and that entry's URI becomes the default sound of the type.
 * Any IOException or RuntimeException along the way ends in the ERROR broadcast, so a caller
 * always hears one result per request.
 */
package com.solrelia.anachid.al3afasi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies an embedded track, or downloads a remote one, into the public folder of the ringtone
 * type, enters it in the media store as that kind and makes it the default sound of the type.
 * Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.solrelia.anachid.al3afasi.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type other than notification or alarm is treated as a ringtone, as is an absent extra.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String action = "ERROR";
        try {
            String dirName = Environment.DIRECTORY_RINGTONES;
            String flag = MediaStore.Audio.AudioColumns.IS_RINGTONE;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                dirName = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                dirName = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.AudioColumns.IS_ALARM;
            }
            // The HTTP connection (or the asset) opens before anything is written.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
            // The file name is the URI's last segment, so "sura/001.mp3" gives "001.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Sets the flag column chosen above for the type, such as IS_ALARM for TYPE_ALARM.
            values.put(flag, true);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store makes the file in the public folder; it is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q the file is written directly into the shared public directory and only
                // then entered, with its path in the DATA column.
                File file = new File(Environment.getExternalStoragePublicDirectory(dirName), name);
                // Creates the public folder when it does not exist yet; if that fails, the
                // FileOutputStream below throws and ERROR is sent.
                file.getParentFile().mkdirs();
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // A null from insert skips the default and leaves the action ERROR.
            if (uri != null) {
                // The default is stored in system settings; a SecurityException there is a
                // RuntimeException, so it also ends in ERROR.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // ERROR is broadcast below.
        }
        // The result carries only the action, no extras, so a receiver cannot tell concurrent
        // requests apart.
        Intent result = new Intent(PREFIX + action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Closes both streams even when a read or write fails, in before out; callers hand both over
     * to it.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
