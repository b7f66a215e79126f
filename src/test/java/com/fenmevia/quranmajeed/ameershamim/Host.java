/*
 * Static helpers that take the Android system's place for Robolectric tests. newProcess resets
 * static state between steps that stand for separate processes. bind registers a service's binder
 * with the shadow application, so the app's bindService reaches that very instance; services have
 * to be bound before the screens that bind them start. next, run and deliver route the intents the
 * app started, and handle runs IntentService work on the calling thread. layOut fixes the screen
 * size, and sixtySecondMedia gives players a fixed media length.
 */
package com.fenmevia.quranmajeed.ameershamim;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.View.MeasureSpec;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the host's part that Robolectric leaves to the tests: a new process, the binders of the
 * bound services, running the services the app starts, the screen's size and the media's length.
 */
final class Host {
    /**
     * Only static members, so no instance is ever made.
     */
    private Host() {
    }

    /** Clears what a new process would not have: earlier receivers, current playlists, cache index. */
    static void newProcess() {
        // Setting the singleton to null drops every receiver that earlier registrations left
        // behind; the next getInstance makes a fresh manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio306093_PlaylistManager.setCurrentPlaylist(null);
        Podcast31615_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("Podcast31615_cache.dat", null);
    }

    /** Hands whoever binds the service with its ACTION_START intent the service's binder. */
    static <T extends Service> T bind(T service) {
        // Each class given to bind must declare a static String ACTION_START. The intent also
        // names the service class, so it matches that service alone.
        String action = ReflectionHelpers.getStaticField(service.getClass(), "ACTION_START");
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // onBind runs once here, and every bindService matching the intent gets that binder.
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }

    /** Creates and binds AudioCacheService, then AudioService (which binds the cache); answers the latter. */
    static AudioService bindServices() {
        bind(Robolectric.setupService(AudioCacheService.class));
        return bind(Robolectric.setupService(AudioService.class));
    }

    static void idle() {
        // Runs only the tasks that are due now, not delayed ones.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper; answers the next service the app started, or null. */
    static Intent next() {
        idle();
        // getNextStartedService removes the intent it returns, so each intent comes back only
        // once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Runs the services started so far, and what they start, as the system would (see deliver). */
    static void run(Service... running) {
        // Keeps going until the queue is empty, so intents started by delivered intents are run as
        // well.
        for (Intent intent; (intent = next()) != null; ) {
            deliver(intent, running);
        }
    }

    /**
     * Gives the intent to onStartCommand of the running service of its class, or to a new
     * IntentService's onHandleIntent; an intent for another service that is not running is dropped.
     */
    static void deliver(Intent intent, Service... running) {
        String name = intent.getComponent().getClassName();
        for (Service service : running) {
            if (service.getClass().getName().equals(name)) {
                // Every delivery uses flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
                return;
            }
        }
        // The class is loaded by the component's name. A service that isn't running and isn't an
        // IntentService is dropped without notice.
        Class<?> type = ReflectionHelpers.loadClass(Host.class.getClassLoader(), name);
        if (IntentService.class.isAssignableFrom(type)) {
            handle(type.asSubclass(IntentService.class), intent);
        }
    }

    /** Runs the service's work for the intent on this thread, as its worker would, then the main looper. */
    static void handle(IntentService service, Intent intent) {
        // onHandleIntent is protected, hence the reflective call.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
        // Runs what the work posted to the main thread.
        idle();
    }

    /** The same in a new instance of the service, destroyed after. */
    static void handle(Class<? extends IntentService> type, Intent intent) {
        // create runs onCreate. The service is destroyed once the single intent is handled.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type, intent).create();
        handle(controller.get(), intent);
        controller.destroy();
    }

    /** Lays the view out at 480x800, the screen's size here. */
    static void layOut(View view) {
        // EXACTLY specs force the size whatever the views ask for.
        view.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Gives every source a MediaPlayer opens 60 s of media; answers the sources in their order. */
    static List<DataSource> sixtySecondMedia() {
        List<DataSource> sources = new ArrayList<>();
        // The provider is static in ShadowMediaPlayer, so this list keeps growing for every source
        // opened until another provider replaces it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            // 60000 ms of media and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(60000, 0);
        });
        return sources;
    }
}
