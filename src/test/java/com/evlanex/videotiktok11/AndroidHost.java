package com.evlanex.videotiktok11;

import static android.os.Looper.getMainLooper;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Android's part under Robolectric, which only records startService: creates AudioCacheService,
 * hands it intents, runs each helper service and task that it starts as Android would, and
 * collects the AudioCache broadcasts that come out.
 */
class AndroidHost {
    final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
    final AudioCacheService service = controller.get();
    /**
     * AsyncTasks queue here and run only when run() calls runAll, so DeleteFileTask finishes at a
     * known point.
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private int startId;
    /**
     * Broadcasts sent before this host existed are never returned.
     */
    private int seen = shadowOf(getApplication()).getBroadcastIntents().size();

    AndroidHost() {
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** An AudioCache action with its value: FROM_URI for DOWNLOAD and DELETE, else FILENAME. */
    static Intent intent(String action, String value) {
        Intent intent = new Intent("com.example.videotiktok11.AudioCache.action." + action);
        if (value != null)
            intent.putExtra(action.equals("DOWNLOAD") || action.equals("DELETE")
                    ? "com.example.videotiktok11.extra.FROM_URI" : "com.example.videotiktok11.extra.FILENAME", value);
        return intent;
    }

    List<Intent> send(Intent intent) throws Exception {
        // Each command gets a new startId, as Android would give it.
        controller.withIntent(intent).startCommand(0, ++startId);
        return run();
    }

    List<Intent> destroy() throws Exception {
        controller.destroy();
        return run();
    }

    /** Runs what the service started until nothing is left, and returns the new AudioCache broadcasts. */
    List<Intent> run() throws Exception {
        // Background tasks run first, then the main looper, where onPostExecute and the replies
        // land.
        executor.runAll();
        shadowOf(getMainLooper()).idle();
        // Each recorded startService is taken once. The loop goes on because a helper's reply can
        // start another service.
        for (Intent started; (started = shadowOf(getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            // Every helper is a fresh instance started with startId 1, as for a service that was
            // not running.
            ServiceController<? extends Service> helper = Robolectric.buildService(type, started).create().startCommand(0, 1);
            // An IntentService works on its own looper: idling it waits for onHandleIntent.
            shadowOf((Looper) ReflectionHelpers.getField(helper.get(), "mServiceLooper")).idle();
            helper.destroy();
            // Work started by the helper's broadcast runs before the next started service is
            // taken.
            executor.runAll();
            shadowOf(getMainLooper()).idle();
        }
        List<Intent> all = shadowOf(getApplication()).getBroadcastIntents();
        List<Intent> replies = new ArrayList<>();
        for (Intent intent : all.subList(seen, all.size()))
            if (intent.getAction().startsWith("com.example.videotiktok11.AudioCache.broadcast."))
                replies.add(intent);
        // The next run returns only broadcasts sent after this point.
        seen = all.size();
        return replies;
    }
}
