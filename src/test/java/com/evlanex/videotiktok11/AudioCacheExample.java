package com.evlanex.videotiktok11;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: plays Android and the calling app under Robolectric. It creates AudioCacheService,
 * hands it the intents in -Dintents ("ACTION value;ACTION value", no value for the default file),
 * prints each AudioCache broadcast and, for a URI, the item's status and path, then stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        // An unset property gives one empty step, which is skipped below.
        for (String step : System.getProperty("intents", "").split(";")) {
            String[] parts = step.trim().split(" +", 2);
            if (parts[0].isEmpty())
                continue;
            String value = parts.length > 1 ? parts[1] : null;
            System.out.println("> " + step.trim());
            print(host.send(AndroidHost.intent(parts[0], value)));
            // Only DOWNLOAD and DELETE name a URI whose item can be shown.
            if (value != null && (parts[0].equals("DOWNLOAD") || parts[0].equals("DELETE")))
                System.out.println("  item " + host.service.getItemStatus(value) + " " + host.service.getItemPath(value));
        }
        System.out.println("> stop");
        print(host.destroy());
    }

    private static void print(List<Intent> replies) {
        for (Intent reply : replies) {
            // The package prefix is dropped, so a line reads like AudioCache.broadcast.SAVED
            // FILENAME=my.dat.
            StringBuilder line = new StringBuilder("  " + reply.getAction().replace("com.example.videotiktok11.", ""));
            for (String key : reply.getExtras().keySet())
                line.append(' ').append(key.replace("com.example.videotiktok11.extra.", "")).append('=').append(reply.getExtras().get(key));
            System.out.println(line);
        }
    }
}
