package com.mivorio.dev278432.app416902;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that lists the radio streams of this section and controls their playback.
 */
public class Radio83194 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter2.ItemClickListener,
        PlaylistAdapter2.ContextMenuListener
{
    //region Implementation details
    private static boolean sFirstRun = true;

    /**
     * Static, so every instance shares one checker; the only use is isParentReachable, which asks
     * it about the key "material" for this activity.
     */
    private static ParentChecker themeHelper = new ParentChecker();

    /**
     * Assigned in onCreate from R.id.recycler. playTrack, the audio receiver and several context
     * menu actions call getAdapter on it without a null check, so they depend on onCreate having
     * run first; refreshAdapter is the one place that tolerates null.
     */
    protected RecyclerView recyclerView;

    /**
     * Created in onCreate and attached to recyclerView. saveListIndex reads the first fully
     * visible row from it and restoreScroll scrolls it back to that row, which is how the list
     * keeps its position across pauses and reloads.
     */
    protected LinearLayoutManager layoutManager;

    // menu item for the refresh menu option
    private MenuItem refreshMenuItem;

    // if true, we're waiting for the refresh action item to be created, so
    // the progress animation is started as soon as it is available
    private boolean progressWhenReady = false;

    // if false, there is no refresh action item in the action bar,
    // so no progress has to be shown
    private boolean needRefreshAction = false;

    // request code of a pending ringtone request, or -1
    private int pendingRequestCode = -1;

    // track index of a pending ringtone request, or -1
    private int pendingRingtoneType = -1;

    // if true, the playlist is expanded from its sources, and during the
    // process the refresh action is visible and spinning
    private boolean playlistExpandable;

    /**
     * Root of the track info layout, inflated once in onCreateDialog for dialog 2. onPrepareDialog
     * fills its sections and onSaveInstanceState reads its scroll offset. It stays null until that
     * dialog has been created the first time, and both readers check for that.
     */
    private View trackInfoView;

    // track info dialog state
    boolean showingTrackInfo = false;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState captures it while the
     * dialog is showing, onCreate restores it, and onPrepareDialog scrolls back to it; each path
     * that loads fresh info sets it to 0 so new content starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog. They are filled by showTrackInfo for streams, by the
     * TrackInfoListener callback for files, or by the asset failure fallback, then saved and
     * restored with the instance state. onPrepareDialog hides the heading, divider and text of any
     * section whose value is null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    /**
     * Multi-line stream status built by showTrackInfo from StreamMetadata (online state, listener
     * counts, bitrate). Non-stream paths set it to an empty string so the status section is
     * hidden.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It must be set before showDialog(3), because
     * onPrepareDialog reads it to choose and start the lookup. Results and cancellation clear it;
     * while set, onSaveInstanceState stores it so a recreated activity knows a lookup was running.
     */
    AudioItem pendingInfoItem;
    /**
     * The lookup task currently running for pendingInfoItem, one of StreamInfoTask, AssetInfoTask
     * or RemoteInfoTask. The progress dialog's cancel listener and onDestroy cancel it with
     * interruption; a finished lookup sets it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with an item's uri by isNewHtml: when they match, a live stream's metadata request
     * is skipped and the dialog opens with empty metadata. Declared volatile so a write from
     * another thread becomes visible to the UI thread; it is saved and restored with the instance
     * state.
     */
    volatile String lastBadHtml;
    //endregion

    //region Activity instance save/restore
    private boolean autoPlayOnStart;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance, which runs while the activity is
     * being torn down for a configuration change, and set back to false in each onPause.
     */
    private boolean configChanging;
    //endregion

    //region Variables used while running

    // current playlist
    private Playlist playlist;

    /**
     * Replaced in every onStart with the value from PodcastPreferences, so this initial value only
     * lasts until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // reference to the audio service (if bound)
    private AudioService audioService;

    // receivers for various broadcasts from services

    private AudioServiceReceiver audioReceiver;

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop. The null check in onStart keeps a second registration from happening when onStart
     * runs again without an onStop in between; the same holds for the other two receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Obtained in onCreate. onStart and onStop use it without a check, so it must be assigned
     * before either runs, which the activity lifecycle order guarantees.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread. The track info code uses it to open and remove dialogs from callbacks, and
     * the null checks around it cannot fail because the field is final and initialized here.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not set yet; onCreate fills it from AppLabels.getLabelId once. It is only passed
     * back into AppLabels.getAppName to build the fallback share text when nothing is playing.
     */
    int accentColor = -1;

    /**
     * Receives the toolbar swatch and title colors. A swatch of -1 means none was found: the
     * stored toolbar color and the controls background stay as they are, but applyToolbarColor
     * still runs with the title color so the control tints follow it.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            // The controls layout may not be present (for example if the stub did not inflate), so
            // the background is only set when the view is found.
            LinearLayout mcview =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (mcview != null)
            {
                mcview.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleColor);
    }

    /**
     * Last swatch color received; the only consumer in this class is the controls background set
     * in onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Replaced by applyToolbarColor, which onCreate calls, so this starting value only matters if
     * a toolbar theme cannot be resolved and no explicit color was given.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Picks the color for the playback controls and tints them. With -1 the primary color is read
     * from the themed context of R.attr.toolbar_theme when that attribute resolves to a nonzero
     * resource; if it does not, the previous primaryColor is kept. Any other argument is used
     * directly, e.g. a white title color from the swatch callback makes the play, pause and stop
     * icons and both texts white.
     */
    private void applyToolbarColor(int defaultColor)
    {
        int toolbarTheme;
        if (defaultColor == -1)
        {
            toolbarTheme = ThemeUtils.getThemeResId(Radio83194.this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                defaultColor =
                        ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio83194.this, toolbarTheme));
                primaryColor = defaultColor;
            }
        }
        else
        {
            primaryColor = defaultColor;
        }
        // Start from the primary color so secondaryColor has a defined value even when no toolbar
        // theme exists; the theme, when present, derives its own secondary color from the primary.
        secondaryColor = primaryColor;
        toolbarTheme = ThemeUtils.getThemeResId(Radio83194.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor =
                    ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio83194.this, toolbarTheme), primaryColor);
        }
        // Views are looked up on each call rather than cached, and each one is skipped when
        // missing, because this runs from onCreate and from the swatch callback, and the controls
        // layout comes from a ViewStub.
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN replaces the icon's color with primaryColor while keeping its alpha shape, so
            // the icons show in that single color.
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = (TextView) findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(primaryColor);
        }
        tview = (TextView) findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(primaryColor);
        }

        view = (ImageView) findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private int rotation = -1;

    //endregion Variables used while running

    //region Variables for restored state

    // track to play as soon as possible, or -1
    private int autoPlayTrack = -1;

    // Audio cache service
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    private CacheListener cacheClient;

    private CacheStateTask cacheTask;

    //endregion Variables for restored state

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds the share text for a track: the title followed by whichever of artist, album and year
     * are non-empty, in parentheses and separated by commas, then the uri for remote items. For
     * title "Song", no artist, album "Live" and year "1999" the inner text is "Song (Live, 1999)".
     * Without a title the uri alone is used, and with a null track or no title and no uri the
     * inner text is empty; the result is always wrapped in R.string.listening_to.
     */
    private String formatNowPlaying(AudioItem track)
    {
        String nowPlaying = "";
        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of the three parts is present, so a
                // bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    title += " (";
                    if (haveArtist)
                    {
                        title += artist;
                        if (haveAlbum)
                        {
                            title += ", " + album;
                        }
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        title += album;
                        if (haveYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items also get their uri, separated by a space, so the shared text
                // contains the location of the stream.
                if (track.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += track.uri;
                }
                nowPlaying = title;
            }
            else
            {
                // No title: fall back to the uri when it is non-empty, otherwise the inner text
                // stays empty.
                String path = track.uri;
                if (path != null && path.length() > 0)
                {
                    nowPlaying = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Last permission step before setting a sound. requestCode 1, 2 or 3 selects ringtone,
     * notification or alarm and index is the track. Both are stored first because the rationale
     * dialog and onRequestPermissionsResult read them later; when storage write permission is
     * already granted, the sound is set right away and the pending values are cleared.
     */
    private void applyRingtoneWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // If the user has denied the permission before, an explanation dialog comes first; its
            // OK button issues the request, while Cancel or dismissing it drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode as the permission
                                        // request code, so onRequestPermissionsResult gets 1, 2 or
                                        // 3 back and knows which sound type to set.
                                        ActivityCompat.requestPermissions(
                                                Radio83194.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed: request directly with the same 1–3 code; the outcome
                // arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type, using the same 1–3 numbering as the
            // context menu groups; any other code sets nothing but still clears the pending state
            // below.
            switch (requestCode)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    // region Current track and time display and management

    private SeekBar seekBar;

    /**
     * titleView and timeView are looked up lazily on first use. onStop and playTrack set titleView
     * back to null, and updateProgress treats null as a sign that the title must be refreshed from
     * the service.
     */
    private TextView titleView;

    private TextView timeView;

    /**
     * Sets the elapsed time text. The view is looked up once and kept, and calls made before the
     * controls layout exists are ignored.
     */
    private void setTimeText(String text)
    {
        // If called while the time view is blinking,
        // the new text remains visible when the
        // blink goes again into the "on" phase.
        if (timeView == null)
        {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null)
        {
            timeView.setText(text);
        }
    }

    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
     * Stopped and now-playing handlers compare it with R.string.no_track to decide whether to
     * blank the title.
     */
    private String statusText;

    /**
     * Records the text even when the view is missing, so the value can still be saved and shown
     * again after a restore.
     */
    private void setTrackTitle(String text)
    {
        this.statusText = text;
        if (titleView == null)
        {
            titleView =
                    (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    //endregion

    //region Current track and time display and management

    // control buttons
    private ImageButton playButton, pauseButton, stopButton;

    //endregion Current track and time display and management

    //region Playback control and display methods
    private void playTrack(int index)
    {
        // Starts playback of the track at index. The local current index is updated first; the
        // track is then read from the adapter, and nothing else happens when there is no adapter,
        // no item at that index or no service reference. The service receives this playlist with
        // player type 3 and autoplay off before the play intent carrying TRACK_INDEX is sent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;
        if (track != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(
                        audioService.getPlayAction(), null, Radio83194.this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", index);
                startService(intent);

                // Dropping the cached title view makes the next updateProgress reload the title
                // text from the service for the new track.
                titleView = null;
                // When the service is not bound (for example after onStop), binding again makes
                // onServiceConnected run updateProgress; otherwise the display is refreshed right
                // away.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateProgress();
                }
            }
        }
    }
    //endregion Playback control and display methods

    //region Service connection and variables

    private boolean serviceBound = false;

    /**
     * True from the moment bindService is called until onStop unbinds, so onStart and playTrack do
     * not issue a second bind while one is still pending.
     */
    private boolean bindRequested = false;

    // visibility of the time view in the current blink phase
    private boolean blinkVisible = false;

    // blinks the time view while playback is paused
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Connection to AudioService. On connect it takes the service from the binder's serviceRef,
     * refreshes the display and starts blinking if this playlist is paused. It then reconciles
     * playlists and runs the one-shot autoplay, which is also done by refreshAdapter, so whichever
     * of binding and playlist loading finishes last triggers it.
     */
    private ServiceConnection playerConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service)
                {
                    // serviceRef holds a reference to the service; its get() may return null,
                    // which the checks below handle by skipping the reconciling step.
                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                    if (playlist != null && audioService != null)
                    {
                        Playlist fromService = audioService.getPlaylist();
                        // The service has nothing queued, so it takes this playlist; player type 3
                        // and autoplay off are set each time the playlist is handed over.
                        if (fromService == null || fromService.size() == 0)
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }
                        else if (playlist.isSameAs(fromService))
                        {
                            playlist = fromService;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter2 adapter =
                                    (PlaylistAdapter2) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(fromService);
                            }
                        }
                        // One-shot request from the launching intent. Playback starts only when
                        // the service is stopped, or paused on a different playlist, so an already
                        // running or paused session of this list is not restarted; e.g.
                        // AutoPlayTrack=2 with the service stopped plays track 2. Both flags are
                        // cleared in either case.
                        if (autoPlayTrack >= 0)
                        {
                            if (audioService.isStopped()
                                    || (audioService.isPaused()
                                    && !playlist.isSameAs(audioService.getPlaylist())))
                            {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            autoPlayOnStart = false;
                        }
                        else if (autoPlayOnStart)
                        {
                            if (audioService.isStopped()
                                    || (audioService.isPaused()
                                    && !playlist.isSameAs(audioService.getPlaylist())))
                            {
                                playTrack(0);
                            }
                            autoPlayOnStart = false;
                        }
                    }
                }

                // Only the bound flag is cleared; the service reference is kept, and
                // onServiceConnected replaces it on the next bind.
                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    serviceBound = false;
                }
            };

    /**
     * Connection to the cache service. On every connect it is first switched to the shared cache
     * file and then asked to merge in and delete this activity's own cache file, in that order.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
            {
                @Override
                public void onServiceConnected(ComponentName name,
                        IBinder service)
                {
                    audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheServiceBound = true;
                    audioCacheService.switchFile("audio_cache.dat");
                    audioCacheService.mergeAndDelete("Radio83194_cache.dat");
                }

                @Override
                public void onServiceDisconnected(ComponentName name)
                {
                    // Clears the bound flag so the next onStart binds again.
                    cacheServiceBound = false;
                    cacheClient = null;
                }
            };
    //endregion Service connection and variables

    private void updatePlayPauseButtons(boolean currentTrack)
    {
        boolean showPause = currentTrack && isPlayingThisPlaylist();
        if (playButton == null)
        {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Identity check shared by the broadcast filter, prev/next and the progress display. It is
     * false while no service reference or no playlist exists, and otherwise depends on
     * Playlist.isSameAs against the service's current playlist.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist()));
    }

    private void startBlinking()
    {
        if (blinkHandler != null)
        {
            blinkHandler.start();
        }
    }

    /**
     * Besides stopping the timer this forces the time view visible, so the text does not stay
     * hidden when blinking stops during the hidden phase. It does nothing before timeView has been
     * looked up.
     */
    private void stopBlinking()
    {
        if (blinkHandler != null && timeView != null)
        {
            blinkHandler.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the time text back to zero, e.g. when the service reports Stopped.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Progress loop: reads the service position, updates the seek bar and time text, and re-posts
     * itself every 1000 ms while the service reports playing. Once playback stops or pauses the
     * next run does not re-post, which ends the loop; updateProgress starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows 0:00.
                    // ProgressBar clamps values below 0, so passing -1 to the seek bar shows an
                    // empty bar.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Re-posting on the view ties the loop to the view's message queue.
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    // no seek bar: only the time text is updated
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(
                                TimeFormatter.format(
                                        position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    // save the list index, player state and track index when pausing
    private void saveListIndex()
    {
        if (layoutManager != null)
        {
            final int layoutQueryPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int pos = layoutQueryPos == -1 ? 0 : layoutQueryPos;
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", pos);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // restore the saved list index
    private void restoreScroll()
    {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }


    private static final String EVENT_PREFIX = "Radio";

    private static final String ANALYTICS_PREFIX = "Radio";

    /**
     * Yields "radio_event": the prefix lower-cased plus the suffix.
     */
    private static String getEventName()
    {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Title reported to analytics for this screen, the same string resource used as the toolbar
     * title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio83194_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_PREFIX;
    }

    //region Playback control and display methods

    //region Playlist management

    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio83194_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path =
                "Radio83194/radio_playlist_14";
        builder.source =
                Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode =
                getPlaybackMode();
        builder.repeatMode =
                Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager expands this in-memory playlist instead of loading a saved one.
        Radio83194_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio83194_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio83194_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio83194_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio83194_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME",
                "Radio83194_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnim();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and otherwise
     * swapping its playlist, then restores the scroll position. When both a playlist and a service
     * reference exist, it runs the same one-shot autoplay as onServiceConnected, so playback
     * starts whichever of the two becomes ready last.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist,
                    R.layout.audio_list_row_radio83194));
        }
        else
        {
            PlaylistAdapter2 adapter =
                    (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        // Without a service reference the autoplay flags are left untouched, so onServiceConnected
        // can still act on them later.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean playlistMatchesPlaying = playlist.isSameAs(this.audioService.getPlaylist());
                // Same rule as on connect: play only if the service is stopped, or paused on a
                // different playlist, so a session of this list that is already playing or paused
                // is left alone.
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistMatchesPlaying))
                {
                    playTrack(this.autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Nothing was requested, so the flags are left as they are and the method ends.
                if (!autoPlayOnStart)
                {
                    return;
                }
                boolean playlistMatchesPlaying = playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()
                        || (this.audioService.isPaused() && !playlistMatchesPlaying))
                {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    //endregion Playlist management

    private Playlist.ShuffleMode getPlaybackMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    //endregion Playback control and display methods

    //region UI and dialogs

    // Shows the track info dialog for a stream item with the given stream metadata.
    void showTrackInfo(final AudioItem item,
            final StreamMetadata metadata)
    {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.handler != null)
        {
            this.handler.post(
                    new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Dialog 3 is the progress dialog shown during the lookup; removing it
                            // discards it, so the next lookup builds a fresh one.
                            removeDialog(3);
                            String status;
                            if (metadata != null && metadata != StreamMetadata.empty())
                            {
                                String sep = System.getProperty("line.separator");
                                String songTitle = metadata.getSongTitle();
                                // getSongTitle is expected to return non-null here, since length()
                                // is called on it directly.
                                if (songTitle.length() > 0)
                                {
                                    Radio83194.this.trackInfoTitle = item.title + sep + sep + metadata.getSongTitle();
                                }
                                else
                                {
                                    Radio83194.this.trackInfoTitle = item.title;
                                }
                                status =
                                        getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + sep +
                                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + sep +
                                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + sep +
                                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + sep +
                                                getString(R.string.metadata_bitrate, metadata.bitrate);
                            }
                            else
                            {
                                status = "";
                                Radio83194.this.trackInfoTitle = item.title;
                            }
                            Radio83194.this.trackInfoAlbum = "";
                            Radio83194.this.trackInfoArtist = "";
                            Radio83194.this.trackInfoYear = "";
                            Radio83194.this.trackInfoShoutcast = status;
                            Radio83194.this.trackInfoDescription =
                                    item.description;
                            Radio83194.this.trackInfoScrollY = 0;
                            Radio83194.this.showingTrackInfo = true;
                            // Dialog 2 is the track info dialog; onPrepareDialog fills it from the
                            // fields set just above.
                            showDialog(2);
                            isNewHtml(item.uri);
                        }
                    });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * The info dialog reads the trackInfo fields when it is prepared, so there is nothing to push.
     */
    void updateTrackInfoViews() {
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * True for a non-null path that differs from lastBadHtml. A null path gives false, so
     * onPrepareDialog shows a stream item without uri straight away with empty metadata.
     */
    private boolean isNewHtml(String path)
    {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the stored track info texts
     * into the inflated view; for 3 it starts the lookup for pendingInfoItem, so each
     * showDialog(3) starts at most one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            // Track info
            case 2:
                // Nothing is filled unless the dialog is meant to be showing and its view has been
                // inflated.
                if (this.showingTrackInfo && this.trackInfoView != null)
                {
                    TextView titleText =
                            (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // The title line is always shown; an empty or missing title shows the
                        // no-title string instead.
                        titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ?
                                this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View line = null;
                    // Artist, album, year, stream status and description all follow one rule: when
                    // the value is non-empty, the heading, divider line and text are shown with
                    // the value; otherwise all three are gone, so the dialog never shows an empty
                    // heading.
                    View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    TextView content =
                            (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null)
                        {
                            content.setText(
                                    this.trackInfoArtist);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null)
                        {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    content =
                            (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null)
                        {
                            content.setText(
                                    this.trackInfoAlbum);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null)
                        {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    content =
                            (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null)
                        {
                            content.setText(
                                    this.trackInfoYear);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null)
                        {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    content =
                            (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null)
                        {
                            content.setText(
                                    this.trackInfoShoutcast);
                            content.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null)
                        {
                            content.setVisibility(View.GONE);
                        }
                    }
                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    content =
                            (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (content != null)
                        {
                            content.setText(
                                    this.trackInfoDescription);
                            content.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when there is a description,
                            // and the scrollTo is posted so it runs after the new text has been
                            // laid out; scrolling earlier would be limited by the old content
                            // height.
                            final ScrollView scrollView =
                                    (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(
                                        new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (content != null)
                        {
                            content.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the info lookup for the item stored before showDialog(3). Live streams use
            // StreamInfoTask with a metadata listener unless isNewHtml rejects the uri; files use
            // a TrackInfoListener fed by AssetInfoTask for assets or RemoteInfoTask otherwise.
            // Each task is kept in infoTask so cancelling the progress dialog can stop it.
            case 3:
            {
                final AudioItem item = this.pendingInfoItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            this.pendingInfoItem = item;
                            StreamInfoTask streamTask = new StreamInfoTask(new Radio83194MetadataListener(this, item));
                            this.infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            // A stream whose uri matches lastBadHtml skips the network request and
                            // shows its basic info at once.
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else
                    {
                        this.pendingInfoItem = item;
                        // Called with the file's tags, or with null. Null or missing fields fall
                        // back: the title to the item's own title, the others to null, which hides
                        // their sections. It clears the lookup state, removes the progress dialog
                        // and opens the info dialog.
                        TrackInfoListener callback = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo info)
                            {
                                String title = info != null ? info.title : null;
                                String artist = info != null ? info.artist : null;
                                String album = info != null ? info.album : null;
                                String year = info != null ? info.year : null;
                                Radio83194.this.infoTask = null;
                                Radio83194.this.pendingInfoItem = null;
                                Radio83194.this.removeDialog(3);
                                Radio83194.this.trackInfoTitle = title != null && title.length() > 0 ?
                                        title : item.title;
                                Radio83194.this.trackInfoArtist = artist;
                                Radio83194.this.trackInfoAlbum = album;
                                Radio83194.this.trackInfoYear = year;
                                Radio83194.this.trackInfoShoutcast = "";
                                Radio83194.this.trackInfoDescription = item.description;
                                Radio83194.this.trackInfoScrollY = 0;
                                Radio83194.this.showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.infoTask = assetTask;
                            try
                            {
                                String filename = item.uri;
                                String folder = this.playlist != null ?
                                        this.playlist.folder : null;
                                // Asset items are resolved inside the playlist's folder: folder
                                // "music" and file "song.mp3" give "music/song.mp3"; a null or
                                // empty folder uses the file name alone.
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + filename : filename;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor, for example when it is missing; the catch below
                                // handles that.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // Fallback when the asset cannot be opened: the lookup is dropped
                                // and the dialog is shown with only the item's title and
                                // description, posted to the UI thread like the other paths.
                                e.printStackTrace();
                                this.infoTask = null;
                                this.pendingInfoItem = null;
                                if (this.handler != null)
                                {
                                    this.handler.post(
                                            new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    removeDialog(3);
                                                    trackInfoTitle = item.title;
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    Radio83194.this.trackInfoAlbum = "";
                                                    Radio83194.this.trackInfoArtist = "";
                                                    Radio83194.this.trackInfoYear = "";
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask =
                                    new RemoteInfoTask(callback);
                            this.infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // No pending item, e.g. a stale progress dialog: the removal is posted, so it
                    // runs after the current show has finished, and nothing else happens.
                    if (this.handler != null)
                    {
                        this.handler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                    }
                }
                break;
            }
        }
    }

    // region Options menu setup and handling

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (Radio83194.this.shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction)
        {
            refreshMenuItem =
                    menu.findItem(R.id.refresh);
            if (this.progressWhenReady)
            {
                startRefreshAnim();
            }
        }
        else
        {
            // Clearing the reference makes startRefreshAnim fall back to progressWhenReady instead
            // of touching an item that is not in the menu.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater,
                menu,
                true);
    }

    // end options menu creation / preparation stuff

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Decides from the shared checker whether the parent screen can be reached, with this
        // activity and the "material" key.
        return themeHelper.isReachable(this, "material");
    }

    /**
     * Class names of the possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(
                R.array.activity_000_classes);
    }

    /**
     * Creates the two managed dialogs. 2 is an alert around the inflated track info layout; both
     * OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving it as shown. 3 is
     * an indeterminate progress dialog whose cancel stops the running lookup. Other ids go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // Track info dialog
                LayoutInflater factory = LayoutInflater.from(this);
                this.trackInfoView =
                        factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(
                                    DialogInterface dialog, int whichButton)
                            {
                                Radio83194.this.showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                Radio83194.this.showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener
                        (
                                new DialogInterface.OnCancelListener()
                                {
                                    // cancel a running track info request
                                    @Override
                                    public void onCancel(DialogInterface arg0)
                                    {
                                        // cancel(true) also interrupts the task's thread. When no
                                        // task is running, the cancelled dialog is kept and reused
                                        // by the next showDialog(3).
                                        if (infoTask != null)
                                        {
                                            infoTask.cancel(true);
                                            infoTask = null;
                                            pendingInfoItem = null;
                                            // Remove the progress dialog so a retry starts fresh
                                            removeDialog(3);
                                        }
                                    }
                                }
                        );
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Option items. Shuffle items change the mode but leave handled false, so the base class also
     * receives them. Repeat items act only when a playlist exists; refresh saves the scroll
     * position, starts an expansion and logs an event; share builds a text and sends an
     * ACTION_SEND chooser intent; stop sends the service its stop action. Items not handled here
     * go to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // This screen does not scroll to a current track; the item only shows a message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it when the
                // expanded playlist arrives.
                saveListIndex();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83194");
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a current track in the service, the share text comes from the service's
                // now-playing text, unless that is empty or the no-track string, plus the uri for
                // a remote item. For text "Song" and a remote item this gives the listening-to
                // text for "Song", a space and the uri.
                if (this.audioService != null && this.audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null)
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            if (!nowPlayingText.equals(getString(R.string.no_track)))
                            {
                                nowPlaying = getString(
                                        R.string.listening_to, nowPlayingText);
                            }
                        }
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null)
                    {
                        if (audioItem.isRemote())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else
                {
                    // With nothing in the service, the local playlist's current item is formatted
                    // instead; a current index of -1 leaves the text empty.
                    int index = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (index != -1)
                    {
                        nowPlaying =
                                formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                // Final fallback, used when nothing is playing or selected: share the app name in
                // the listening-to text.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying =
                            getString(R.string.listening_to, AppLabels.getAppName(this, this.accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.stop:
                if (this.audioService != null)
                {
                    startService(new Intent(
                            audioService.getStopAction(), null,
                            Radio83194.this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
        }
        if (handled)
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    //region helperfunctions for repeat / shuffle

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        // this updates the current local playlist immediately
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences theseSharedPreferences = getPrefs();
        if (theseSharedPreferences != null)
        {
            SharedPreferences.Editor editor = theseSharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows message through one reused Toast, created lazily with empty text; later calls only
     * change its text and show it again. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private Toast toast = null;

    //endregion helperfunctions for repeat / shuffle

    // end options menu stuff

    @Override
    protected void onUserLeaveHint()
    {
    }

    //region Activity lifecycle events

    @Override
    protected void setContentView()
    {
        // Layout used for the content of this screen.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads a content ad into the ad container of the layout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets up the screen: inflates the playback controls, wires the buttons to onClick, prepares
     * the list, restores dialog and title state from the bundle, reads the launch flags and starts
     * getting a playlist. If the manager is already loading, no new load starts; an expandable
     * list is loaded from its saved JSON; otherwise the playlist is built at once from resource
     * arrays and shown.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio83194_activity_title);
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            // The stub is replaced by the radio controls layout. An inflated id of -1 (View.NO_ID)
            // leaves the inflated root with the id from its own layout.
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton =
                    (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null)
        {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null)
        {
            this.stopButton.setOnClickListener(this);
        }
        recyclerView =
                (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that item changes do not change the list's own size, so it
        // can skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.accentColor == -1)
        {
            this.accentColor = AppLabels.getLabelId(this);
        }
        // true if a track info dialog was showing or being prepared
        boolean restoringTrackInfo;
        // See if we're restoring state from a previous instance
        if (savedInstanceState != null)
        {
            // Restore dialog state
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Dialog state comes back from the bundle. restoringTrackInfo becomes true when the
            // info dialog was showing or a lookup was in progress, and that changes the max age
            // passed to loadPlaylist below.
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingInfoItem != null)
            {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed to the view at once; the controls were inflated above, so
            // the title view can be found.
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null)
        {
            // Launch extras apply only to a fresh start. On recreation autoPlayTrack stays -1 and
            // autoPlayOnStart is false, so a rotation does not restart playback.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start autoplays the first item, except when the user came from the playback
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // True when the playlist manager is already loading this list, for example from an
        // instance that is being recreated; then the result arrives by broadcast and no new load
        // is started.
        boolean havePlaylist = Radio83194_PlaylistManager.isLoading(this);
        if (!havePlaylist)
        {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio83194_track_types,
                    R.array.Radio83194_track_files);
            if (playlistExpandable)
            {
                this.needRefreshAction = true;
                // Max age of 86,400,000 ms (24 × 60 × 60 × 1000, one day) normally, and 0 while
                // track info is being restored.
                loadPlaylist(!this.showingTrackInfo &&
                        !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0);
            }
            else
            {
                // Lists that cannot be expanded are built directly from the four resource arrays
                // with the same settings expandPlaylist uses, and shown at once without the
                // manager.
                Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                builder.path =
                        "Radio83194/radio_playlist_14";
                Playlist.PlaylistExpander tracks = builder.addTracks(
                        this,
                        R.array.Radio83194_track_files,
                        R.array.Radio83194_track_titles,
                        R.array.Radio83194_track_descriptions,
                        R.array.Radio83194_track_types);
                tracks.source =
                        Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode =
                        getPlaybackMode();
                tracks.repeatMode =
                        Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                refreshAdapter();
            }
        }
        else
        {
            // After recreation the restored expandable and refresh flags are kept; they are only
            // computed for a fresh start.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio83194_track_types,
                                R.array.Radio83194_track_files);
                this.needRefreshAction = playlistExpandable;
            }
            // An expansion already running from before recreation gets its spinner back.
            if (Radio83194_PlaylistManager.isExpanding(this))
            {
                startRefreshAnim();
            }
        }
        // support volume control during track play
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad loading, display rotation and control tinting happen last, once the controls layout
        // has been inflated.
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            this.rotation = display.getRotation();
        }
        // -1 makes applyToolbarColor read the primary color from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds AudioService with its START action and player type 3 unless it is bound or a bind is
     * pending, binds the cache service when not bound, and registers the three local receivers if
     * onStop removed them. updateProgress then refreshes from any service reference already held.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            Intent intent =
                    new Intent(
                            "com.mivorio.dev278432.app416902.audio.action.START",
                            null, this,
                            AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // If the broadcast receivers are not created, then create them and start listening
        if (audioReceiver == null)
        {
            // Audio service broadcasts for state, now-playing text, position, track changes and
            // errors; AudioServiceReceiver ignores them unless they concern this playlist.
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            final IntentFilter intentFilter =
                    new IntentFilter(
                            "com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null)
        {
            // Playlist manager results for load, not-loaded, save, expansion and errors, all
            // handled by PlaylistManagerReceiver.
            final IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateProgress();
    }

    /**
     * On return from the background an expandable list is refreshed depending on the manager's
     * recorded status: after an expansion it expands again, after a save it loads the saved JSON
     * with a one-day max age, and in other states nothing is reloaded. Ads are refreshed in the
     * same case.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio83194_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                this.expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                this.loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being torn down for a configuration change; onPause clears
        // the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, title and refresh flags under the same keys onCreate reads back. The
     * scroll offset is read from the dialog view only while the dialog is showing; otherwise no
     * offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                this.trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText",
                this.statusText);
    }

    /**
     * Scroll position and playback state are saved on every pause, so they survive even if the
     * process is killed before onStop.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListIndex();
        this.configChanging = false;
    }

    /**
     * Saves an expandable playlist unless a save is already in progress, cancels the cache state
     * task, unbinds both services, unregisters all receivers, drops cached views, and stops the
     * spinner and blinking. Resetting bindRequested with serviceBound lets the next onStart bind
     * again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (this.playlistExpandable && !Radio83194_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }
        if (this.cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after the next start; titleView
        // being null also makes updateProgress reload the title.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshAnim();
        stopBlinking();
    }

    /**
     * The lookup task is cancelled before the activity goes away so it does not keep running for a
     * dead screen; the service reference is released with it.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    //endregion Activity lifecycle events

    //region Service operations
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent =
                new Intent(
                        "com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Radio83194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83194_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the current playlist to the manager through its static setter before starting the SAVE
     * action, so the service finds the list to write.
     */
    private void savePlaylist()
    {
        Intent intent =
                new Intent(
                        "com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Radio83194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83194_playlist.json");
        Radio83194_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Takes over the selection and playback state of the service's playlist
    // into the given playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a service reference or a new playlist nothing happens. When the service has no
        // playlist, the new one is simply handed over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist fromService = audioService.getPlaylist();
            if (fromService != null)
            {
                Playlist.ensureInitialized();
                // The service already plays the current list (isEqualTo), so only the playback
                // state is copied. A service playlist that is not even isSameAs the new list makes
                // the method return without handing anything over.
                if (!fromService.isEqualTo(this.playlist))
                {
                    if (!fromService.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's current index is trusted only if it still points at the item
                    // the service is playing. Otherwise the item is searched in the new list,
                    // first as an item and then by uri; e.g. service index 4 holding another item
                    // while the played track sits at 2 in the new list gives 2. An invalid result
                    // leaves the new list's index alone.
                    int index = fromService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(fromService.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null)
                        {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cached file exists
     * on disk; used by CacheStateTask to confirm cache flags.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }
    //endregion Service operations

    //region Receivers for playlist manager

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the
                // service's list with the previous one: true when the service has no list or the
                // old one, so the new list can take its place.
                final boolean autoPlay =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(Radio83194.this.playlist));
                // Always OFF; getRepeatMode returns that constant.
                final Playlist.RepeatMode defaultRepeat = getRepeatMode();
                final Playlist.ShuffleMode defaultShuffle =
                        getPlaybackMode();
                Playlist incomingPlaylist = Radio83194_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null)
                {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = defaultShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (autoPlay)
                    {
                        // The service was on this screen's list, so it is given the new instance
                        // even if syncServicePlaylist returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateProgress();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean autoPlay =
                        (audioService != null) &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSameAs(Radio83194.this.playlist));
                final Playlist.RepeatMode defaultRepeat = getRepeatMode();
                final Playlist.ShuffleMode defaultShuffle =
                        getPlaybackMode();
                Playlist incomingPlaylist = Radio83194_PlaylistManager.getCurrentPlaylist();
                if (incomingPlaylist != null)
                {
                    playlist = incomingPlaylist;
                    playlist.repeatMode = defaultRepeat;
                    playlist.shuffleMode = defaultShuffle;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (autoPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshAnim();
            }
            else if ("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.Radio83194.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String errorStatus = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (errorStatus != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, since valueOf throws
                    // on anything else; only ERROR_EXPANDING has an effect here.
                    switch (PlaylistStatus.valueOf(errorStatus))
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnim();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //endregion Receivers for playlist manager

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Maps audio service broadcasts to the controls while the service plays this activity's
     * playlist; broadcasts for other lists return at once, so this screen's controls are left as
     * they were.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        //region BroadcastReceiver implementation

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts about other playlists are ignored
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName =
                        intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws for anything else,
                // including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing: show the now-playing title and the pause button, stop blinking,
                    // and zero the progress until positions arrive.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: reset progress, show play, stop blinking, and blank the title
                    // unless it already shows the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing: updateProgress restarts the one-second progress loop; Paused only
                    // swaps the buttons and starts blinking the time.
                    case Playing:
                        updateProgress();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change refreshes all rows so they can show the new state of the
                // current item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Positions missing from the intent count as 0, which shows as 0:00.
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(
                            TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    // no seek bar: only the time text is updated
                    setTimeText(
                            TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped is blanked unless the title currently shows no-track; e.g. a
                // stale title sent after Stopped does not come back.
                boolean nullOrEmpty = nowPlayingText == null || nowPlayingText.length() == 0;
                if (nullOrEmpty)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(
                                    getString(R.string.no_track)))
                            {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action))
            {
                // Error messages replace the title; an error without a message leaves the title
                // unchanged.
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }

        //endregion BroadcastReceiver implementation
    }

    /**
     * Click handler for the playback control buttons and indicators.
     */
    @Override
    public void onClick(View button)
    {
        if (button != null)
        {
            int id = button.getId();
            switch (id)
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent =
                                new Intent(
                                        audioService.getPlayAction(), null,
                                        Radio83194.this, audioService.getClass());
                        int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX",
                                trackNumber);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83194");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                    {
                        startService(new Intent(
                                audioService.getPauseAction(), null,
                                Radio83194.this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(
                                audioService.getStopAction(), null,
                                Radio83194.this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(
                                audioService.getPreviousAction(), null,
                                Radio83194.this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist())
                    {
                        startService(new Intent(
                                audioService.getNextAction(), null,
                                Radio83194.this, audioService.getClass()));
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                    // single-track repeat.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Always OFF, so loaded and expanded playlists start with repeat off whatever mode they
     * carried.
     */
    private static Playlist.RepeatMode getRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Applies a shuffle mode to the local playlist, to whatever playlist the service holds, and to
     * the PLAYLIST_MODE preference that getPlaybackMode reads first, then shows message when it is
     * non-empty.
     */
    private void setPlaybackMode(Playlist.ShuffleMode shuffleMode,
            String message)
    {
        // this updates the current local playlist immediately
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        // and also updates the audio service playlist immediately
        Playlist audioServicePlaylist = null;
        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences theseSharedPreferences = getPrefs();
        if (theseSharedPreferences != null)
        {
            SharedPreferences.Editor editor = theseSharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Both OK and Cancel use the same listener, which tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener actionListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Refreshes the controls from the service, only while it plays this playlist. The title is
     * taken from the service only when titleView is null (after playTrack or onStop). The time
     * comes from the current position, 0:00 without one, and the one-second loop starts if the
     * service is playing. The buttons follow isPlaying.
     */
    private void updateProgress()
    {
        if ((audioService != null) &&
                isPlayingThisPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(
                        position != -1 ?
                                TimeFormatter.format(
                                        position) : "0:00");
                if (audioService.isPlaying() && timeView != null)
                {
                    timeView.postDelayed(progressRunnable, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh item's action view. If the menu has not been built yet,
     * progressWhenReady remembers the request and onCreateOptionsMenu starts the spinner when the
     * item exists.
     */
    private void startRefreshAnim()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, so a menu built after an expansion ended does not start
     * spinning.
     */
    private void stopRefreshAnim()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Taps on rows play that track; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83194");
        }
    }

    /**
     * Sets the track with the given index as a ringtone of the specified type.
     *
     * @param index The index of the track in the playlist
     * @param type  The ringtone type.
     */
    private void setRingtone(int index, final int type)
    {
        if (isExternalStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index))
                {
                    audioItem = this.playlist.getItem(index);
                }
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast toast = Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        // Devices without telephony can still get notification and alarm sounds;
                        // only the ringtone type is refused.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);
                            intent.putExtra(
                                    "com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER",
                                    this.playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE",
                                    type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Android 6.0 and later need the user to grant system settings write access at runtime; older
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as telephony present; only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns a localized string representing the specified ringtone type name
     *
     * @param type The ringtone type
     * @return the localized name of the ringtone type
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds the row context menu. The group id picks the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected reads back. With the initial flag values only info and share appear.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {

        if (this.playlist != null)
        {
            if (this.playlist.isValidIndex(index))
            {
                AudioItem item =
                        this.playlist.getItem(index);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled)
                {
                    if (hasTelephony())
                    {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled)
                {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    // Returns from the system screen that grants the write settings permission.
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (this.canWriteSettings())
            {
                if (pendingRequestCode != -1 && this.pendingRingtoneType != -1)
                {
                    applyRingtoneWithPermission(this.pendingRequestCode, this.pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                this.pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Permission results for codes 1–3 set the matching sound type for the stored track index.
     * Empty grantResults, as after an interrupted request, count as a denial. The pending values
     * are cleared afterwards in every case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(this.pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Dispatches a context action by group id with the track index in the item id; an item id of
     * -1 or an unknown group goes to the base class. Info, sound and share come from this screen's
     * menu; the other groups stop, pause, reset, play, download, cancel or delete a cached
     * download for that track. played marks the actions that start playback, so one analytics
     * event is logged for them.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean has = id != -1;
        // true if playback of the item was requested
        boolean played = false;
        if (has)
        {
            switch (item.getGroupId())
            {
                // Info: the item is stored first because onPrepareDialog reads it when
                // showDialog(3) shows the progress dialog.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem =
                                playlist.getItem(id);
                        if (audioItem != null)
                        {
                            this.pendingInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sound groups first make sure settings can be written; the storage permission
                // step follows in applyRingtoneWithPermission, or after the settings screen
                // returns.
                case 1:
                    if (this.ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.applyRingtoneWithPermission(1, id);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            this.applyRingtoneWithPermission(2, id);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            applyRingtoneWithPermission(3, id);
                        }
                        else
                        {
                            this.requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled)
                    {
                        Intent intent = null;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem =
                                    this.playlist.getItem(id);
                            if (audioItem != null)
                            {
                                // formatNowPlaying always wraps its text in the listening-to
                                // string, so the app name fallback only applies when that string
                                // itself formats to nothing.
                                String mediaSubject = this.formatNowPlaying(audioItem);
                                if (mediaSubject.length() == 0)
                                {
                                    mediaSubject = getString(
                                            R.string.listening_to, AppLabels.getAppName(this, this.accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, mediaSubject);
                            }
                            else
                            {
                                int errorId = R.string.error_could_not_get_selected_item;
                                Toast toast = Toast.makeText(this,
                                        errorId,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                        else
                        {
                            int errorId = R.string.error_no_playlist;
                            Toast toast = Toast.makeText(this,
                                    errorId,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Delete cached download: called directly on the bound cache service, otherwise
                // sent to it as a DELETE intent.
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService == null)
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev278432.app416902.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                this.audioCacheService.deleteDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Stop and pause act only when the service is playing this playlist and the index
                // is its current track, so a menu on another row does nothing.
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(
                                        this.audioService.getStopAction(), null,
                                        Radio83194.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 16:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(id))
                    {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        Intent intent =
                                new Intent(
                                        this.audioService.getPauseAction(), null,
                                        Radio83194.this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Reset position: the current track also rewinds in the service; any track with a
                // bound cache service has its saved progress set to 0. The rows refresh only when
                // something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean notifyAdapter = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(id))
                        {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.setProgress(playlist.getUri(id), 0);
                            }
                            notifyAdapter = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setProgress(playlist.getUri(id), 0);
                            notifyAdapter = true;
                        }
                        if (notifyAdapter)
                        {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both groups play the track directly.
                case 15:
                case 14:
                    playTrack(id);
                    played = true;
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(id);
                        if (audioItem != null)
                        {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Background download only for downloadable items that are not live streams,
                // without autoplay; direct call when bound, DOWNLOAD intent otherwise.
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Download in background
                            if (this.audioCacheService == null)
                            {
                                Intent intent =
                                        new Intent(
                                                "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            else
                            {
                                this.audioCacheService.requestDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Download, then play when complete. A PLAY intent for AudioService carries the
                // track index, player type, playlist id, manager prefix and title, plus a
                // PendingIntent for loading the saved playlist; it is wrapped in a PendingIntent
                // that the cache service fires once the download is done.
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem =
                                this.playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream())
                        {
                            // Download, then start playback when the download completes
                            int requestCode =
                                    RequestCodes.next();
                            Playlist iterableList = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent =
                                    new Intent(
                                            "com.mivorio.dev278432.app416902.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                            if (iterableList != null)
                            {
                                playIntent.putExtra(
                                        "com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", iterableList.id);
                            }
                            playIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio83194_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio83194_PlaylistManager.createLoadIntent(Radio83194.this,
                                    "Radio83194_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            Radio83194.this, RequestCodes.next(),
                                            loadIntent,
                                            0));
                            PendingIntent audioServiceIntent =
                                    PendingIntent.getService(
                                            Radio83194.this, requestCode,
                                            playIntent, 0);
                            if (audioServiceIntent != null)
                            {
                                if (this.audioCacheService != null)
                                {
                                    this.audioCacheService.download(
                                            audioItem.uri, false, true, audioServiceIntent);
                                }
                                else
                                {
                                    // Start the AudioCacheService
                                    Intent cacheIntent =
                                            new Intent(
                                                    "com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", audioServiceIntent);
                                    startService(cacheIntent);
                                }
                                played = true;
                            }
                            else
                            {
                                int errorId = R.string.error_unable_to_start_audio_service;
                                Toast toast = Toast.makeText(Radio83194.this,
                                        errorId,
                                        Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                default:
                    has = false;
            }

        }
        if (played)
        {
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Radio", "Play", "Radio83194");
        }
        boolean handled = has;
        if (handled)
        {
            return true;
        }
        else
        {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Stores the pending sound request and asks the user to allow settings changes. OK opens the
     * system write settings screen for this app with request code 50, and onActivityResult resumes
     * from there; Cancel or dismissing drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int pendingType)
    {
        pendingRequestCode = requestCode;
        this.pendingRingtoneType = pendingType;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Feature switches read by the row context menu and its handler; ringtone, notification and
     * alarm start off and share starts on.
     */
    private boolean ringtoneEnabled = false;

    private boolean notificationEnabled = false;

    private boolean alarmEnabled = false;

    private boolean shareEnabled = true;

    /**
     * When true, share is an action bar button; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareInActionBar = true;

    // Brings the cache states of the playlist's items in line with the
    // cached files and the current playback state.
    final class CacheStateTask extends AsyncTask
    {
        Radio83194 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean storageAvailable = NetworkState.isAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                // With the audio service known, entries are also matched to playback: the current
                // item is the service's item only when it plays this playlist, otherwise an empty
                // item that matches nothing.
                if (activity.audioService != null)
                {
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A cached flag survives only while the file exists.
                                if (cacheItem.complete)
                                {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are sent for download when downloads are allowed
                                // and the item is downloadable and not a live stream. Entries
                                // still marked PLAYING or STREAMING that are not the current item
                                // of this playlist become STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays
                            // and PAUSED while paused; when the service is neither, continue skips
                            // the update.
                            if (playingThis && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file checks run: a complete entry with
                    // its file present is skipped, and a non-complete entry that is not DOWNLOADED
                    // is skipped too.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isInCache(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.complete)
                                {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName))
                                    {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The primitive result of doInBackground arrives boxed as a Boolean. A cancelled task
            // or a missing list view does not refresh the adapter.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
