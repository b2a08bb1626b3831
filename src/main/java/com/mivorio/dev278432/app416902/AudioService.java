/*
 * Holds at most one MediaPlayer and one current playlist. Requests come in through onStartCommand,
 * and the player's prepared, completion and error callbacks move the state between Stopped,
 * Preparing, Playing and Paused. Every state change is copied into playlist.playbackState and
 * broadcast. The static running field lets PlaylistManagers reach the live service; their calls
 * are posted to a main-looper handler, so the playlist and pending-request fields are changed on
 * the same thread as onStartCommand. A PLAY for a playlist the service doesn't hold is parked in
 * the pending fields until takePlaylist gets that playlist.
 */
package com.mivorio.dev278432.app416902;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a station's playlist with a MediaPlayer. Stations bind to it (action START)
 * and hand it their playlist, then start it with the actions its get*Action() methods name; PLAY
 * takes the track index in TRACK_INDEX. It reports through local broadcasts: STATE_CHANGED
 * (STATE), TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED (NOW_PLAYING_TEXT), POSITION_CHANGED
 * (SEEK_POSITION) and ERROR (ERROR_MESSAGE). When a track ends the playlist's repeat and shuffle
 * modes pick the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * These action strings are what stations must use to start the service and to register their
     * receivers; only the ACTION_ ones are handed out, through the getters.
     */
    private static final String PACKAGE = "com.mivorio.dev278432.app416902";
    private static final String ACTION_PLAY = PACKAGE + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PACKAGE + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PACKAGE + ".audio.action.STOP";
    private static final String ACTION_NEXT = PACKAGE + ".audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PACKAGE + ".audio.action.PREVIOUS";
    private static final String BROADCAST_STATE_CHANGED = PACKAGE + ".broadcast.STATE_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PACKAGE + ".broadcast.TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PACKAGE + ".broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PACKAGE + ".broadcast.POSITION_CHANGED";
    private static final String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private static final String EXTRA_STATE = PACKAGE + ".extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PACKAGE + ".extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PACKAGE + ".extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PACKAGE + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_TRACK_INDEX = PACKAGE + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PACKAGE + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PACKAGE + ".extra.PLAYLIST_LOAD_INTENT";

    /** The running service, for the PlaylistManagers' static calls. */
    private static volatile AudioService running;

    /** Which kind of screen plays; the stations set 3 (radio). */
    public int playerType;

    /**
     * Tied to the main looper, so runnables posted from the static callbacks run on the main
     * thread whichever thread called them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean autoPlay;
    /** A PLAY for a playlist the service does not hold waits here until its manager loads it. */
    private String pendingPlaylistId;
    /**
     * It can be -1 when the PLAY request had no TRACK_INDEX; takePlaylist then starts at 0.
     */
    private int pendingIndex;
    /**
     * Kept so that onPlaylistExpanded can send the same load request again.
     */
    private PendingIntent pendingLoad;

    /**
     * A PlaylistManager has loaded a playlist. A play request waiting for it starts now; with
     * autoPlay set, a stopped service also plays it from its current track.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // running is read once into a local, so a concurrent onDestroy clearing it can't take
        // effect between the check and the post.
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * A PlaylistManager has expanded this playlist again from its arrays and saves the result
     * next. A play request waiting for it asks for the saved playlist once more.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        final AudioService service = running;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The request is sent again only while a PLAY for this exact id is still
                    // waiting and came with a load intent.
                    if (playlist.id != null && playlist.id.equals(service.pendingPlaylistId) && service.pendingLoad != null) {
                        service.sendLoadRequest(service.pendingLoad);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as no action, and the service only returns its start mode.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The player type changes only when the extra is present; otherwise the last value
            // stays.
            if (intent.hasExtra(EXTRA_PLAYER_TYPE)) playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS without a playlist are ignored.
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrent();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrent();
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it until
        // it is started again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (running == this) running = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist to play from; the track playing goes on until another is chosen. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist takes over the current state at once, so it reports playback correctly
        // before the next change.
        if (playlist != null) playlist.playbackState = state;
    }

    /** The track playing, paused or last played; null before the first. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** The title of the track playing or paused, "" when stopped. */
    public String getNowPlayingText() {
        return currentItem != null && state != PlaybackState.Stopped ? currentItem.title : "";
    }

    /** The position in the track in ms, -1 when there is none. */
    public int getPosition() {
        // While Preparing or Stopped there is no position to read, so -1 comes back.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is preparing, playing or paused. */
    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    public boolean hasTrack() {
        return isActive();
    }

    /** The track comes over the network rather than from the app's assets. */
    public boolean isStreaming() {
        // currentItem is never null here, because playCurrent sets it before the state leaves
        // Stopped.
        return isActive() && !currentItem.isAsset();
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /** Whether a playlist a manager hands over (onPlaylistLoaded) plays by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Goes back to the start of the track. */
    public void resetPosition() {
        // A seek happens only when the player holds a prepared track, but position 0 is broadcast
        // in every state.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) player.seekTo(0);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, 0));
    }

    /**
     * Plays the TRACK_INDEX track of the playlist, or resumes it when it is the paused one. A
     * request naming another playlist (PLAYLIST_ID) has that playlist's manager load it first
     * (PLAYLIST_LOAD_INTENT).
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: the service holds playlist "a" and the request names "b", so the request is
        // parked and "b" has to be loaded first.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            pendingLoad = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Without a load intent the request just waits until a manager hands over a playlist
            // with that id through onPlaylistLoaded.
            if (pendingLoad != null) sendLoadRequest(pendingLoad);
            return;
        }
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // A resume only happens for a paused player, when the request names no index or the
        // current one and the paused item is still the playlist's current track. The player is
        // never null when Paused, because pausing needs a Playing player.
        if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))
                && currentItem.isSameAs(playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Example: index 7 on a five-track playlist whose current index is 2 plays track 2; if the
        // current index is invalid too, track 0 plays.
        if (!playlist.isValidIndex(index)) index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void takePlaylist(Playlist loaded) {
        // A playlist that is neither awaited nor autoplayed on a stopped service is ignored and
        // does not replace the current one.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            pendingLoad = null;
            setPlaylist(loaded);
            loaded.setCurrentIndex(loaded.isValidIndex(pendingIndex) ? pendingIndex : 0);
            playCurrent();
        } else if (autoPlay && state == PlaybackState.Stopped) {
            setPlaylist(loaded);
            // With autoPlay, playback starts from whatever current index the loaded playlist
            // already has.
            playCurrent();
        }
    }

    private void sendLoadRequest(PendingIntent load) {
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            // Clearing the id is enough to keep both takePlaylist and onPlaylistExpanded from
            // acting on the cancelled request.
            pendingPlaylistId = null;
        }
    }

    /** Starts the playlist's current track; without one, playback stops. */
    private void playCurrent() {
        // Callers make sure the playlist is set. A null current item, for example at the end of a
        // non-repeating playlist, stops playback.
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        // The old player is released before its replacement is made, so its callbacks can't act on
        // the new track.
        releasePlayer();
        // currentItem is set before the broadcasts, so TRACK_CHANGED receivers read the new item.
        // NOW_PLAYING_TEXT_CHANGED comes after setState(Preparing), because getNowPlayingText
        // gives "" while Stopped.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "jazz" and uri "intro.mp3" open "jazz/intro.mp3"; a null or
                // empty folder opens the uri as it is. openFd fails with an IOException for a
                // compressed asset, which ends in failed().
                AssetFileDescriptor asset = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                } finally {
                    // The descriptor can be closed as soon as setDataSource returns; the player
                    // keeps its own access to the data.
                    asset.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // The state stays Preparing until onPrepared starts playback.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // failed() can name the track, because currentItem was already set above.
            failed();
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, so onPrepared will still start that track.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // The TRACK_ENDED reason lets the playlist's repeat and shuffle modes pick the next track.
        // If none is left, playCurrent stops.
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        playCurrent();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards and skip on to the next track.
        return true;
    }

    /** The track can't be played: playback stops and the stations show why. */
    private void failed() {
        stop();
        sendError(getString(R.string.error_unable_to_play_item, currentItem.title));
    }

    private void sendError(String message) {
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist's copy is updated before the broadcast, so receivers that read it see the
        // new state.
        if (playlist != null) playlist.playbackState = newState;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()));
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
