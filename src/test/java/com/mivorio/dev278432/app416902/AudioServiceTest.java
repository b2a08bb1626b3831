/*
 * Exercises AudioService, set up through Robolectric, with a two-item playlist made of a live
 * stream and a file. setUp gives the stream URL a 60000 ms duration with no preparation delay in
 * ShadowMediaPlayer. It also collects the ERROR_MESSAGE extra of every local error broadcast, in
 * order. play() sends a play intent for track index 0 and idles the main looper so the service's
 * posted work runs before the assertions.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService on its own: what it plays when a track ends, when a track can't be played or
 * there is no playlist, and a play request for a playlist its manager has yet to load.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev278432.app416902.";
    /**
     * LIVE gets media info in setUp; JINGLE does not.
     */
    private static final String LIVE = "http://127.0.1.10:18917/stream";
    private static final String JINGLE = "http://127.0.0.1:18917/audio/jingle.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in arrival order, so errors.get(0) is the first error broadcast.
     */
    private final List<String> errors = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(60000, 0));
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
            }
        }, new IntentFilter(P + "broadcast.ERROR"));
        service = Robolectric.setupService(AudioService.class);
    }

    private static Playlist playlist(String id) {
        // Parallel arrays give the URL, title, description and track type of each item: item 0 is
        // the Live stream and item 1 the Jingle file.
        return new Playlist.PlaylistExpander(id, null).expand(new String[]{LIVE, JINGLE},
                new String[]{"Live", "Jingle"}, new String[]{"", ""}, new String[]{"STREAM", "FILE"}).build();
    }

    private void play(Intent intent) {
        service.onStartCommand(intent.putExtra(P + "extra.TRACK_INDEX", 0), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anEndedTrackIsFollowedPerTheRepeatMode() {
        Playlist playlist = playlist("A");
        service.setPlaylist(playlist);
        play(new Intent(service.getPlayAction()));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the ended track starts again, so the current item is still Live.
        service.onCompletion(null);
        assertEquals("Live", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // On the last index with repeat off there is no next track, so completion stops playback
        // and clears the now-playing text.
        playlist.setCurrentIndex(1);
        service.onCompletion(null);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
    }

    @Test
    public void aTrackThatCannotPlayStopsWithAnError() {
        // The exception registered for LIVE makes its data source fail, so the play request ends
        // stopped with an error that names the item.
        ShadowMediaPlayer.addException(DataSource.toDataSource(LIVE), new IOException("no stream"));
        service.setPlaylist(playlist("A"));
        play(new Intent(service.getPlayAction()));
        assertTrue(service.isStopped());
        assertEquals(app.getString(R.string.error_unable_to_play_item, "Live"), errors.get(0));

        // With no playlist at all, the service broadcasts a different error.
        service.setPlaylist(null);
        play(new Intent(service.getPlayAction()));
        assertEquals(app.getString(R.string.error_no_playlist), errors.get(1));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistWaitsForItsManager() {
        service.setPlaylist(playlist("A"));
        // The pending intent wraps a start of the manager's LOAD action. The service must fire it
        // because the requested PLAYLIST_ID, B, differs from the current playlist, A.
        Intent load = new Intent(P + "Radio83180.PlaylistManager.action.LOAD", null, app, Radio83180_PlaylistManager.class);
        play(new Intent(service.getPlayAction()).putExtra(P + "extra.PLAYLIST_ID", "B")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        // Nothing plays until the requested playlist arrives.
        assertTrue(service.isStopped());

        // onPlaylistLoaded is static, so it reaches the waiting service without a reference to it.
        // After idling, the service has switched to B and plays.
        AudioService.onPlaylistLoaded(playlist("B"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B", service.getPlaylist().id);
        assertTrue(service.isPlaying());
    }
}
