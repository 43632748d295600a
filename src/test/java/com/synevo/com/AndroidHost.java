/*
 * Drives the app's services in Robolectric tests. It pulls each intent that startService recorded,
 * routes it to the service controller for that class, and runs the main looper between steps. The
 * running map keys controllers by class name, so deliver, bind, service and stop all share one
 * instance per class. The waiting list holds intents that have not been given out yet. runUntil
 * ends when nothing moves and no IntentService is left, or when the caller's condition holds, and
 * fails after twenty seconds. Tests call listen before starting services, and stopAll after each
 * test.
 */
package com.synevo.com;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app's services under Robolectric, which records startService without
 * running the service. Each recorded intent goes to its service, made on first use and kept, one
 * instance a class, as Android keeps it; an IntentService gets its next intent once it has stopped
 * itself, and is then destroyed. The main looper runs in between, so local broadcasts arrive. The
 * local broadcasts asked for with listen are recorded.
 */
final class AndroidHost {
    /**
     * The application that tests start services and register receivers on; Robolectric records its
     * startService calls, which shadowApp hands back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every received intent in arrival order, across all listen calls; received and the tests' own
     * counters scan it.
     */
    final List<Intent> broadcasts = new ArrayList<Intent>();
    private final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Keyed by service class name; an entry lives from the first delivery or bind until stop,
     * stopAll or destroyStopped removes it.
     */
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Started intents taken from Robolectric but not yet delivered, in start order; an intent for
     * an IntentService waits here while that service's previous instance is still alive.
     */
    private final List<Intent> waiting = new ArrayList<Intent>();
    /**
     * Shared across all services, so every onStartCommand gets a fresh, increasing id starting at
     * 1.
     */
    private int startId;

    /**
     * Registers one receiver for all the given actions; each call adds a separate receiver, so an
     * action passed to two calls is recorded twice.
     */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent with no category still matches, since a filter only has to contain every
        // category the intent carries.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The first recorded broadcast of action, or null.
     */
    Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs started services and the main looper until nothing is left to do.
     */
    void run() {
        // With no condition, the loop ends as soon as a pass moves nothing and no work is in
        // flight.
        runUntil(null);
    }

    /**
     * Runs started services and the main looper until done holds, such as the end of work in a
     * background task that the host cannot see.
     */
    void runUntil(BooleanSupplier done) {
        // The limit is wall-clock time rather than looper time, because downloads and
        // IntentService work run on real threads.
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            // Idling first lets posted messages and local broadcasts from the last step arrive
            // before done is checked, so a condition that waits on a broadcast can see it.
            ShadowLooper.idleMainLooper();
            if (done != null && done.getAsBoolean()) {
                return;
            }
            // Takes at most one recorded start per pass and queues it behind earlier ones, which
            // keeps start order.
            Intent next = shadowApp.getNextStartedService();
            if (next != null) {
                waiting.add(next);
            }
            // The non-short-circuit | runs delivery and destruction on every pass, even when an
            // earlier step already moved something.
            boolean moved = next != null | deliver() | destroyStopped();
            // A plain run ends only when nothing changed and no IntentService is alive, because
            // one may still be working on its own thread; with a condition the loop keeps waiting.
            if (!moved && !busy() && done == null) {
                return;
            }
            if (!moved) {
                // Sleeps only on idle passes, giving background threads time to post results
                // without spinning.
                sleep();
            }
        }
        // Reached when done never held, or an IntentService never stopped itself, before the
        // deadline.
        throw new AssertionError("timed out");
    }

    /**
     * Binds to the service as bindService does, making it if need be, and returns its binder.
     */
    IBinder bind(Intent intent) {
        // Goes through the same controller map, so bound and started clients share one instance.
        ServiceController<? extends Service> controller = controller(intent);
        final IBinder binder = controller.get().onBind(intent);
        // Robolectric's bindService hands out whatever binder is registered for the intent, so the
        // service's own onBind result is registered first.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                binder);
        // A one-element array lets the anonymous callback pass the binder back.
        final IBinder[] connected = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                connected[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback is posted to the main looper; idling runs it, so connected is
        // filled before the return.
        ShadowLooper.idleMainLooper();
        return connected[0];
    }

    /**
     * Returns the live instance only while the host keeps it: null before the first intent or
     * bind, and after stop or stopAll.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass.getName());
        return controller == null ? null : (T) controller.get();
    }

    /**
     * Destroys the running service of that class, as stopService does.
     */
    void stop(Class<? extends Service> serviceClass) {
        ServiceController<? extends Service> controller = running.remove(serviceClass.getName());
        // Stopping a class that is not running does nothing.
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * Destroys every running service, so the next test starts from none.
     */
    void stopAll() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
    }

    private ServiceController<? extends Service> controller(Intent intent) {
        // Routes by the component's class name, so the intent must name its service class
        // explicitly; an implicit intent has no component and fails here.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                // Builds the service and runs onCreate once; later intents reuse this controller
                // until it is removed.
                controller = Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create();
            }
            catch (ClassNotFoundException e) {
                // An unknown class becomes a test failure instead of a checked exception.
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        return controller;
    }

    /**
     * Gives out at most one waiting intent per call: the earliest one whose service can take it
     * now.
     */
    private boolean deliver() {
        for (Iterator<Intent> it = waiting.iterator(); it.hasNext(); ) {
            Intent intent = it.next();
            ServiceController<? extends Service> controller =
                    running.get(intent.getComponent().getClassName());
            // A live IntentService is still busy with an earlier intent, so its next intent waits
            // until destroyStopped removes it; other services take intents while running.
            if (controller != null && controller.get() instanceof IntentService) {
                continue;
            }
            it.remove();
            // Start flags are always 0, and the id comes from the shared counter.
            controller(intent).withIntent(intent).startCommand(0, ++startId);
            return true;
        }
        return false;
    }

    /**
     * Destroys at most one IntentService per call, one that has stopped itself, which frees its
     * class for the next waiting intent.
     */
    private boolean destroyStopped() {
        for (Iterator<ServiceController<? extends Service>> it = running.values().iterator();
                it.hasNext(); ) {
            ServiceController<? extends Service> controller = it.next();
            if (controller.get() instanceof IntentService &&
                    shadowOf(controller.get()).isStoppedBySelf()) {
                // Removed through the iterator before destroy, so the map never holds a destroyed
                // controller.
                it.remove();
                controller.destroy();
                return true;
            }
        }
        return false;
    }

    private boolean busy() {
        // Waiting intents, or any IntentService still alive, count as work in flight.
        if (!waiting.isEmpty()) {
            return true;
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            if (controller.get() instanceof IntentService) {
                return true;
            }
        }
        return false;
    }

    private static void sleep() {
        try {
            // Five milliseconds between idle passes; an interrupt becomes a test failure.
            Thread.sleep(5);
        }
        catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
