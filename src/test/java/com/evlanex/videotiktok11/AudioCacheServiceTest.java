package com.evlanex.videotiktok11;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Drives AudioCacheService through AndroidHost against a local HTTP server that counts its
 * fetches.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};
    private HttpServer server;
    private final AtomicInteger fetches = new AtomicInteger();
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 takes any free port, and base is built from the port actually given.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            fetches.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // missing.mp3 answers 404 with no body, and page.mp3 answers 200 as text/html with a
            // charset parameter. Both are expected to end in ERROR. Every other path serves AUDIO.
            byte[] body = path.equals("/missing.mp3") ? new byte[0] : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.equals("/missing.mp3") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Returns the first AudioCache broadcast with this name. When there is none, it fails and
     * lists all replies.
     */
    private static Intent reply(List<Intent> replies, String name) {
        for (Intent intent : replies)
            if (intent.getAction().equals("com.example.videotiktok11.AudioCache.broadcast." + name))
                return intent;
        throw new AssertionError("no " + name + " in " + replies);
    }

    @Test
    public void boundServiceActsOnItsMapAndReportsEachStatus() throws Exception {
        AndroidHost host = new AndroidHost();
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        assertSame(host.service, service);
        List<String> heard = new ArrayList<>();
        // Only status sets reach the listener; path, progress and saved changes do not.
        service.setStatusListener((file, status) -> heard.add(file + " " + status));
        String uri = base + "a.mp3";
        String path = service.generatePath(uri);
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        service.setItemPath(uri, path);
        service.setItemProgressStatus(uri, 50, CacheItem.Status.DOWNLOADING);
        // This takes effect because setItemProgressStatus already added the item.
        service.setItemProgress(uri, 80);
        service.setItemSaved(uri, true);
        service.setItemStatus(uri, CacheItem.Status.READY);

        assertTrue(service.hasItem(uri) && service.isCached(uri));
        assertEquals(CacheItem.Status.READY, service.getItemStatus(uri));
        assertEquals(80, service.getItem(uri).progress);
        assertEquals(path, service.getItemPath(uri));
        assertEquals(new File(path).getName(), service.getItemFileName(uri));
        assertEquals(List.of(uri + " DOWNLOADING", uri + " READY"), heard);
        // Each of the two status changes also went out as an AudioCache broadcast carrying FILE
        // and STATUS.
        List<Intent> replies = host.run();
        assertEquals(2, replies.size());
        assertEquals("READY", replies.get(1).getStringExtra("com.example.videotiktok11.extra.STATUS"));
        assertEquals(uri, replies.get(1).getStringExtra("com.example.videotiktok11.extra.FILE"));
    }

    /**
     * On an absent URI, progress and saved are ignored and reads give defaults, while status and
     * path add the item.
     */
    @Test
    public void mapReadsAbsentItemsAsEmptyAndAddsThemOnStatusOrPath() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemSaved("a", true);
        map.setItemProgress("a", 10);
        assertFalse(map.hasItem("a") || map.isCached("a"));
        assertEquals(CacheItem.Status.NONE, map.getItemStatus("a"));
        assertEquals("", map.getItemPath("a"));
        map.setItemStatus("a", CacheItem.Status.QUEUED);
        map.setItemPath("b", "/x/b.mp3");
        assertTrue(map.hasItem("a") && map.hasItem("b"));
        // Two paths for the same URI differ because their names are random.
        assertNotEquals(map.generatePath("a"), map.generatePath("a"));
    }

    /**
     * A second DOWNLOAD of a saved item is answered from the cache and marks it READY without
     * fetching again.
     */
    @Test
    public void downloadFetchesIntoTheCacheOnceThenFindsItThere() throws Exception {
        AndroidHost host = new AndroidHost();
        String uri = base + "a.mp3";
        List<Intent> replies = host.send(AndroidHost.intent("DOWNLOAD", uri));
        reply(replies, "DOWNLOADING");
        String path = reply(replies, "DOWNLOADED").getStringExtra("com.example.videotiktok11.extra.TO_PATH");
        assertEquals(host.service.getItemPath(uri), path);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, host.service.getItemStatus(uri));
        assertTrue(host.service.isCached(uri));

        reply(host.send(AndroidHost.intent("DOWNLOAD", uri)), "ALREADY_IN_CACHE");
        assertEquals(CacheItem.Status.READY, host.service.getItemStatus(uri));
        assertEquals(1, fetches.get());
    }

    /**
     * A 404 and an unacceptable content type both leave the item in ERROR with no file at its
     * path.
     */
    @Test
    public void failedDownloadGivesErrorAndNoFile() throws Exception {
        AndroidHost host = new AndroidHost();
        for (String uri : new String[]{base + "missing.mp3", base + "page.mp3"}) {
            Intent error = reply(host.send(AndroidHost.intent("DOWNLOAD", uri)), "ERROR");
            assertEquals(uri, error.getStringExtra("com.example.videotiktok11.extra.FILE"));
            assertNotNull(error.getStringExtra("com.example.videotiktok11.extra.ERROR_MESSAGE"));
            assertEquals(CacheItem.Status.ERROR, host.service.getItemStatus(uri));
            assertFalse(new File(host.service.getItemPath(uri)).exists());
        }
    }

    /**
     * After DELETE the file is gone and the item is no longer cached, though its status reads
     * READY.
     */
    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        AndroidHost host = new AndroidHost();
        String uri = base + "a.mp3";
        host.send(AndroidHost.intent("DOWNLOAD", uri));
        String path = host.service.getItemPath(uri);
        Intent deleted = reply(host.send(AndroidHost.intent("DELETE", uri)), "DELETED");
        assertEquals(path, deleted.getStringExtra("com.example.videotiktok11.extra.TO_PATH"));
        assertFalse(new File(path).exists() || host.service.isCached(uri));
        assertEquals(CacheItem.Status.READY, host.service.getItemStatus(uri));
    }

    /**
     * File.delete cannot remove a directory with an entry inside, so DELETE fails and the item
     * stays cached.
     */
    @Test
    public void undeletableFileGivesErrorWithItsPath() throws Exception {
        AndroidHost host = new AndroidHost();
        File folder = new File(getApplication().getFilesDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        host.service.setItemPath("u", folder.getPath());
        host.service.setItemSaved("u", true);
        Intent error = reply(host.send(AndroidHost.intent("DELETE", "u")), "ERROR");
        // The message is the unable_to_delete_file string filled in with the path.
        assertEquals(getApplication().getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra("com.example.videotiktok11.extra.ERROR_MESSAGE"));
        assertTrue(host.service.isCached("u"));
    }

    /**
     * A saved map outlives its service: a new service loads it, and stopping the service saves it
     * again to the last file name used.
     */
    @Test
    public void savedCacheLoadsIntoANewServiceAndIsSavedAgainOnStop() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service.setItemPath("u", "/cache/u.mp3");
        host.service.setItemStatus("u", CacheItem.Status.DOWNLOADED);
        host.service.setItemSaved("u", true);
        reply(host.send(AndroidHost.intent("SAVE_CACHE", "my.dat")), "SAVED");
        host.destroy();

        AndroidHost next = new AndroidHost();
        reply(next.send(AndroidHost.intent("LOAD_CACHE", "my.dat")), "LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, next.service.getItemStatus("u"));
        assertEquals("/cache/u.mp3", next.service.getItemPath("u"));
        assertTrue(next.service.isCached("u"));
        // The listener is not parcelled, so this shows the loaded map still reports status changes
        // as broadcasts.
        next.service.setItemStatus("u", CacheItem.Status.READY);
        assertEquals("u", reply(next.run(), "STATUS_CHANGE").getStringExtra("com.example.videotiktok11.extra.FILE"));

        File file = getApplication().getFileStreamPath("my.dat");
        // Deleting the file first shows that destroy writes it anew.
        assertTrue(file.delete());
        next.destroy();
        assertTrue(file.exists());
    }

    /**
     * Without FILENAME the default file is used, and loading a file that does not exist ends in
     * ERROR.
     */
    @Test
    public void saveWithoutNameWritesTheDefaultFileAndLoadOfAMissingFileFails() throws Exception {
        AndroidHost host = new AndroidHost();
        reply(host.send(AndroidHost.intent("SAVE_CACHE", null)), "SAVED");
        assertTrue(getApplication().getFileStreamPath("com.example.videotiktok11_cache.dat").exists());
        reply(host.send(AndroidHost.intent("LOAD_CACHE", "missing.dat")), "ERROR");

        // A load asked for while a save is in flight starts only after the save's reply.
        host.controller.withIntent(AndroidHost.intent("SAVE_CACHE", null)).startCommand(0, 8);
        host.controller.withIntent(AndroidHost.intent("LOAD_CACHE", null)).startCommand(0, 9);
        // Only the saver has been started, so the load is still waiting.
        Intent saver = shadowOf(getApplication()).getNextStartedService();
        assertNull(shadowOf(getApplication()).peekNextStartedService());
        // The saver is started again so that run executes it, and its SAVED reply lets the queued
        // load start.
        getApplication().startService(saver);
        reply(host.run(), "LOADED");
    }
}
