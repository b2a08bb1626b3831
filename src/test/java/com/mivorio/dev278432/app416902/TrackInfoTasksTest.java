package com.mivorio.dev278432.app416902;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set by startShoutcast and shut down in stopServer; a test that starts a second server must
     * stop the first one itself.
     */
    private HttpServer server;

    /** Records what a task delivers, and whether it arrived on the main thread. */
    private static class Recorder implements TrackInfoTask.Listener {
        /**
         * Metadata, error strings and track info go into one list, so tests can assert the exact
         * order of deliveries, including a null that follows an error.
         */
        final List<Object> events = new ArrayList<>();
        boolean offMainThread;
        boolean cancelled;

        @Override
        public void onMetadata(StreamMetadata metadata) {
            // Uses |= so that a single off-main delivery keeps the flag true for the rest of the
            // test.
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(metadata);
        }

        @Override
        public void onError(String url, int code) {
            events.add(url + " " + code);
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            offMainThread |= Looper.myLooper() != Looper.getMainLooper();
            events.add(info);
        }

        @Override
        public void onCancelled() {
            cancelled = true;
        }
    }

    /** A SHOUTcast v1 server on loopback: /7.html gives the status line to browsers only. */
    private String startShoutcast(final int code, final String page, final CountDownLatch requested,
                                  final CountDownLatch answer) throws Exception {
        // Port 0 lets the OS pick a free port, and the returned URL carries that port. Only
        // /7.html has a handler, so the task has to reach it from the /stream URL's host and port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requested.countDown();
            try {
                // The answer latch lets a test hold the reply until it has cancelled the task; the
                // two-argument overload passes a zero-count latch, so this wait returns at once.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
            // Only a User-Agent starting with the browser prefix checked here gets the status
            // page; any other client gets non-HTML bytes that the task could not parse.
            byte[] body = (userAgent != null && userAgent.startsWith("Mozilla") ? page : "ID3 audio")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    private String startShoutcast(int code, String page) throws Exception {
        return startShoutcast(code, page, new CountDownLatch(1), new CountDownLatch(0));
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private static void finish(TrackInfoTask<?> task) throws Exception {
        // Blocks for up to ten seconds for the background work and throws if it takes longer.
        // Idling afterwards runs the callbacks the task posted to the main looper, which would
        // otherwise never run in the test.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamTaskReadsTheStatusLineOfTheStreamsServer() throws Exception {
        // The fields map in order to current, status, peak, max, unique and bitrate: 12, 1, 40,
        // 100, 9 and 128. Everything after the sixth comma is the title, so its own comma
        // survives.
        String stream = startShoutcast(200, "<html><body>12,1,40,100,9,128,Artist - Song, Part 2</body></html>");
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(stream);
        finish(task);

        assertEquals(1, recorder.events.size());
        StreamMetadata m = (StreamMetadata) recorder.events.get(0);
        assertEquals(12, m.currentListeners);
        assertEquals(1, m.status);
        assertEquals(40, m.peakListeners);
        assertEquals(100, m.maxListeners);
        assertEquals(9, m.uniqueListeners);
        assertEquals(128, m.bitrate);
        assertEquals("Artist - Song, Part 2", m.getSongTitle());
        assertFalse(recorder.offMainThread);
    }

    @Test
    public void streamTaskReportsTheStreamUrlThenNullWhenTheStatusPageFails() throws Exception {
        // A 404 from the status page is reported as NO_HTML, while a 200 whose body lacks the
        // expected fields is reported as BAD_HTML.
        String missing = startShoutcast(404, "not found");
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(missing);
        finish(task);
        assertEquals(missing + " " + StreamInfoTask.NO_HTML, recorder.events.get(0));
        // After the error string the plain listener also gets onMetadata(null), which gives two
        // events in all.
        assertNull(recorder.events.get(1));
        server.stop(0);

        String garbled = startShoutcast(200, "<html><body>Server is full</body></html>");
        recorder = new Recorder();
        task = new StreamInfoTask(recorder);
        task.execute(garbled);
        finish(task);
        assertEquals(garbled + " " + StreamInfoTask.BAD_HTML, recorder.events.get(0));
        assertNull(recorder.events.get(1));
        assertEquals(2, recorder.events.size());

        // a listener with a failure path of its own gets that alone
        final List<Object> failures = new ArrayList<>();
        // Because this listener overrides onFailure, the empty events list shows that neither
        // onError nor onMetadata was called for it.
        Recorder own = new Recorder() {
            @Override
            public void onFailure(String url, int code) {
                failures.add(url + " " + code);
            }
        };
        task = new StreamInfoTask(own);
        task.execute(garbled);
        finish(task);
        assertEquals(garbled + " " + StreamInfoTask.BAD_HTML, failures.get(0));
        assertTrue(own.events.isEmpty());
    }

    @Test
    public void cancelledStreamTaskDeliversNothing() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        String stream = startShoutcast(200, "<html><body>12,1,40,100,9,128,Song</body></html>", requested, answer);
        Recorder recorder = new Recorder();
        StreamInfoTask task = new StreamInfoTask(recorder);
        task.execute(stream);
        // Waits until the server has received the request, so the cancel lands while the task is
        // blocked reading the held reply.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        task.cancel(true);
        // Releasing the latch lets the handler finish its reply instead of hanging until the
        // server stops.
        answer.countDown();
        // Polls for up to 500 rounds of 10 ms, about five seconds, idling the main looper each
        // time so that the posted onCancelled can run.
        for (int i = 0; i < 500 && !recorder.cancelled; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(recorder.cancelled);
        assertTrue(recorder.events.isEmpty());
    }

    @Test
    public void fileTasksReadTheTagsOfAnAssetOrAUrlAndGiveNullForAnUnreadableFile() throws Exception {
        // The bytes are never parsed: the shadow retriever answers from metadata registered
        // against matching data sources, and the file only provides a real descriptor.
        File file = File.createTempFile("track", ".mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, file.length());
        // The data source is built from the same descriptor, offset and length as the
        // AssetFileDescriptor, so the registered tags match what AssetInfoTask hands the
        // retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Album");
        String url = "http://127.0.0.1:18917/audio/tagged.mp3";
        // Keyed with a header map, so the tags match only if RemoteInfoTask sets its source as a
        // URL with headers. Nothing listens on this port.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new HashMap<String, String>()),
                METADATA_KEY_YEAR, "2001");
        String broken = "/sdcard/broken.mp3";
        // Setting this path as the data source makes the shadow throw, which drives the failure
        // path and yields a null TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        Recorder recorder = new Recorder();
        // Each task is finished before the next one starts, so events 0, 1 and 2 are the asset,
        // the URL and the broken path, in that order.
        AssetInfoTask task = new AssetInfoTask(recorder::onTrackInfo);
        task.execute(afd);
        finish(task);
        RemoteInfoTask remote = new RemoteInfoTask(recorder::onTrackInfo);
        remote.execute(url);
        finish(remote);
        RemoteInfoTask failing = new RemoteInfoTask(recorder::onTrackInfo);
        failing.execute(broken);
        finish(failing);

        TrackInfo info = (TrackInfo) recorder.events.get(0);
        assertEquals("Title", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertNull("no such tag", info.year);
        assertFalse(recorder.offMainThread);
        // Shows that AssetInfoTask closed the descriptor it was given once it had read the tags.
        assertFalse(pfd.getFileDescriptor().valid());
        assertEquals("2001", ((TrackInfo) recorder.events.get(1)).year);
        assertNull("a plain listener gets null", recorder.events.get(2));
    }
}
