/*
 * Drives AudioCacheService through its start intents against a local HTTP server, and plays the
 * system's part for the worker services it asks to start. Each queued start intent is read back
 * from the Robolectric application shadow and run as a fresh service until that service stops
 * itself. Results are observed through one receiver that collects local broadcasts, and through
 * the service's own cache queries. setUp marks storage mounted and starts the server before the
 * service is created. tearDown releases the receiver, the service and the server.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService with its worker services, which the test runs in place of the system.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by the service's action, broadcast and extra names; every name the
     * helpers build starts with it.
     */
    private static final String P = "com.mivorio.dev278432.app416902.";
    /**
     * Body served for any path ending in .mp3; a downloaded file must match its length.
     */
    private static final byte[] AUDIO = "ID3 not much of a song".getBytes();

    private HttpServer server;
    private String base;
    /**
     * Every broadcast the receiver saw, in arrival order. actions() reduces these to their
     * suffixes, and tests clear the list between phases.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Built directly through Robolectric, so each command is passed to onStartCommand by hand.
     */
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the OS pick a free port, and base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .mp3 get AUDIO with an audio content type; any other path gets an
            // HTML page. A path starting with /missing answers 404 whatever its ending, so
            // /missing/song.mp3 gets a 404 status with the audio body.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        // The filter must list every broadcast suffix a test expects; an action left out here
        // never reaches received.
        for (String name : new String[] {"SAVED", "LOADED", "ERROR", "DOWNLOADING", "DOWNLOADED", "DELETED",
                "ALREADY_IN_CACHE"})
            filter.addAction(P + "AudioCache.broadcast." + name);
        // Every category on an intent must appear in the filter, so this lets broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // The local broadcast manager outlives the test.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        // The service came from get() on its controller, so it is destroyed by hand.
        service.onDestroy();
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private void start(String action, String uri) {
        // Every command uses flags 0 and start id 1, with the uri in the FROM_URI extra. Idling
        // the main looper afterwards runs anything the service posted, including local broadcasts.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        // Takes the next intent the application was asked to start as a service, or null when none
        // is queued; each call consumes one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Plays the system's part: starts a new instance of the intent's service and waits for its worker thread. */
    private void runWorker(Intent intent) throws Exception {
        // The worker class comes from the intent's explicit component, so only intents that name a
        // component can be run this way.
        Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        // The worker gets the very intent it was started with, and then create and onStartCommand
        // run as the system would run them.
        Service worker = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Polls up to 500 times at 10 ms, about five seconds, until the worker calls stopSelf. If
        // a worker never stops, the loop simply runs out and nothing fails here.
        for (int i = 0; i < 500 && !shadowOf(worker).isStoppedBySelf(); i++)
            Thread.sleep(10);
        // Delivers the broadcasts the worker thread posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runWorker(Class<? extends Service> type) throws Exception {
        Intent intent = nextStarted();
        // Fails at once when the next started service is not the expected worker, which also
        // checks the order in which the cache service queues its workers.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        runWorker(intent);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received)
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        return actions;
    }

    private String download(String name) throws Exception {
        String uri = base + "/audio/" + name;
        // The DOWNLOAD command should queue a FileDownloader start, which runWorker then runs.
        start("DOWNLOAD", uri);
        runWorker(FileDownloader.class);
        return uri;
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception {
        String uri = download("song.mp3");
        // DOWNLOADING comes from the command itself and DOWNLOADED from the worker once the file
        // is written.
        assertEquals("[DOWNLOADING, DOWNLOADED]", actions().toString());
        File file = new File(service.getCachedPath(uri));
        assertEquals(AUDIO.length, file.length());
        // The second broadcast's TO_PATH extra is the path the file was written to.
        assertEquals(file.getPath(), received.get(1).getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.hasCachedFile(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    }

    @Test
    public void secondDownloadAnswersAlreadyInCache() throws Exception {
        String uri = download("song.mp3");
        received.clear();
        start("DOWNLOAD", uri);
        // The file is already cached, so the command answers at once with a single broadcast.
        assertEquals("[ALREADY_IN_CACHE]", actions().toString());
        assertNull(nextStarted());
        // no download runs, so the downloading notification goes at once
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndItsDownload() throws Exception {
        String uri = download("song.mp3");
        File file = new File(service.getCachedPath(uri));
        received.clear();
        start("DELETE", uri);
        // The file is deleted by a background task whose result comes back on the main thread.
        for (int i = 0; i < 500 && received.isEmpty(); i++) {
            // No worker is started here, so the loop sleeps and idles until the first broadcast
            // arrives or about five seconds pass.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[DELETED]", actions().toString());
        // Both the file on disk and the service's record of it must be gone.
        assertFalse(file.exists());
        assertFalse(service.hasCachedFile(uri));
    }

    @Test
    public void failedDownloadsAnswerError() throws Exception {
        // A missing file and a web page in place of audio both fail, leaving no file behind.
        for (String uri : new String[] {base + "/missing/song.mp3", base + "/pages/song.html"}) {
            received.clear();
            start("DOWNLOAD", uri);
            runWorker(FileDownloader.class);
            assertEquals("[DOWNLOADING, ERROR]", actions().toString());
            // The error broadcast's FILE extra contains the uri that failed.
            assertTrue(received.get(1).getStringExtra(P + "extra.FILE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
            // getCachedPath still answers for a failed uri; only the file itself must be absent.
            assertFalse(new File(service.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void downloadNeedsMountedStorage() {
        // With storage reported removed, requestDownload returns false and queues no worker.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.requestDownload(base + "/audio/song.mp3"));
        assertNull(nextStarted());
    }

    @Test
    public void savedCacheIsLoadedByANewService() throws Exception {
        String uri = download("song.mp3");
        // SAVE_CACHE names the index file to write; the saver's SAVED broadcast shows that it
        // finished.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runWorker(AudioCacheSaver.class);
        assertTrue(actions().contains("SAVED"));

        // A new process: no map in memory, only the saved index.
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runWorker(AudioCacheLoader.class);
        // The queries below are made after switching other to the file name it loaded.
        other.switchFile("test_cache.dat");
        assertTrue(other.hasCachedFile(uri));
        // The same uri maps to the same path in both services, so the saved index points at the
        // file the first service downloaded.
        assertEquals(service.getCachedPath(uri), other.getCachedPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getCacheItem(uri).state);
        other.onDestroy();
        AudioCacheService.registerCache("test_cache.dat", null);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedByTheUpdater() throws Exception {
        // Order matters here. The download is queued while a_cache.dat is current, and the switch
        // to b_cache.dat (a save, then a load) runs before the download worker. The download
        // therefore finishes for a file that is no longer current.
        service.switchFile("a_cache.dat");
        runWorker(AudioCacheLoader.class);
        String uri = base + "/audio/song.mp3";
        start("DOWNLOAD", uri);
        // Held back rather than run, so the switch happens while this download is still pending.
        Intent download = nextStarted();
        service.switchFile("b_cache.dat");
        // The switch queues a saver and then a loader; runWorker checks that order.
        runWorker(AudioCacheSaver.class);
        runWorker(AudioCacheLoader.class);
        received.clear();
        runWorker(download);
        runWorker(AudioCacheUpdater.class);
        // Only the updater's record of the download is announced.
        assertEquals("[DOWNLOADED]", actions().toString());
        // b_cache.dat, now current, never sees the uri.
        assertFalse(service.isInCache(uri));
        service.switchFile("a_cache.dat");
        // Back on a_cache.dat, the updater's record makes the uri cached.
        assertTrue(service.hasCachedFile(uri));
        AudioCacheService.registerCache("a_cache.dat", null);
        AudioCacheService.registerCache("b_cache.dat", null);
    }
}
