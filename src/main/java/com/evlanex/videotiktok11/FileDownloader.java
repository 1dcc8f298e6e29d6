package com.evlanex.videotiktok11;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH off the main thread and replies with DOWNLOADING, DOWNLOADED,
 * CANCELLED or ERROR broadcasts inside the app.
 */
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.example.videotiktok11.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.videotiktok11.extra.TO_PATH");
        File file = new File(toPath);
        // Without OVERWRITE a file already at TO_PATH is kept and the download is cancelled.
        if (!intent.getBooleanExtra("com.example.videotiktok11.extra.OVERWRITE", false) && file.exists()) {
            sendReply(new Intent("com.example.videotiktok11.FileDownloader.broadcast.CANCELLED")
                    .putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.example.videotiktok11.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request, so Accept has to be set before this call.
            int code = connection.getResponseCode();
            // Any status outside 2xx is an error. For example, a 404 gives "HTTP 404" followed by
            // the URI.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + fromUri);
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.example.videotiktok11.extra.UNACCEPTABLE_MIME_TYPES");
            String contentType = connection.getContentType();
            // Only the media type is compared, as an exact match, so "text/html; charset=utf-8" is
            // checked as "text/html".
            if (unacceptable != null && contentType != null && unacceptable.contains(contentType.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + contentType + " " + fromUri);
            // This is sent only after the status and type checks pass, so a rejected response
            // never reports DOWNLOADING.
            sendReply(new Intent("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADING")
                    .putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri)
                    .putExtra("com.example.videotiktok11.extra.TO_PATH", toPath));
            // FileOutputStream truncates a file already at TO_PATH, which can only happen when
            // OVERWRITE is set.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 only at the end of the stream, and each chunk of up to 8192
                // bytes is written as it is read.
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
                    out.write(buffer, 0, n);
            }
            // AUTOPLAY is passed through from the request, and is false when absent.
            sendReply(new Intent("com.example.videotiktok11.FileDownloader.broadcast.DOWNLOADED")
                    .putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri)
                    .putExtra("com.example.videotiktok11.extra.TO_PATH", toPath)
                    .putExtra("com.example.videotiktok11.extra.AUTOPLAY", intent.getBooleanExtra("com.example.videotiktok11.extra.AUTOPLAY", false)));
        } catch (IOException e) {
            // No partial file is left behind.
            file.delete();
            // ERROR_MESSAGE is e.toString(), the exception class followed by its message.
            sendReply(new Intent("com.example.videotiktok11.FileDownloader.broadcast.ERROR")
                    .putExtra("com.example.videotiktok11.extra.FROM_URI", fromUri)
                    .putExtra("com.example.videotiktok11.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Every reply is limited to this app's package and carries CATEGORY_DEFAULT.
     */
    private void sendReply(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
