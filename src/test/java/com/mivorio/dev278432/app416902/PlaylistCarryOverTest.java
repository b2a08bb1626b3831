/*
 * Covers two ways a playlist is replaced: a station's refresh menu item rebuilds its playlist
 * while the service plays, and a manager's EXPAND action builds items onto a stored playlist. The
 * first test starts the station, takes the AudioService instance created for it, refreshes and
 * settles. It then compares the old and new playlist objects and checks the playing row's bold
 * title. The second test seeds the manager's current playlist, runs EXPAND with the four track
 * array resources and reads the result back.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A playlist built again while the service plays an earlier copy of it takes over the service's
 * track and state; a PlaylistManager's expanded playlist keeps the original's fields.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistCarryOverTest {

    @Test
    public void refreshKeepsTheServicePlayingTheSameTrackFromTheReloadedList() {
        Radio83204 station = AppHost.start(Radio83204.class, new Intent());
        AudioService service = AppHost.service(AudioService.class);
        Playlist before = service.getPlaylist();
        // After the station starts, the service is on index 0.
        assertEquals(0, before.getCurrentIndex());

        shadowOf(station).clickMenuItem(R.id.refresh);
        AppHost.settle();

        Playlist after = service.getPlaylist();
        // The playlist is a new object, so the index and state must have been copied onto it.
        assertNotSame(before, after);
        assertEquals(0, after.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, after.playbackState);
        assertEquals(after.getItem(0).uri, service.getCurrentItem().uri);
        RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
        TextView title = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title);
        // The playing row is drawn bold, which shows that the list also follows the carried-over
        // index.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
    }

    @Test
    public void expandingKeepsTheOriginalPlaylistsFields() {
        Playlist.PlaylistExpander original = new Playlist.PlaylistExpander("Radio83236/radio_playlist_1", "Radio 83236");
        original.description = "Description";
        original.imageUrl = "http://127.0.0.1:18917/image.png";
        original.author = "Author";
        original.category = "Category";
        // EXPAND builds onto this stored playlist, which has no items yet.
        Radio83236_PlaylistManager.setCurrentPlaylist(original.build());
        // Extras are keyed under the generic PlaylistManager prefix, not the station-specific one
        // used in the action name.
        String extra = "com.mivorio.dev278432.app416902.PlaylistManager.extra.";
        Intent expand = new Intent("com.mivorio.dev278432.app416902.Radio83236.PlaylistManager.action.EXPAND", null,
                RuntimeEnvironment.getApplication(), Radio83236_PlaylistManager.class)
                .putExtra(extra + "FILES_RES_ID", R.array.Radio83236_track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.Radio83236_track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Radio83236_track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Radio83236_track_types);
        // runService runs the manager on this intent to completion before the read below.
        AppHost.runService(expand);

        Playlist expanded = Radio83236_PlaylistManager.getCurrentPlaylist();
        // Three items come from the track arrays, and the four fields come unchanged from the
        // original.
        assertEquals(3, expanded.size());
        assertEquals("Description|http://127.0.0.1:18917/image.png|Author|Category", expanded.description + "|"
                + expanded.imageUrl + "|" + expanded.author + "|" + expanded.category);
    }
}
