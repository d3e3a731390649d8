/*
 * Tests build one Host and get services from it through service, which creates each service type
 * once and keeps its ServiceController. The constructor also registers the binders of AudioService
 * and AudioCacheService, so bindService calls reach these same instances. settle loops over the
 * started intents and the main looper, handing each intent to start. It returns once the caller's
 * condition holds after a round that did no work, and it fails after fifteen seconds.
 */
package com.mivorio.dev627090.app673933;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part of running services, as Android would: one instance of each service,
 * created on its first start or bind; started intents are delivered to it; the main looper runs.
 * MediaPlayer's codec is Robolectric's: every source is a minute long and prepares at once.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the screens bind AudioService with intents of their own, and the cache service plainly
        Service audio = service(AudioService.class);
        // Registered by component name only, so any intent naming AudioService gets this binder
        // whatever else it carries.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(new Intent(app, AudioService.class)));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        // The cache binder is registered for this exact intent and its component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent, cacheIntent.getComponent(), service(AudioCacheService.class).onBind(cacheIntent));
    }

    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            // create() runs onCreate, so a service is created before its first start or bind.
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return type.cast(controller.get());
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // The class is taken from the intent's component, so only explicit intents can be started
        // here; an implicit intent has no component and fails on getClassName.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (intent.getAction() == null && (type == AudioService.class || type == AudioCacheService.class)) {
            // Robolectric lists bind intents with the started ones; the app starts these two
            // services only with an action
            return;
        }
        service(type);
        // startId increases with every delivered intent, starting at 1, so each start command gets
        // a new id.
        services.get(type).withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Delivers started intents and runs the main looper until the condition holds and nothing is
     * left to do, waiting for background threads in between.
     */
    void settle(BooleanSupplier until) {
        // The 15000 ms deadline is checked only at the end of each round.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                // busy marks a round that delivered an intent or ran looper tasks; the condition
                // is tested only after a round that did neither.
                boolean busy = false;
                for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
                    start(intent);
                    busy = true;
                }
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    // Runs the tasks that are due now, including results that background threads
                    // have posted to the main thread.
                    shadowOf(Looper.getMainLooper()).idle();
                    busy = true;
                }
                if (!busy && until.getAsBoolean()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                if (!busy) {
                    // Sleeps 10 ms only in quiet rounds, giving background threads time to post
                    // their results; busy rounds repeat at once.
                    Thread.sleep(10);
                }
            }
        } catch (ClassNotFoundException | InterruptedException e) {
            // Turns the checked exceptions into an AssertionError so that calling tests fail
            // without declaring them.
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers started intents and runs the main looper until nothing has happened for a while.
     */
    void settle() {
        // An array so the lambda can read the start time. It is never updated, so the condition
        // holds once 200 ms have passed since the call and a round does no work.
        long[] quietSince = {System.currentTimeMillis()};
        settle(() -> System.currentTimeMillis() - quietSince[0] > 200);
    }
}
