package com.pelmetec.family;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ListActivity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app's services: Robolectric only records a started service, so this
 * hands each recorded intent to its service, one instance a class. It also keeps the local
 * broadcasts whose action starts with a given prefix.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Each delivery gets a fresh start id, as Android gives one to each start.
     */
    private int startId;

    public Host(String... broadcastPrefixes) {
        IntentFilter filter = new IntentFilter();
        // An intent carrying CATEGORY_DEFAULT matches only if the filter lists that category too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : broadcastPrefixes) {
            // Only broadcasts ending in one of these names are kept.
            for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                    "CANCELLED", "STATUS_CHANGE", "SAVED", "LOADED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                    "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"}) {
                filter.addAction(prefix + name);
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> serviceClass) {
        return (T) controller(serviceClass).get();
    }

    private ServiceController<? extends Service> controller(Class<?> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            // Created once per class; later intents for that class go to the same instance.
            controller = Robolectric.buildService(serviceClass.asSubclass(Service.class)).create();
            services.put(serviceClass, controller);
        }
        return controller;
    }

    /** Hands the intent to its service as Android would when it is started. */
    public void deliver(Intent intent) {
        try {
            // The intent must name its service class, which is looked up by that name.
            controller(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Delivers started services and idles the main looper until done holds. */
    public void await(BooleanSupplier done) {
        // 2000 rounds of at least 5 ms give about 10 seconds before the test fails.
        for (int i = 0; i < 2000; i++) {
            // Each round drains every recorded start, including starts made while earlier ones
            // were handled.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after idling, so results posted to the main thread are seen.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out; broadcasts: " + broadcasts);
    }

    /** The first kept broadcast of that action, or null. */
    public Intent received(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /** Waits for a broadcast of that action. */
    public Intent awaitBroadcast(String action) {
        // Kept broadcasts are never cleared, so an earlier broadcast of the same action satisfies
        // this at once.
        await(() -> received(action) != null);
        return received(action);
    }

    /** Starts the screen and plays the host until it lists its tracks. */
    public ListActivity start(Class<?> screen) {
        ListActivity activity = Robolectric.buildActivity(screen.asSubclass(ListActivity.class)).setup().get();
        await(() -> activity.getListAdapter() != null);
        return activity;
    }

    /** The titles the screen lists. */
    public static String[] titles(ListActivity screen) {
        ListAdapter adapter = screen.getListAdapter();
        String[] titles = new String[adapter.getCount()];
        for (int i = 0; i < titles.length; i++) {
            // The adapter's items must be Strings.
            titles[i] = (String) adapter.getItem(i);
        }
        return titles;
    }
}
