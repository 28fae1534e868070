/*
 * Base class for the service tests. Receivers made by listen add each matching local broadcast to
 * broadcasts, and received and awaitBroadcast search that list for the first intent with a given
 * action. Every controller made by create and every receiver made by listen is recorded, so
 * tearDown can destroy and unregister them after each test. A test must call listen before the
 * action it expects a broadcast from, and should clear broadcasts when it waits twice for the same
 * action.
 */
package com.elrizo.NoraFatehiSongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for the app's services: starts them from intents, runs the services they
 * start, and records the local broadcasts they send.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTest
{
    /**
     * Package prefix for the app's action and extra names, e.g. P + "AudioCache.action.START".
     */
    static final String P = "com.elrizo.NoraFatehiSongs.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write, so received can loop over the list while receivers add to it.
     */
    final List<Intent> broadcasts = new CopyOnWriteArrayList<Intent>();
    private final List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
    private final List<ServiceController<?>> controllers = new ArrayList<ServiceController<?>>();

    /**
     * LocalBroadcastManager outlives a test, so the receivers of its services and its own go.
     */
    @After
    public void tearDown()
    {
        // Services are destroyed first, so they can unregister their own receivers before the
        // test's receivers are removed.
        for (ServiceController<?> controller : controllers)
        {
            controller.destroy();
        }

        for (BroadcastReceiver receiver : receivers)
        {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
    }

    /** Records the local broadcasts of these actions. */
    void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        // An intent matches only if all of its categories are in the filter, so the filter accepts
        // broadcasts sent with DEFAULT or with no category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);

        for (String action : actions)
        {
            filter.addAction(action);
        }

        // Each call makes its own receiver, so several listen calls in one test each record their
        // own actions into the same list.
        BroadcastReceiver receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    <T extends Service> ServiceController<T> create(Class<T> service, Intent intent)
    {
        // The service is created but not started; create and startCommand are left to the caller.
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        controllers.add(controller);
        return controller;
    }

    <T extends Service> T start(Class<T> service, Intent intent)
    {
        // Uses flags 0 and start id 1.
        return create(service, intent).startCommand(0, 1).get();
    }

    /** Starts the service that the app asked for last, as Android would. */
    Intent runStartedService() throws Exception
    {
        // Takes the next queued start request off Robolectric's list, so each request is run once;
        // the app must have started a service since the last call.
        Intent intent = shadowOf(app).getNextStartedService();
        // The service class is found by name from the intent's component.
        start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent);
        return intent;
    }

    /** Runs the main looper until the condition holds, while worker threads go on. */
    static void await(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 500 rounds of 10 ms, about five seconds, before the test fails.
        for (int i = 0; i < 500; i++)
        {
            // Idling runs the work posted to the main looper, including local broadcast delivery,
            // while worker threads keep running.
            shadowOf(Looper.getMainLooper()).idle();

            if (condition.getAsBoolean())
            {
                return;
            }

            Thread.sleep(10);
        }

        fail("timed out");
    }

    Intent awaitBroadcast(String action) throws InterruptedException
    {
        await(() -> received(action) != null);
        return received(action);
    }

    Intent received(String action)
    {
        // Returns the first match, so an earlier broadcast with the same action hides any later
        // one until the list is cleared.
        for (Intent intent : broadcasts)
        {
            if (intent.getAction().equals(action))
            {
                return intent;
            }
        }

        return null;
    }
}
