package com.solrelia.anachid.al3afasi;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the part of the Android system that Robolectric leaves to the caller: it creates
 * the services the app starts or binds (one instance per class, as the system keeps), hands them
 * their start commands, runs IntentService workers and AsyncTasks to their end and delivers what
 * they post to the main thread. An IntentService that stopped itself is destroyed, so the next
 * start gets a new instance.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    private final ArrayDeque<Runnable> backgroundWork = new ArrayDeque<>();
    private int startId;

    public Host() {
        // Tasks are only queued here. They run when run() is called, each on a new thread that
        // run() waits for, whereas the platform's executor starts them as soon as they are queued
        // while the caller goes on.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                synchronized (backgroundWork) {
                    backgroundWork.add(command);
                }
            }
        });
        // Both services are created and bound here at construction, before anything binds or
        // starts them; the system creates a service only on its first bind or start.
        bindable(AudioService.class, "com.solrelia.anachid.al3afasi.audio.action.START",
                "com.solrelia.anachid.al3afasi.audio.action.PLAY");
        bindable(AudioCacheService.class, "com.solrelia.anachid.al3afasi.AudioCache.action.START");
        decodable();
    }

    /**
     * Stands in for the media decoder: MediaPlayer plays the sample playlist's tracks (assets by
     * AssetFileDescriptor, the others by URL) for the length their WAV headers give; the live
     * stream never ends.
     */
    private void decodable() {
        String[] files = app.getResources().getStringArray(R.array.Audio72652_track_files);
        String[] types = app.getResources().getStringArray(R.array.Audio72652_track_types);
        for (int i = 0; i < files.length; i++) {
            DataSource source = DataSource.toDataSource(files[i]);
            int millis = -1;
            try {
                if ("FILE".equals(types[i])) {
                    try (AssetFileDescriptor afd = app.getAssets().openFd("Audio72652/" + files[i])) {
                        source = DataSource.toDataSource(afd);
                        millis = wavMillis(afd.createInputStream(), afd.getLength());
                    }
                } else if ("URL".equals(types[i])) {
                    File served = new File("stubs/media", Uri.parse(files[i]).getLastPathSegment());
                    millis = wavMillis(new FileInputStream(served), served.length());
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(millis < 0 ? Integer.MAX_VALUE : millis, 0);
            info.duration = millis;
            ShadowMediaPlayer.addMediaInfo(source, info);
        }
    }

    /** A PCM WAV file's length in milliseconds: its data bytes over the header's byte rate. */
    private static int wavMillis(InputStream in, long length) throws IOException {
        byte[] header = new byte[44];
        try {
            new DataInputStream(in).readFully(header);
        } finally {
            in.close();
        }
        int byteRate = ByteBuffer.wrap(header, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        return (int) ((length - header.length) * 1000 / byteRate);
    }

    /** Lets bindService with these actions reach the (created) service's binder. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
                    service.onBind(intent));
        }
    }

    /** The running instance of a service class, created when there is none. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = running.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            running.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Destroys a service, as the system does once it is stopped and unbound. */
    public void destroy(Class<? extends Service> cls) {
        ServiceController<? extends Service> controller = running.remove(cls);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Runs everything the app has started until nothing is left to do. */
    public void run() {
        boolean worked = true;
        while (worked) {
            worked = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                start(intent);
                worked = true;
            }
            Runnable work;
            while ((work = nextWork()) != null) {
                Thread thread = new Thread(work);
                thread.start();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                worked = true;
            }
        }
    }

    private Runnable nextWork() {
        synchronized (backgroundWork) {
            return backgroundWork.poll();
        }
    }

    private void start(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Service service = service(cls);
        // Flags are always 0, and startId is one counter shared by all service classes, whereas
        // the system numbers starts per service.
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The worker handles its queued intent before start returns, whereas on a device
            // onStartCommand only queues it for the worker thread.
            shadowOf(workerLooper((IntentService) service)).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                destroy(cls);
            }
        }
    }

    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
