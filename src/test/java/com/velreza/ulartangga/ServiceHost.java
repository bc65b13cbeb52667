/*
 * Stands in for Android's service runtime under Robolectric. start() creates one controller per
 * service class and delivers each intent with a rising start id. settle() keeps idling the main
 * looper and delivering intents queued by startService. It destroys services that stopped
 * themselves with their last id, and it waits for AsyncTask threads until nothing is left. Create
 * a ServiceHost before anything else in a test, because it resets static state, and call record()
 * before the starts whose broadcasts it should catch.
 */
package com.velreza.ulartangga;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays Android's part under Robolectric: a new process, external storage mounted, each service that is
 * started gets one instance per class that takes each of its intents, a service that stopped itself
 * with its last start id is destroyed, and the main looper runs until nothing is left to do.
 */
class ServiceHost
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name; a service is created once and receives every later start.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The start id last given to each class, counting from 1; it is compared with the stopSelf id,
     * as Android does.
     */
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    /**
     * Number of AsyncTask bodies still running on their own threads.
     */
    private final AtomicInteger backgroundTasks = new AtomicInteger();

    ServiceHost()
    {
        // Each test is a new process: the statics of the one before are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every AsyncTask runs on a real thread. The count is raised before the thread starts, so
        // settle() never sees zero while a task is about to run.
        ShadowPausedAsyncTask.overrideExecutor(task ->
        {
            backgroundTasks.incrementAndGet();
            new Thread(() ->
            {
                task.run();
                backgroundTasks.decrementAndGet();
            }).start();
        });
    }

    /**
     * Delivers intent to its service, as startService does; settle() runs what follows.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException
    {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null)
        {
            // create() runs onCreate only on the first start of that class.
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            services.put(name, controller);
            lastStartIds.put(name, 0);
        }
        // The first intent gets id 1, the third gets 3, and so on.
        lastStartIds.put(name, lastStartIds.get(name) + 1);
        controller.withIntent(intent).startCommand(0, lastStartIds.get(name));
        return (T) controller.get();
    }

    AudioCacheService startCache(String action) throws ClassNotFoundException
    {
        return start(new Intent(action, null, app, AudioCacheService.class));
    }

    /**
     * Destroys the service, then settles so that work caused by onDestroy ends.
     */
    void destroy(Class<? extends Service> cls)
    {
        services.remove(cls.getName()).destroy();
        settle();
    }

    void settle()
    {
        // Work that is still busy after 20 seconds fails the test.
        long deadline = System.currentTimeMillis() + 20000;
        while (true)
        {
            // Runs posted main-looper work, such as AsyncTask results and local broadcast
            // deliveries.
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // Intents that service code passed to startService wait in the shadow queue. Each
                // one is delivered, and the loop begins again with an idle.
                Intent next = shadowOf(app).getNextStartedService();
                if (next != null)
                {
                    start(next);
                    continue;
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new AssertionError(e);
            }
            boolean busy = backgroundTasks.get() > 0;
            for (String name : new ArrayList<>(services.keySet()))
            {
                ShadowService shadow = shadowOf(services.get(name).get());
                // A service is destroyed only when its stopSelf id equals its last start id. For
                // example, after starts 1 to 3, stopSelf(2) leaves it running.
                if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == lastStartIds.get(name))
                    services.remove(name).destroy();
                else if (!name.equals(AudioCacheService.class.getName()))
                    busy = true;
            }
            if (!busy)
            {
                // A second idle picks up work posted by a destroy or by tasks that have just
                // ended; settle() returns only if that leaves no new start and no task.
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null && backgroundTasks.get() == 0)
                    return;
            }
            else if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("background work did not end");
            }
            else
            {
                try
                {
                    // Polls every 5 ms while background threads work.
                    Thread.sleep(5);
                }
                catch (InterruptedException e)
                {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /**
     * Collects the local broadcasts of these actions, with category DEFAULT, as the app's screens
     * listen to them.
     */
    List<Intent> record(String... actions)
    {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        // A filter matches only if it holds every category of the intent, so adding DEFAULT also
        // lets broadcasts that carry that category through.
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Entries appear as broadcasts are delivered, so read the list after settle().
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * An HTTP server on 127.0.0.1 that answers each path with the path's own bytes as audio/mpeg,
     * a path ending in ".html" as text/html, and "/missing.mp3" with 404.
     */
    static HttpServer serveAudio() throws IOException
    {
        // Port 0 lets the system choose a free port; callers read it through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange ->
        {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            // The body is sent even with 404; "/missing.mp3" returns its own 12 bytes with that
            // status.
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // start() returns at once, and requests are handled on the server's own thread.
        server.start();
        return server;
    }
}
