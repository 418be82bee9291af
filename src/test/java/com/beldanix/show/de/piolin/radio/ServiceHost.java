package com.beldanix.show.de.piolin.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system for the tests: Robolectric only records startService and bindService, so this
 * hands each started intent to its service (one instance per class, created on first use; an
 * IntentService gets onHandleIntent) and makes bindings reach the same instances.
 */
public class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** The services the screens bind, with the action of their bind intent. */
    private static final String[][] BOUND = {
            {"com.beldanix.show.de.piolin.radio.AudioService", "com.beldanix.show.de.piolin.radio.audio.action.START"},
            {"com.beldanix.show.de.piolin.radio.AudioCacheService", "com.beldanix.show.de.piolin.radio.AudioCache.action.START"}};

    public ServiceHost() {
        // Screens of earlier tests are never destroyed: drop the local broadcast manager that holds their receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The system creates a service when it is bound: have the bound ones ready.
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The running instance of a service, created (and made bindable) on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls.getName());
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls.getName(), controller);
            for (String[] bound : BOUND) {
                if (bound[0].equals(cls.getName())) {
                    Intent bind = new Intent(bound[1], null, app, cls);
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                            new ComponentName(app, cls), controller.get().onBind(bind));
                }
            }
        }
        return (T) controller.get();
    }

    /** Forgets the running instance of a service, as a new process would: the next use creates it anew. */
    public void restart(Class<? extends Service> cls) {
        services.remove(cls.getName());
    }

    /** Runs the intents started so far, and the main looper, until nothing is left to do. */
    public void pump() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    /** Pumps until the condition holds (background threads get time too); false on time-out. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    private void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(cls);
            if (service instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError("cannot run " + intent, e);
        }
    }
}
