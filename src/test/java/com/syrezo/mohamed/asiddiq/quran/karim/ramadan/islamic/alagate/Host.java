package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the start and the tests: binds the screen to running instances of the
 * audio and cache services, and runs each service intent that the app starts, in order.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by binding and by started intents, so an intent that
     * the app starts reaches the same object that the screen is bound to.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();

    Host() {
        reset();
        // The bindings are registered before any launch, so that the screen's bindService calls
        // get the binder of the instance kept in services.
        bind(AudioService.class, "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.audio.action.START");
        bind(AudioService.class, "com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate.audio.action.PLAY");
        bind(AudioCacheService.class, "com.example.app.quran.karim.ramadan.islamic.alagate.AudioCache.action.START");
    }

    /**
     * A new process for each test: the app's and the support library's static state from an
     * earlier test is dropped, and storage is mounted.
     */
    static void reset() {
        try {
            // This drops the support library's singleton, so that getInstance builds a new one for
            // this test's application and no receiver from an earlier test is left registered.
            Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcastManager.setAccessible(true);
            broadcastManager.set(null, null);
            // This clears the static field, so that no test sees cache state from another test.
            Field cacheMaps = AudioCacheService.class.getDeclaredField("cacheMaps");
            cacheMaps.setAccessible(true);
            cacheMaps.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If either field is renamed, every test fails here at once, instead of carrying state
            // over.
            throw new IllegalStateException(e);
        }
        Audio528622_PlaylistManager.setCurrentPlaylist(null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs at once, in order, its results posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> serviceClass) {
        Service service = services.get(serviceClass);
        if (service == null) {
            // The service is created once and is never destroyed here; later calls return this
            // same instance.
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass, service);
        }
        return (S) service;
    }

    private void bind(Class<? extends Service> serviceClass, String action) {
        Intent intent = new Intent(action, null, app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service(serviceClass).onBind(intent));
    }

    /** The launcher screen through create, start, resume and visible, its posted work run. */
    ActivityController<Audio528622> launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audio528622> controller = Robolectric.buildActivity(Audio528622.class, launcher).setup();
        runServices();
        return controller;
    }

    /** Runs the started service intents, and those that they start, until none is left. */
    void runServices() {
        idle();
        // The queue is idled after each intent, so that work it posts, and services it starts, are
        // queued before the next one is read. The loop ends only when no started intent is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            Class<?> serviceClass;
            try {
                serviceClass = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                // Each intent gets a new IntentService that is created, handled and destroyed.
                // Other services share one instance and always get flags 0 and start id 1.
                Robolectric.buildIntentService(serviceClass.asSubclass(IntentService.class), intent)
                        .create().handleIntent().destroy();
            } else {
                service(serviceClass.asSubclass(Service.class)).onStartCommand(intent, 0, 1);
            }
        }
    }

    static void idle() {
        // This runs only the main looper tasks that are due now; delayed tasks stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
