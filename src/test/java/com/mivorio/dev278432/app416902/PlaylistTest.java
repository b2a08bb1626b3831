/*
 * Exercises Playlist on its own under Robolectric. A three-track list built through
 * PlaylistExpander is stepped with next and previous under each repeat and shuffle mode. It is
 * also written to and read back from the app's private files through PlaylistLoader. Each test
 * builds a fresh playlist, so index and mode changes never carry from one test to another.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * The playlist's rules: how it moves on under the repeat and shuffle modes, and its file.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * The application context, used only to reach private files for saving and loading.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel: index i of each gives track i's URI, title, description and
     * type. The types STREAM, FILE and ASSET make item 0 a live stream and item 2 an asset, which
     * the round-trip test checks after loading.
     */
    private static Playlist threeTracks() {
        return new Playlist.PlaylistExpander("Station/radio_playlist_1", "Station").expand(
                new String[]{"http://127.0.0.1:18917/stream/A", "http://127.0.0.1:18917/audio/jingle.mp3", "b.mp3"},
                new String[]{"Live", "Jingle", "Local"}, new String[]{"", "A jingle", ""},
                new String[]{"STREAM", "FILE", "ASSET"}).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(2);
        // With repeat off, a manual next from the last track (2) still wraps to 0.
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // A track that ends on the last index does not wrap. The index becomes -1, meaning no
        // current track.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
        // Previous from -1 lands on the first track, 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, previous from 0 wraps to the last index, 2, and an ended track at 2
        // wraps back to 0.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 0 when the track ends, but a manual next still moves on to 1.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrack() {
        Playlist playlist = threeTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(1);
        // With three tracks, each of the 30 steps must land on a different but valid index, so
        // shuffle never replays the current track.
        for (int i = 0; i < 30; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
    }

    @Test
    public void aSavedPlaylistLoadsBackAsSaved() throws Exception {
        Playlist saved = threeTracks();
        saved.author = "Ann";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        // Author, both modes and index 1 are set before saving so each of them has to survive the
        // round trip.
        new Playlist.PlaylistLoader(saved).save(context, "list.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "list.json");
        Playlist loaded = loader.getPlaylist(context);
        assertTrue(loaded.isSameAs(saved));
        assertEquals("Ann", loaded.author);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        assertTrue(loaded.getCurrentItem().isSameAs(saved.getItem(1)));
        assertTrue(loaded.getItem(2).isAsset());
        assertTrue(loaded.getItem(0).type.isLiveStream());
        // The loader's timestamp must lie within 60000 ms of now, so it is stamped during this
        // save or load.
        assertTrue(System.currentTimeMillis() - loader.timestamp < 60000);
    }

    @Test
    public void aMissingFileThrowsAndAFileThatIsNoPlaylistFails() throws Exception {
        try {
            // A missing file comes out of load itself as FileNotFoundException rather than as a
            // failed flag.
            new Playlist.PlaylistLoader().load(context, "none.json");
            throw new AssertionError("loaded a missing file");
        } catch (FileNotFoundException expected) {
            // the manager reports NOT_FOUND
        }
        // Writes non-JSON text into a private file. Loading it then does not throw, but it sets
        // hasFailed and getPlaylist returns null.
        FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE);
        out.write("<html>not a playlist</html>".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "bad.json");
        assertTrue(loader.hasFailed());
        assertNull(loader.getPlaylist(context));
    }
}
