package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Radio83180 as a user meets it: AppHost runs its PlaylistManager and binds AudioService, whose
 * MediaPlayer is Robolectric's, told about the station's three track URLs.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio83180Test {
    private Radio83180 station;

    @Before
    public void setUp() {
        for (String url : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Radio83180_track_files)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    private void open() {
        station = AppHost.start(Radio83180.class, new Intent());
    }

    private RecyclerView list() {
        return (RecyclerView) station.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) station.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return station.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        station.findViewById(id).performClick();
        AppHost.settle();
    }

    @Test
    public void loadsItsPlaylistThroughItsManagerAndListsTheTracks() {
        open();
        RecyclerView list = list();
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio 83180 Relay", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getText().toString());
        // expanded from the arrays and saved, so the next start loads the saved copy
        assertEquals(PlaylistStatus.SAVED, Radio83180_PlaylistManager.readStatus(station));
        assertTrue(station.getFileStreamPath("Radio83180_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() {
        open();
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        AppHost.settle();
        assertEquals("Station Jingle", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void pauseStopNextAndPreviousChangeTheControls() {
        open();
        click(R.id.pause);
        assertTrue(shown(R.id.play));
        click(R.id.next);
        assertEquals("Radio 83180 Relay", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        click(R.id.prev);
        assertEquals("Radio 83180 Live", text(R.id.track_title));
        click(R.id.stop);
        assertEquals("", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatChangeTheModeWithAToast() {
        open();
        click(R.id.indicator_shuffle);
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        Playlist playing = Radio83180_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio 83180 Live http://127.0.1.10:18917/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nextWithoutALoadedPlaylistShowsErrorNoPlaylist() {
        AppHost.bindServices();
        // the manager's load request is never run, so no playlist arrives
        station = Robolectric.setupActivity(Radio83180.class);
        station.findViewById(R.id.next).performClick();
        assertEquals(station.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
