package com.evlanex.videotiktok11;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in AUDIO_CACHE, in its own parcel form, to the app's private file
 * FILENAME and replies SAVED or ERROR inside the app.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.example.videotiktok11.extra.AUDIO_CACHE");
        Parcel parcel = Parcel.obtain();
        String action = "com.example.videotiktok11.AudioCacheSaver.broadcast.SAVED";
        // MODE_PRIVATE replaces the file's earlier contents, so the file holds only this map.
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            map.writeToParcel(parcel, 0);
            // These raw parcel bytes are what AudioCacheLoader unmarshalls, and their layout is
            // AudioCacheMap's write order.
            out.write(parcel.marshall());
        } catch (IOException e) {
            // A failed write still sends a reply, carrying the same FILENAME.
            action = "com.example.videotiktok11.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        reply.putExtra("com.example.videotiktok11.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
