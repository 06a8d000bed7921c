/*
 * Host makes Robolectric behave like an Android host for the app's two services. A Host is built
 * once per test: its constructor resets leftover static state, creates AudioCacheService and then
 * AudioService, and registers each one's binder for the app's bind intents. launch starts the
 * launcher activity. pump, until and advance then repeatedly call step, which drains the main
 * looper and hands every recorded start to the matching service's onStartCommand. Intents that
 * Robolectric only recorded because of a bind are filtered out through bindOnly.
 */
package com.lorrolia.djlaylaylay;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The part of Android's host that Robolectric leaves out, shared by the start and the tests: one real
 * instance per service class, its binder handed to the app's binds, and every started intent
 * (startService, startForegroundService, PendingIntent.send) delivered to that instance's onStartCommand.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(); an entry is never replaced, so binds and starts always reach the
     * same instance for the Host's lifetime.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    // Robolectric records a bind as a started intent too; Android starts nothing for these
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Counts delivered starts; it is pre-incremented, so the first start id is 1.
     */
    private int startId;

    public Host() {
        // A new process: screens and services of an earlier test stay registered with the support library's
        // LocalBroadcastManager, a singleton that outlives Robolectric's reset, so a fresh one is made; the
        // app's own statics start empty as in a new process
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        Audioplayer_1610860105_5698e5514f_PlaylistManager.setCurrentPlaylist(null);
        // The cache service first: the player binds it while it is created
        Intent cacheBind = new Intent(app, AudioCacheService.class);
        // Intent.FilterComparison matches on action, data, type, component and categories. Only
        // intents shaped exactly like these two are treated as binds.
        Intent playerBind = new Intent("com.lorrolia.djlaylaylay.audio.action.START", null, app, AudioService.class);
        bindOnly.add(new Intent.FilterComparison(cacheBind));
        bindOnly.add(new Intent.FilterComparison(playerBind));
        serveBinds(AudioCacheService.class, cacheBind);
        // The player is reachable by binds that use either the START or the PLAY action, and each
        // bind gets its own onBind result.
        serveBinds(AudioService.class, playerBind, new Intent("com.lorrolia.djlaylaylay.audio.action.PLAY", null, app, AudioService.class));
    }

    private static void clearStatic(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            // A null receiver works here only because the field is static.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails setup at once instead of leaking state into the
            // test.
            throw new IllegalStateException(e);
        }
    }

    private void serveBinds(Class<? extends Service> cls, Intent... intents) {
        // The service is created before its binder is taken, so a bound client and later started
        // intents share one instance.
        Service service = service(cls);
        ShadowApplication shadowApp = shadowOf(app);
        for (Intent intent : intents) {
            // After this, a bindService call with a matching intent receives this binder.
            shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate, which is where the player binds the cache service. That is
            // why the cache service is served first.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /** Starts the app as its launcher does and waits until the screen has settled. */
    public ActivityController<Audioplayer_1610860105_5698e5514f> launch() {
        // The package manager resolves the launcher entry, so the activity starts with the same
        // intent the home screen would send.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Audioplayer_1610860105_5698e5514f> controller =
                Robolectric.buildActivity(Audioplayer_1610860105_5698e5514f.class, launcher).setup();
        // setup() only drives the activity lifecycle; pump delivers the service starts and posts
        // it triggered.
        pump();
        return controller;
    }

    /** Delivers posts, broadcasts and started intents until nothing has happened for a while. */
    public void pump() {
        // The loop stops after five quiet steps in a row (about 100 ms of 20 ms sleeps) or after
        // ten seconds. Unlike until, it never fails.
        long deadline = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < deadline; ) {
            if (step()) {
                quiet = 0;
            } else {
                quiet++;
                sleep();
            }
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    public void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked before each step, so a condition that is already true returns even after the
            // deadline has passed.
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Sleeps only when nothing happened, giving background threads time to post work.
            if (!step()) {
                sleep();
            }
        }
    }

    /** Lets the given time pass on the main looper's clock, then pumps. */
    public void advance(long millis) {
        // idleFor moves the looper clock forward and runs the delayed messages that fall due, such
        // as playback completion. pump then delivers any starts those messages caused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    /**
     * Returns true if anything ran. Callers treat false as a quiet step.
     */
    private boolean step() {
        boolean busy = false;
        if (!shadowOf(Looper.getMainLooper()).isIdle()) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        Intent intent;
        // Each delivered start can queue further starts, so the queue is drained until it is
        // empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            try {
                // The target service is chosen by the intent's component class name.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                // Flags are always 0. startId is unique across all services of this Host.
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Runs what the start posted before the next intent is delivered, keeping the order of
            // events as on a device.
            shadowOf(Looper.getMainLooper()).idle();
            busy = true;
        }
        return busy;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
    }
}
