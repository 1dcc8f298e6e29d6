package com.evlanex.videotiktok11;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME, as AudioCacheSaver wrote it, back into an AudioCacheMap
 * and replies LOADED with it in AUDIO_CACHE, or ERROR, inside the app.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.example.videotiktok11.extra.FILENAME");
        Intent reply = new Intent("com.example.videotiktok11.AudioCacheLoader.broadcast.LOADED");
        Parcel parcel = Parcel.obtain();
        try (FileInputStream in = openFileInput(filename)) {
            byte[] data = in.readAllBytes();
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // the map is read from the start.
            parcel.setDataPosition(0);
            reply.putExtra("com.example.videotiktok11.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException e) {
            // The ERROR reply is the same intent under another action and carries no AUDIO_CACHE.
            reply.setAction("com.example.videotiktok11.AudioCacheLoader.broadcast.ERROR");
        } finally {
            parcel.recycle();
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.setPackage(getPackageName());
        // FILENAME is echoed on both replies so the caller can match them to its request.
        reply.putExtra("com.example.videotiktok11.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
