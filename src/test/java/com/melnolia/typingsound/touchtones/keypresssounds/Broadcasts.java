/*
 * A test helper that registers itself with the app's LocalBroadcastManager for the given actions
 * and keeps every matching intent in the order it arrived, so tests can wait for a broadcast the
 * code under test sends. startNext takes intents passed to startService from Robolectric's queue
 * and runs the first one for the wanted class. Both waits idle the main looper and sleep 10 ms, up
 * to 1000 times, so they fail after roughly ten seconds. close must be called when a test ends so
 * the receiver does not stay registered.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions and starts the services the code asked for,
 * as Android would.
 */
class Broadcasts extends BroadcastReceiver {
    /**
     * Tests may clear this list between steps so that find and await see only broadcasts sent
     * after that point.
     */
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries CATEGORY_DEFAULT matches only if the filter lists it too; intents
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the application context, so this is the same manager instance the code under test
        // sends through.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /**
     * Without this the shared manager keeps delivering to an instance whose test has already
     * ended.
     */
    void close() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(this);
    }

    /**
     * Returns the earliest matching intent, or null if none has arrived.
     */
    Intent find(String action) {
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until a broadcast of the action has come.
     */
    Intent await(String action) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            // Idling runs pending main-thread work, which is where local broadcasts are delivered;
            // the sleep gives other threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = find(action);
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below is only there to satisfy the compiler.
        fail("no broadcast " + action + " in " + received);
        return null;
    }

    /**
     * Starts the next service of that class that the code started, waiting for it; those of other
     * classes before it are dropped.
     */
    static <T extends Service> ServiceController<T> startNext(Class<T> serviceClass) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // Each pass removes one intent from the queue, whether or not it matches.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent == null) {
                Thread.sleep(10);
            } else if (intent.getComponent().getClassName().equals(serviceClass.getName())) {
                // Starts the service with flags 0 and start id 1 after running onCreate.
                return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
            }
        }
        fail("no " + serviceClass.getSimpleName() + " started");
        return null;
    }
}
