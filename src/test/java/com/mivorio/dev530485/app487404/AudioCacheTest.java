/*
 * Tests AudioCacheService together with the services it starts, FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater, against a local HTTP server. No worker runs on its own:
 * each test pops the started intent and hands it to a freshly built service, so the chain
 * download, then save or update, runs in a fixed order on the test thread. The assertions check
 * the broadcast names heard, each entry's state, the files on disk and the map files reloaded from
 * storage. Cache maps are registered statically by file name, so setUp and cacheOn register them
 * anew for every test.
 */
package com.mivorio.dev530485.app487404;

import static com.mivorio.dev530485.app487404.Broadcasts.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    static final byte[] SONG = "ID3 not really an mp3".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Together these let a test hold a "?slow" request open: the handler counts down slowRequested
     * on arrival, then waits for slowRelease.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private Broadcasts broadcasts;
    private final Context context = RuntimeEnvironment.getApplication();
    /** The cache services of the test; they are destroyed after it, so none hears the next test. */
    private final List<AudioCacheService> services = new ArrayList<AudioCacheService>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs at once on the thread that starts it, so results are there without
        // idling an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both cache file names the tests use start each test registered with a null map.
        for (String name : new String[]{"audio_cache.dat", "other.dat"}) {
            AudioCacheService.register(name, null);
        }
        // Port 0 lets the system pick a free port, read back on the base line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            // Any query, such as "?slow", makes this request block for up to 10 seconds until the
            // test releases it.
            if (exchange.getRequestURI().getQuery() != null) {
                slowRequested.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // A 200 answer of type text/html, which the downloader must turn into an error rather than
        // a cached file.
        server.createContext("/page", exchange -> {
            byte[] page = "<html>moved</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The assertions compare only the last segment of each action, e.g. "PROGRESS" for the
        // first.
        broadcasts = Broadcasts.listen("FileDownloader.broadcast.PROGRESS", "AudioCache.broadcast.DOWNLOADING",
                "AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.ERROR",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
                "AudioCache.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        // Frees any handler still blocked on a slow request, so stopping the server with no delay
        // does not leave it waiting.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void downloadFetchesTheFileFlagsItAndSavesTheMap() throws Exception {
        AudioCacheService cache = cacheOn("audio_cache.dat");
        String url = base + "/song.mp3";
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        run(cache, FileDownloader.class);
        run(cache, AudioCacheSaver.class);
        assertEquals(List.of("PROGRESS", "DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.names());
        assertTrue(cache.getFilePath(url).startsWith(cache.currentMap.getDirectory()));
        assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(url)).toPath()));
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Reloading the saved file proves the flag, DOWNLOADED state and path were written to
        // storage, not just held in memory.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(context, "audio_cache.dat", new CancelSignal());
        assertTrue(saved.isFlagged(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getStatus(url));
        assertEquals(cache.getFilePath(url), saved.getPath(url));

        broadcasts.heard.clear();
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 2);
        Broadcasts.idle();
        assertEquals(List.of("ALREADY_IN_CACHE"), broadcasts.names());
        assertEquals(CacheItem.CacheState.READY, cache.getItem(url).state);
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterTheUrl() throws Exception {
        File folder = new File(context.getFilesDir(), "music");
        folder.mkdirs();
        Broadcasts downloads = Broadcasts.listen("FileDownloader.broadcast.DOWNLOADED");
        Intent request = new Intent(context, FileDownloader.class).putExtra(P + "extra.FROM_URI", base + "/song.mp3")
                .putExtra(P + "extra.TO_PATH", folder.getPath());
        Broadcasts.handle(Robolectric.buildService(FileDownloader.class, request).create().get(), request);
        File song = new File(folder, "song.mp3");
        assertEquals(song.getPath(), downloads.last().getStringExtra(P + "extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(song.toPath()));
    }

    @Test
    public void anHtmlAnswerEndsInErrorWithNoFileAndReleasesTheDownload() throws Exception {
        AudioCacheService cache = cacheOn("audio_cache.dat");
        String url = base + "/page";
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // Pending from the request until the downloader ends, which here is in ERROR.
        assertTrue(cache.isPending(url));
        run(cache, FileDownloader.class);
        assertEquals(List.of("DOWNLOADING", "ERROR"), broadcasts.names());
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isPending(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelForTheRunningUrlEndsItAsCancelled() throws Exception {
        AudioCacheService cache = cacheOn("audio_cache.dat");
        final String url = base + "/song.mp3?slow";
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        // Taken by hand rather than through run, since this downloader must run on the worker
        // thread.
        final Intent request = shadowOf(cache).getNextStartedService();
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> Broadcasts.handle(downloader, request));
        worker.start();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        downloader.onStartCommand(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", url), 0, 2);
        slowRelease.countDown();
        worker.join(10000);
        Broadcasts.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        assertFalse(broadcasts.names().contains("DOWNLOADED"));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertFalse(cache.isPending(url));
        assertTrue(shadowOf(downloader).isStoppedBySelf());
    }

    @Test
    public void deleteRemovesTheFileOrJustUnflagsAnEntryWhoseFileIsGone() throws Exception {
        AudioCacheService cache = cacheOn("audio_cache.dat");
        File song = new File(context.getFilesDir(), "song.mp3");
        Files.write(song.toPath(), SONG);
        cache.setFlagged("u1", true);
        cache.currentMap.setPath("u1", song.getPath());
        cache.setFlagged("u2", true);
        cache.currentMap.setPath("u2", new File(context.getFilesDir(), "gone.mp3").getPath());

        cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", "u1"), 0, 1);
        Broadcasts.idle();
        assertEquals(List.of("DELETED"), broadcasts.names());
        assertFalse(song.exists());
        assertFalse(cache.isFlagged("u1"));

        broadcasts.heard.clear();
        cache.onStartCommand(action("DELETE").putExtra(P + "extra.FROM_URI", "u2"), 0, 2);
        Broadcasts.idle();
        assertEquals(List.of(), broadcasts.names());
        assertFalse(cache.isFlagged("u2"));
    }

    @Test
    public void saveThenLoadIntoAFreshServiceAndMergeAnotherFile() throws Exception {
        AudioCacheService cache = cacheOn("other.dat");
        cache.setFlagged("u1", true);
        cache.currentMap.setPath("u1", "/music/u1.mp3");
        cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        run(cache, AudioCacheSaver.class);
        assertEquals(List.of("SAVED"), broadcasts.names());

        cache.onDestroy();
        AudioCacheService.register("other.dat", null);
        AudioCacheService fresh = cacheOn("");
        fresh.switchToFile("other.dat", false);
        run(fresh, AudioCacheLoader.class);
        // The list is not cleared after the save, so SAVED stays ahead of LOADED.
        assertEquals(List.of("SAVED", "LOADED"), broadcasts.names());
        assertTrue(fresh.isFlagged("u1"));
        assertEquals("/music/u1.mp3", fresh.getFilePath("u1"));

        broadcasts.heard.clear();
        fresh.onStartCommand(action("LOAD_CACHE").putExtra(P + "extra.FILENAME", "missing.dat"), 0, 2);
        run(fresh, AudioCacheLoader.class);
        assertEquals(List.of("ERROR"), broadcasts.names());

        // The app merges its bundled cache file into the current one and deletes the file.
        AudioCacheService current = cacheOn("audio_cache.dat");
        current.setFlagged("u2", true);
        broadcasts.heard.clear();
        Intent merge = new Intent(context, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "other.dat")
                .putExtra(P + "extra.MERGE_AND_DELETE", true);
        Broadcasts.handle(Robolectric.buildService(AudioCacheLoader.class, merge).create().get(), merge);
        assertEquals(List.of("LOADED"), broadcasts.names());
        assertTrue(current.isFlagged("u1") && current.isFlagged("u2"));
        assertFalse(context.getFileStreamPath("other.dat").exists());
        assertTrue(context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other.dat", false));
    }

    @Test
    public void aLoadAskedDuringASaveOfTheSameFileWaitsForIt() throws Exception {
        AudioCacheService cache = cacheOn("audio_cache.dat");
        cache.setFlagged("u1", true);
        cache.onStartCommand(action("SAVE_CACHE"), 0, 1);
        cache.onStartCommand(action("LOAD_CACHE"), 0, 2);
        Intent save = shadowOf(cache).getNextStartedService();
        assertNull(shadowOf(cache).peekNextStartedService());
        Broadcasts.handle(Robolectric.buildService(AudioCacheSaver.class, save).create().get(), save);
        run(cache, AudioCacheLoader.class);
        assertEquals(List.of("SAVED", "LOADED"), broadcasts.names());
        assertTrue(cache.isFlagged("u1"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
        AudioCacheService cache = cacheOn("other.dat");
        String url = base + "/song.mp3";
        cache.onStartCommand(action("DOWNLOAD").putExtra(P + "extra.FROM_URI", url), 0, 1);
        Intent request = shadowOf(cache).getNextStartedService();
        AudioCacheService.register("audio_cache.dat", new AudioCacheMap());
        cache.switchToFile("audio_cache.dat", false);
        Broadcasts.handle(Robolectric.buildService(FileDownloader.class, request).create().get(), request);
        run(cache, AudioCacheUpdater.class);

        AudioCacheMap other = new AudioCacheMap();
        other.load(context, "other.dat", new CancelSignal());
        assertTrue(other.isFlagged(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
        assertArrayEquals(SONG, Files.readAllBytes(new File(other.getPath(url)).toPath()));
        assertTrue(broadcasts.names().contains("DOWNLOADED"));
        assertFalse(cache.isPending(url));
    }

    @Test
    public void aCancelledSaveKeepsTheOldFileAndACancelledLoadStops() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFlagged("u1", true);
        map.save(context, "audio_cache.dat", new CancelSignal());
        map.setFlagged("u2", true);
        CancelSignal cancelled = new CancelSignal();
        cancelled.cancel();
        map.save(context, "audio_cache.dat", cancelled);

        AudioCacheMap loaded = new AudioCacheMap();
        loaded.load(context, "audio_cache.dat", new CancelSignal());
        assertTrue(loaded.contains("u1"));
        assertFalse(loaded.contains("u2"));
        AudioCacheMap stopped = new AudioCacheMap();
        stopped.load(context, "audio_cache.dat", cancelled);
        assertFalse(stopped.contains("u1"));
    }

    @Test
    public void aCancelWhileTheUpdaterLoadsOrSavesEndsAsCancelled() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setFlagged("u1", true);
        map.save(context, "other.dat", new CancelSignal());
        byte[] saved = Files.readAllBytes(context.getFileStreamPath("other.dat").toPath());
        File file = context.getFileStreamPath("audio_cache.dat");
        // The cache file, then the save's temporary file, is a pipe: the updater waits on it while
        // the cancel comes, as it would on a slow disk.
        for (File pipe : new File[]{file, new File(file.getPath() + ".tmp")}) {
            // Clears the previous round's pipe, or any earlier file, so mkfifo can create the
            // name.
            file.delete();
            if (pipe != file) {
                // More than the pipe holds, so the save waits for its reader.
                for (int i = 0; i < 5000; i++) {
                    map.setFlagged(base + "/song" + i + ".mp3", true);
                }
                map.save(context, "audio_cache.dat", new CancelSignal());
            }
            // mkfifo must exit with status 0, meaning the pipe was made.
            assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
            Broadcasts updates = Broadcasts.listen("AudioCacheUpdater.broadcast.SAVED", "AudioCacheUpdater.broadcast.CANCELLED");
            Intent request = new Intent(context, AudioCacheUpdater.class).setAction(P + "AudioCacheUpdater.action.SET_DOWNLOADED")
                    .putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat").putExtra(P + "extra.KEY", "u2")
                    .putExtra(P + "extra.PATH", "/music/u2.mp3");
            AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class, request).create().get();
            // On another thread, since handling blocks on the pipe until the test opens its other
            // end.
            Future<?> work = CompletableFuture.runAsync(() -> Broadcasts.handle(updater, request));
            if (pipe == file) {
                try (OutputStream out = new FileOutputStream(pipe)) {
                    cancel(updater);
                    // The bytes of a real saved map, so the load can finish reading once the
                    // cancel is in.
                    out.write(saved);
                }
            } else {
                try (InputStream in = new FileInputStream(pipe)) {
                    cancel(updater);
                    // Draining the pipe lets the blocked save finish its writes after the cancel.
                    in.transferTo(OutputStream.nullOutputStream());
                }
            }
            // A 10-second bound, so a hang fails the test instead of stalling it.
            work.get(10, TimeUnit.SECONDS);
            assertEquals(List.of("CANCELLED"), updates.names());
            pipe.delete();
        }
    }

    /** Cancels the updater's request as Android does: the CANCEL intent, then its stopSelf. */
    private static void cancel(AudioCacheUpdater updater) {
        updater.onStartCommand(new Intent(P + "AudioCacheUpdater.action.CANCEL"), 0, 2);
        updater.onDestroy();
    }

    private AudioCacheService cacheOn(String fileName) {
        // Registers a new empty map under the name before switching to it, and records the service
        // for tearDown.
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        services.add(cache);
        AudioCacheService.register(fileName, new AudioCacheMap());
        cache.switchToFile(fileName, false);
        return cache;
    }

    private static Intent action(String name) {
        // For example "DOWNLOAD" gives P followed by "AudioCache.action.DOWNLOAD".
        return new Intent(P + "AudioCache.action." + name);
    }

    /** Runs the next service that the given one started, as its worker thread would. */
    private static void run(Service from, Class<? extends Service> type) {
        // Removes the intent from the started list, so the next call sees the one after; the
        // assertion fails if the wrong service was started.
        Intent intent = shadowOf(from).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Broadcasts.handle(Robolectric.buildService(type, intent).create().get(), intent);
    }
}
