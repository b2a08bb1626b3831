/*
 * Drives the Radio83180 activity the way a user does. Each test opens it with AppHost.start,
 * clicks, taps menu items or picks context items, and calls AppHost.settle so queued work
 * finishes. It then reads view text and visibility, toasts, started intents, dialogs and the
 * loaded playlist. The helpers all work on the station field, so open (or setupActivity) must run
 * before list, text, shown, click or trackInfo. The Track info test swaps the default
 * ProxySelector to count outgoing requests and always restores it.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Radio83180 as a user meets it: AppHost runs its PlaylistManager and binds AudioService, whose
 * MediaPlayer is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio83180Test {
    /**
     * Set by open or by setupActivity at the start of every test; the helpers all read it.
     */
    private Radio83180 station;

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

    /**
     * Settling after the click lets asynchronous playback and state changes land before the caller
     * asserts.
     */
    private void click(int id) {
        station.findViewById(id).performClick();
        AppHost.settle();
    }

    @Test
    public void loadsItsPlaylistThroughItsManagerAndListsTheTracks() {
        open();
        RecyclerView list = list();
        // Three rows, one per track; row 1's title is the relay.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Radio 83180 Relay", ((TextView) list.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.row_title)).getText().toString());
        // expanded from the arrays and saved, so the next start loads the saved copy
        assertEquals(PlaylistStatus.SAVED, Radio83180_PlaylistManager.readStatus(station));
        // The saved copy sits in private storage under a file named after the station.
        assertTrue(station.getFileStreamPath("Radio83180_playlist.json").exists());
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsShowIt() {
        open();
        // Tapping row 2 plays the jingle. Pause shown and play hidden is how the controls mark
        // playback.
        list().findViewHolderForAdapterPosition(2).itemView.performClick();
        AppHost.settle();
        assertEquals("Station Jingle", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(!shown(R.id.play));
    }

    @Test
    public void pauseStopNextAndPreviousChangeTheControls() {
        open();
        // Play appearing after pause shows the first track was playing from the start. Next then
        // moves to row 1, prev returns to row 0, and stop clears the title and shows play again.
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
        // The first shuffle tap turns shuffle on, and the first repeat tap goes straight to
        // ONE_TRACK.
        click(R.id.indicator_shuffle);
        assertEquals(station.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(station.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The reference is taken here and checked again after later taps, so the taps change this
        // loaded playlist object itself.
        Playlist playing = Radio83180_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);

        // further taps go on from the current mode
        click(R.id.indicator_shuffle);
        assertEquals(station.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // Repeat cycles ONE_TRACK, then ALL_TRACKS, then OFF, while shuffle simply toggles.
        assertEquals(station.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(station.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playing.shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, playing.repeatMode);
    }

    @Test
    public void shareSendsTheNowPlayingText() {
        open();
        // The share item starts an ACTION_SEND whose text is the now-playing title followed by the
        // stream address.
        shadowOf(station).clickMenuItem(R.id.share);
        Intent share = shadowOf(station).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio 83180 Live http://127.0.1.10:18917/stream", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void nextWithoutALoadedPlaylistShowsErrorNoPlaylist() {
        // Services are bound without starting the activity through AppHost.start.
        AppHost.bindServices();
        // the manager's load request is never run, so no playlist arrives
        station = Robolectric.setupActivity(Radio83180.class);
        station.findViewById(R.id.next).performClick();
        assertEquals(station.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    /** Long-press Track info on the row: the texts of the info dialog that follows, closed with OK. */
    private String trackInfo(int position) {
        ShadowDialog.reset();
        RoboMenuItem item = new RoboMenuItem(position);
        // The item id carries the row position; the activity reads the group id to choose the
        // action.
        item.setGroupId(6);
        station.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Settles up to 100 rounds until a dialog other than the progress one becomes the latest.
        // The bound stops the loop if no info dialog ever comes.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == progress; i++) AppHost.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = dialogText(dialog, R.id.title_text) + "|" + dialogText(dialog, R.id.shoutcast_text) + "|"
                + dialogText(dialog, R.id.description_text);
        // Closing with OK leaves no open dialog for the next call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return text;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoShowsTheStubsStatusAndSkipsAStatusPageThatFailed() {
        open();
        // Row 0 is the live stream, and its status page reports online at bitrate 128.
        String live = trackInfo(0);
        assertTrue(live, live.contains(station.getString(R.string.metadata_status_online)));
        assertTrue(live, live.contains(station.getString(R.string.metadata_bitrate, 128)));

        // a fresh screen: Robolectric prepares a managed dialog only when it is first built
        open();
        // every connection asks the proxy selector first: it counts the status page requests
        final List<URI> requested = new ArrayList<>();
        final ProxySelector system = ProxySelector.getDefault();
        // Records every URI a connection asks about and returns NO_PROXY, so the connections still
        // go direct.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                requested.add(uri);
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // Restoring in finally keeps the counting selector from reaching later tests even when an
        // assertion fails.
        try {
            // The middle section is empty because the relay has no stream status. The same text is
            // expected twice.
            String relay = "Radio 83180 Relay||The live stream through a relay without a status page.";
            assertEquals(relay, trackInfo(1));
            assertEquals(relay, trackInfo(1));
        } finally {
            ProxySelector.setDefault(system);
        }
        // Only one request across both lookups: the second lookup reuses the failure instead of
        // asking the status page again.
        assertEquals("the failed status page is asked once", 1, requested.size());
        assertEquals("/7.html", requested.get(0).getPath());
    }

    @Test
    public void downloadPutsTheFileTrackIntoTheBoundCache() {
        open();
        // Item id 2 is the jingle row, the FILE track.
        RoboMenuItem download = new RoboMenuItem(2);
        download.setGroupId(12);
        station.onContextItemSelected(download);
        AppHost.settle();
        String uri = "http://127.0.0.1:18917/audio/jingle.mp3";
        AudioCacheService cache = AppHost.service(AudioCacheService.class);
        // The bound AudioCacheService keys the cached file by the track's URI, and the file must
        // be non-empty.
        assertTrue(cache.hasCachedFile(uri));
        assertTrue(new java.io.File(cache.getCachedPath(uri)).length() > 0);
    }
}
