/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads handled by a bound AudioCacheService and playlist loading, expansion and saving done
 * by Radio83184_PlaylistManager. The playlist is either built at once from resource arrays or
 * requested from the manager service, whose local broadcasts reach PlaylistManagerReceiver; that
 * receiver replaces the playlist, hands it to the audio service and refreshes the adapter.
 * Playback state flows back from the audio service through AudioServiceReceiver into the play,
 * pause and time controls. Services are bound and receivers registered in onStart and released in
 * onStop, so the service references can be null whenever a handler runs. A track info lookup moves
 * from the context menu to progress dialog 3, whose preparation starts a background task whose
 * result fills the track fields and opens dialog 2.
 */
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
 * Handles clicks on the playback controls and the adapter's row click and context menu hooks.
 * Context menu entries carry the chosen action as the menu group id and the row position as the
 * item id, and onContextItemSelected decodes both.
 */
public class Radio83184 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter2.ItemClickListener, PlaylistAdapter2.ContextMenuListener {

    /**
     * Obtained in onCreate; the audio, ringtone and playlist receivers are all registered with it
     * in onStart and removed in onStop, so they only receive broadcasts sent through the same
     * local manager inside this process.
     */
    private LocalBroadcastManager broadcastManager = null;

    /**
     * Last swatch colour that was not -1, applied as the background of the music controls layout
     * in onToolbarSwatchReady.
     */
    private int toolbarSwatch;

    /**
     * The adapter is attached lazily by refreshAdapter, so getAdapter() may return null until the
     * first playlist is available; most callers check for that before notifying or casting to
     * PlaylistAdapter2.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Mirrors whatever text setTrackTitle last put in the title view. It is saved and restored
     * across recreation and compared with the no_track string when the service stops.
     */
    private String statusText;

    /**
     * Non-null only while the options menu kept its refresh entry; startRefreshAnimation and
     * stopRefreshAnimation expand or collapse its action view.
     */
    private MenuItem refreshItem = null;
    /**
     * Records a refresh animation request made before the menu existed, so onCreateOptionsMenu can
     * start the animation once refreshItem is found.
     */
    private boolean startProgressWhenReady = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; it is set when the playlist has
     * to be expanded by the manager service.
     */
    private boolean refreshNeeded = false;

    /**
     * True when Playlist.isExpandable reports that the resource arrays need expansion; it makes
     * onStop save the playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable = false;

    /**
     * Holds the value returned by AppLabels.getLabelId, with -1 meaning it has not been fetched
     * yet; the share paths pass it back to AppLabels.getLabel for their fallback text.
     */
    int accentColor = -1;

    /**
     * True while dialog 2 is meant to be visible; the OK button and cancel clear it, and it is
     * saved so a recreated activity can tell whether the dialog was open.
     */
    boolean trackInfoShowing;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and queried in onPrepareDialog and
     * onSaveInstanceState; it stays null until that dialog is first created.
     */
    private View trackInfoView;

    /**
     * These fields are the content of dialog 2. The lookup callbacks and showTrackInfo write them,
     * onPrepareDialog copies them into the views, and onSaveInstanceState preserves them so the
     * dialog can be rebuilt after recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, read when state is saved and restored in
     * onPrepareDialog; new lookups reset it to 0 so a fresh dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Saved under GettingTrackInfo; a non-null value after recreation counts as an open track info
     * request in onCreate, which then asks for a fresh playlist load.
     */
    AudioItem pendingItem; // When the track info is still being grabbed.
    /**
     * The lookup task currently running, if any; the progress dialog's cancel listener and
     * onDestroy cancel it, and every completion path sets it back to null.
     */
    TrackInfoTask metadataTask;
    /**
     * isNewBadHtml compares a live-stream uri with this value, and a lookup over the network only
     * starts when they differ. It is volatile and saved in the instance state under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Values 1, 2 and 3 stand for ringtone, notification sound and alarm respectively. Both fields
     * are set before any asynchronous permission step and reset to -1 when that step ends,
     * whatever its outcome.
     */
    private int requestCode = -1; // Set when permission needed for a menu operation
    private int pendingTrack = -1;

    private static boolean firstRun = true;

    private boolean retaining;

    /**
     * These three flags and the share flags below gate both the context menu entries and their
     * handlers; none of the five permission flags is reassigned in this class, so of the optional
     * entries only the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;
    /**
     * Toggled on every blinker tick; its current value decides whether the time label is shown or
     * hidden on that tick.
     */
    private boolean blinkVisible = false;

    private CacheListener trackLoader;

    /**
     * One checker is shared by every instance of the activity and answers isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the share text for one item. With title "Song", no album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)"; an item that isRemote reports also gets its uri
     * appended after a space. An item with no title falls back to its uri alone, and a null item
     * yields an empty name, but every result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are only added when at least one of album, artist or year is
                // present, so a bare title stays as it is.
                if (hasAlbum || hasArtist || hasYear) {
                    String wash = title + " (";

                    if (hasAlbum) {
                        wash += album;
                        if (hasArtist) {
                            wash += ", " + artist;
                        }
                        if (hasYear) {
                            wash += ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            wash += year;
                        }
                    } else {
                        wash += artist;
                        if (hasYear) {
                            wash += ", " + year;
                        }
                    }

                    wash += ")";
                    title = wash;
                }

                // The title is known to be non-empty here, so the length check always adds the
                // separating space before the uri.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                text = title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The listening_to format is applied in every case, including the empty text produced for
        // a null item.
        text = getString(R.string.listening_to, text);

        return text;
    }

    /**
     * Ensures WRITE_EXTERNAL_STORAGE before setting a track as a system sound. The code and track
     * are stored first because a permission request answers later in onRequestPermissionsResult,
     * which reads pendingTrack. When a rationale is due, a dialog asks first; OK requests the
     * permission and Cancel, back or any other button clears the stored values. With the
     * permission already held, the sound is set at once and the stored values are cleared.
     */
    private void setAsSoundWithPermission(int requestCode,
                                          int pendingTrack) {
        this.requestCode = requestCode;
        this.pendingTrack = pendingTrack;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio83184.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio83184.this.requestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio83184.this.requestCode = -1;
                                        Radio83184.this.pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio83184.this.requestCode = -1;
                                Radio83184.this.pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // Returning here leaves requestCode and pendingTrack set, because the permission
            // result callback still needs them.
            return;
        }

        // Maps the stored request code to the RingtoneManager type; any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // Cleared after the immediate path so a later permission result can't reuse an old track
        // position.
        this.requestCode = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the manager service to load the saved playlist file, passing the age threshold in
     * milliseconds as the maximum age. The answer comes back as PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which makes the receiver fall back to reloadPlaylist.
     */
    private void loadPlaylist(long ageThreshold) {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.action.LOAD", null, this, Radio83184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83184_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.MAX_AGE_MILLISECS", ageThreshold);
        startService(intent);
    }

    /**
     * Wires the controls, restores saved state, reads the launch intent and then either asks the
     * manager for the playlist or builds it directly. The restored flags must be read before the
     * playlist branch, because whether a track info dialog was open decides the cache age passed
     * to loadPlaylist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio83184_activity_title);

        // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
        // taking over the stub's id; if inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found once and routed to onClick; missing buttons are allowed by the
        // layout checks and simply get no listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler is expected to be present in the layout: it is used without a null check
        // here and in several handlers. Fixed size lets it skip re-measuring itself when the
        // adapter's content changes.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a recreated activity starts again at -1 and fetches it anew.
        if (accentColor == -1) {
            accentColor = AppLabels.getLabelId(this);
        }

        boolean openTrackInfo = false;

        // Restoring state: openTrackInfo becomes true if dialog 2 was showing or a lookup was
        // still pending, which later forces a cache age of 0 on the playlist load.
        if (savedInstanceState != null) {
            openTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = openTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                openTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed back into the title view at once so the controls
            // show it before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // An auto-play track is only honoured on a fresh launch; after recreation it is forced
            // to -1 so a rotation doesn't restart playback. The extra defaults to -1, meaning
            // none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only a fresh launch that did not come from the notification plays the first track
        // automatically. The flag is consumed by whichever of refreshAdapter and
        // onServiceConnected first has both a playlist and the service.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // A new load is only started when the manager service is neither loading nor expanding;
        // otherwise the running job's broadcast will deliver the playlist.
        if (!Radio83184_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio83184_track_types, R.array.Radio83184_track_files);

            // Expandable playlists show the refresh entry and are loaded from the saved file; a
            // saved file older than the age threshold is not used.
            if (playlistExpandable) {
                refreshNeeded = true;

                long maxCacheAge = 0;

                // Example: 1000 * 60 * 60 * 24 = 86,400,000 ms, the same value onRestart passes as
                // a long literal. The product fits in an int, so it widens to the long without
                // overflow. When a track info dialog is involved the threshold stays 0.
                if (!trackInfoShowing && !openTrackInfo) {
                    // 24 hours, in milliseconds
                    maxCacheAge = 1000 * 60 * 60 * 24;
                }

                loadPlaylist(maxCacheAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays, with
                // shuffle from preferences and repeat off, and shown at once through
                // refreshAdapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio83184/radio_playlist_3";
                expander = expander.addTracks(this, R.array.Radio83184_track_files, R.array.Radio83184_track_titles, R.array.Radio83184_track_descriptions, R.array.Radio83184_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        } else { // The playlist manager is busy
            // The manager is busy: on a fresh start the flags are worked out again, while after
            // recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio83184_track_types, R.array.Radio83184_track_files);
                refreshNeeded = playlistExpandable;
            }

            // During an expansion the spinner is started; if the menu is not built yet,
            // startRefreshAnimation only records the request.
            if (Radio83184_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Routes the hardware volume keys to the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The display rotation is recorded once at creation.
        Display dispMan = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dispMan != null) {
            lastRotation = dispMan.getRotation();
        }
        // -1 means no text colour was supplied, so applyToolbarColor falls back to the toolbar
        // theme's primary colour.
        applyToolbarColor(-1);
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it copies the track fields into the
     * already inflated view; for id 3 it starts the lookup for pendingItem, picking a task by item
     * kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        AudioItem item = null;

        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Track info
                // trackInfoView is set when onCreateDialog builds dialog 2, which happens before
                // this first preparation, so only a dialog not marked as showing is skipped.
                if (trackInfoShowing && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = trackTitle;
                        // A missing or empty title is replaced by the track_has_no_title string
                        // rather than leaving the field blank.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field shows or hides its heading, divider and text together,
                    // so an empty or null value removes the whole section rather than leaving a
                    // bare label.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position of the dialog
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The saved scroll offset is only applied when a description is shown;
                            // the scroll is posted so it runs after the dialog has laid out its
                            // content.
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Chooses the lookup by item kind: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a file descriptor, and anything else uses RemoteInfoTask. Each sets
            // metadataTask so the progress dialog's cancel listener can stop it.
            case 3: // Getting track info
                item = pendingItem;
                if (item != null) {
                    final AudioItem requestedItem = item;
                    if (item.type.isLiveStream()) {
                        // A uri equal to lastBadHtml skips the network request and shows the info
                        // with StreamMetadata.empty(), which showTrackInfo treats as having no
                        // stream data.
                        if (isNewBadHtml(item.uri)) {

                            pendingItem = item;

                            StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoDownloadListener(this, requestedItem));
                            metadataTask = streamTask;

                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    } else {

                        pendingItem = item;

                        // Shared by the asset and remote tasks. It clears the running state and
                        // removes the progress dialog before filling the fields; the title falls
                        // back to the item's own title when the info or its title is null or
                        // empty, and the stream section is emptied so it stays hidden. Dialog 2
                        // then opens scrolled to the top.
                        TrackInfoListener callback = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                final String title = info != null ? info.title : null;
                                final String album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null;
                                final String year = info != null ? info.year : null;
                                metadataTask = null;
                                pendingItem = null;
                                removeDialog(3);

                                trackTitle = (title != null && title.length() > 0) ? title : requestedItem.title;
                                trackAlbum = album;
                                trackArtist = artist;
                                trackYear = year;
                                trackShoutcast = "";
                                trackDescription = requestedItem.description;

                                trackInfoScrollY = 0;
                                trackInfoShowing = true;
                                showDialog(2);
                            }
                        };

                        // Asset names are resolved under the playlist folder when one is set:
                        // folder "music" and uri "a.mp3" open "music/a.mp3"; without a folder the
                        // uri is opened as it stands.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            metadataTask = assetTask;

                            try {
                                String filename = item.uri;
                                String basePath = playlist != null ? playlist.folder : null;
                                if (basePath != null && !"".equals(basePath)) {
                                    filename = basePath + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(requestedItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            metadataTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each id is created once and reused until removeDialog discards it. Dialog 2 keeps its
     * inflated view in trackInfoView, and both of its closing paths clear trackInfoShowing so a
     * recreated activity does not reopen it. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Track info

                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int whichButton) { trackInfoShowing = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { trackInfoShowing = false; } })
                        .create();

                break;

            case 3: // Getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the running task and removes the dialog, so the
                        // next showDialog(3) builds it afresh; with no task running, cancelling
                        // only closes it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes an always-visible action with its icon, or is removed when not allowed. The
     * refresh entry is kept only when refreshNeeded, and an animation requested before the menu
     * existed is started now that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The content ad is loaded again into the same layout after the superclass's delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any running lookup and drops the service reference; the binding itself is released in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * serviceBound is true between a connection and onStop or a disconnect; bindRequested prevents
     * a second bindService call while the first is still pending and is reset in onStop only when
     * the service was bound.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * On connection the service is taken from the binder, the controls are synced, and the two
     * playlists are reconciled before any auto-play, so that playTrack acts on a playlist the
     * service already holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            syncPlaybackUi();

            // A service paused on this playlist makes the time label blink at once, without
            // waiting for a state broadcast.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sPlaylist = audioService.getPlaylist(); // The service playlist
                if (sPlaylist != null && sPlaylist.size() != 0) {
                    // When the service already holds an equivalent non-empty playlist, the
                    // activity adopts the service's instance so both work on the same current
                    // index and state.
                    if (playlist.isSameAs(sPlaylist)) {
                        playlist = sPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                } else { // No service playlist
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // && binds tighter than ||, so playback may start when the service is stopped, or
                // when it is paused on a different playlist. A service paused on this same
                // playlist is left alone, so reopening the screen does not restart a paused track.
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                boolean canStart = audioService.isStopped() || audioService.isPaused() && !sameAsService;
                // An explicit auto-play track takes precedence over the first-track default; both
                // flags are consumed even when playback cannot start, so auto-play is attempted at
                // most once.
                if (autoPlayTrack >= 0) {
                    if (canStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canStart) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * cacheService is usable only while cacheBound is true; the download handlers fall back to
     * starting AudioCacheService with intents when it is null.
     */
    private boolean cacheBound = false;
    private AudioCacheService cacheService = null;

    /**
     * On connection the cache service switches to the shared cache file and then merges in and
     * deletes the older per-screen file. switchFile runs first so the merge happens against the
     * newly selected file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            String cacheFileName = "audio_cache.dat";
            String oldCachePath = "Radio83184_cache.dat";

            cacheService.switchFile(cacheFileName);
            cacheService.mergeAndDelete(oldCachePath);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loader is dropped along with the binding.
            cacheBound = false;
            trackLoader = null;
        }
    };

    /**
     * Items that are not marked handled are passed to the superclass; repeat items count only when
     * a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            // The share text prefers what the service reports as playing, ignoring the no_track
            // placeholder text, and appends the uri of a remote current item. Without an active
            // service the playlist's selected item is described instead, and getCurrentIndex() of
            // -1 means nothing is selected.
            case R.id.share:
                String status = "";
                if (audioService != null && audioService.isActive()) {
                    String sTitle = audioService.getNowPlayingText();
                    if (sTitle != null && sTitle.length() > 0 && !sTitle.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, sTitle);
                    }

                    AudioItem sItem = audioService.getCurrentItem();
                    if (sItem != null && sItem.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }

                        status += sItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item1 = playlist.getCurrentItem();
                    status = describeTrack(item1);
                }

                // With nothing to describe, the text falls back to listening_to with the app
                // label.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);

                handled = true;

                break;

            // This entry always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // Each repeat entry applies its mode without a toast; setRepeatMode also pushes it to
            // the service and stores it under REPEAT_MODE.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(newRepeatMode, null);

                    handled = true;
                }
                break;

            // handled stays false for both shuffle entries, so after the play order is stored the
            // item is also passed to the superclass.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setPlayOrder(newShuffleMode, null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                newShuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setPlayOrder(newShuffleMode, null);

                handled = false;
                break;

            // Stopping goes through startService with the service's stop action rather than a
            // direct call; nothing happens while the service is unbound.
            case R.id.stop:

                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // The scroll position is saved before reloadPlaylist replaces the list, and the
            // refresh is then logged as an analytics event.
            case R.id.refresh:
                saveListPosition();

                reloadPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Refresh", "Radio83184");

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Returns "radio_event": "Radio".toLowerCase() is "radio", followed by "_event".
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() { @Override
    public void run() {
        // blinkVisible starts false, so the first tick hides the time and the next shows it; stop
        // callers set the label visible again because the toggle can leave it hidden.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }});

    /**
     * Starts a full expansion from the resource arrays. A skeleton playlist carrying the path,
     * modes and id is handed to the manager through setCurrentPlaylist before the service starts,
     * and the saved file is rewritten afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR, both of which stop the spinner started here.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio83184_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio83184/radio_playlist_3";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio83184_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILES_RES_ID", R.array.Radio83184_track_files);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio83184_track_titles);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio83184_track_descriptions);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio83184_track_types);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83184_playlist.json");
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The decision is made by the checker shared across instances, for the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * While playing, shows the service position once a second and reschedules itself on the seek
     * bar or the time label; it stops rescheduling as soon as the service is no longer playing. A
     * position of -1 shows "0:00", and setProgress(-1) is clamped to the bar's minimum by
     * ProgressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar sb = seekBar;
                if (sb != null) {
                    int timeMS = audioService.getPosition();
                    if (timeMS != -1) {
                        sb.setProgress(timeMS);
                        setTimeText(TimeFormatter.format(timeMS));
                    } else {
                        sb.setProgress(timeMS);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        sb.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int timeMS = audioService.getPosition();
                    if (timeMS != -1) {
                        setTimeText(TimeFormatter.format(timeMS));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };


    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour is applied in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A textColor of -1 takes the primary colour from the toolbar theme; a theme id of 0 leaves
     * primaryColor as it was. The play, pause and stop icons are tinted with SRC_IN, which keeps
     * each icon's shape but replaces its colour, and the title and time labels get the same
     * colour.
     */
    private void applyToolbarColor(int textColor) {

        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeLabel = (TextView) findViewById(R.id.time_current);
        if (timeLabel != null) {
            timeLabel.setTextColor(primaryColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; } // Done in onToolbarSwatchReady()

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio83184_activity_title); }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    /**
     * The parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Every broadcast is ignored unless the service's playlist matches this activity's, so
     * playback started from another screen doesn't change these controls. TRACK_CHANGED is
     * registered but matches no branch and changes nothing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.STATE");
                intent.getIntExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 0);

                // valueOf requires the STATE extra to name a PlaybackState constant; an unknown
                // name throws IllegalArgumentException and a missing one throws
                // NullPointerException.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                switch (newState) {
                    // Preparing shows the service's title and the pause button, stops any blinking
                    // with the time visible, and resets the progress to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        SeekBar sb = seekBar;
                        if (sb != null) {
                            sb.setProgress(0);
                        }
                        setTimeText("0:00");

                        break;

                    // Stopped resets progress and buttons, and clears the title unless it already
                    // shows the no_track text.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        SeekBar sbr = seekBar;
                        if (sbr != null) {
                            sbr.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;

                    // Playing re-syncs the controls, which also restarts the once-a-second
                    // progress updates.
                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused shows the play button and makes the time label blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // The whole list is redrawn after any state change so each row's indicator follows
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, so a broadcast without it shows "0:00".
                SeekBar sb = seekBar;
                if (sb != null) {
                    int timeMS = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    sb.setProgress(timeMS);
                    setTimeText(TimeFormatter.format(timeMS));
                } else {
                    int timeMS = intent.getIntExtra("com.mivorio.dev278432.app416902.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(timeMS));
                }
            } else if ("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty or missing text becomes no_track. While the service is stopped a non-empty
                // text is blanked unless the title currently shows no_track; e.g. with the title
                // "Song" and a stopped service, a broadcast of "Song" clears the title.
                String title = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.mivorio.dev278432.app416902.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without a message changes
                // nothing.
                final String message = intent.getStringExtra("com.mivorio.dev278432.app416902.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist with repeat off and the stored play
     * order, reconcile it with the service and refresh the list; LOADED also saves and re-syncs
     * the controls, while EXPANDED stops the spinner. NOT_LOADED falls back to a full expansion.
     * PLAYLIST_SAVED is registered but matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Must be computed before playlist is replaced: it is true when the service has no
                // playlist or still holds the one this activity showed before the load.
                boolean updatedRemotely = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlayOrder = getPlayOrder();

                Playlist retrievedPlaylist = Radio83184_PlaylistManager.getCurrentPlaylist();

                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    // updatedRemotely implies audioService is non-null, so the service is given
                    // the adopted playlist directly.
                    if (updatedRemotely) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // A service paused on the adopted playlist makes the time label blink at once.
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
            } else if ("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updatedRemotely = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode newPlayOrder = getPlayOrder();

                Playlist retrievedPlaylist = Radio83184_PlaylistManager.getCurrentPlaylist();

                if (retrievedPlaylist != null) {
                    playlist = retrievedPlaylist;
                    playlist.repeatMode = newRepeatMode;
                    playlist.shuffleMode = newPlayOrder;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (updatedRemotely) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the current track of the service's playlist when handing it the new playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over. Otherwise, when the
        // service's playlist differs from the current one but is the same list as the new one, the
        // service's current track is carried into the new playlist before the handover. A service
        // playlist that is neither equal to the current one nor the same as the new one is kept,
        // and the method returns without handing anything over.
        if (audioService != null && newPlaylist != null) {
            Playlist sPlaylist = audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.ensureInitialized();
                if (!sPlaylist.isEqualTo(playlist)) {
                    if (!sPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = sPlaylist.getCurrentIndex();
                    // The service playlist's index is kept if it still points at the service's
                    // current item; otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. Example: index 4 whose item differs from the
                    // service's current one leads to a search, and no match leaves -1.
                    if (trackIndex == -1 || !AudioItem.areSame(sPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the new playlist's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so its rows show the right
                // indicator.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Maps a RingtoneManager type to its label for the toast messages; setAsSound only passes the
     * three supported types, and any other value throws.
     */
    private String typeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(labelId);
    }

    /**
     * The item id carries the row position and the group selects the action; an id of -1 or an
     * unknown group goes to the superclass. Known groups return true even when their allowed flag
     * stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem trackItem;

        Intent intent;

        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int track = id;
        int group = item.getGroupId();

        // Track details store the item and show the progress dialog, whose preparation starts the
        // lookup.
        if (group == 6) { // Track Details
            if (playlist != null) {
                trackItem = playlist.getItem(track);
                if (trackItem != null) {
                    pendingItem = trackItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (group) {
            // Setting a sound first needs the write-settings grant (always present before API 23)
            // and then the storage permission; without the grant the user is sent to the settings
            // screen and the flow resumes in onActivityResult.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, track);
                    } else {
                        requestWriteSettings(1, track);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, track);
                    } else {
                        requestWriteSettings(2, track);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, track);
                    } else {
                        requestWriteSettings(3, track);
                    }
                }
                break;

            // Per-row sharing uses the same describeTrack text as the options menu, falling back
            // to the app label.
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        trackItem = playlist.getItem(track);
                        if (trackItem != null) {
                            String status = describeTrack(trackItem);

                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppLabels.getLabel(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download-then-play builds a PLAY intent for AudioService carrying the track index,
            // player type 3, the playlist id, the manager prefix, the title and a PendingIntent
            // that reloads the saved playlist. Each PendingIntent gets a fresh request code,
            // because PendingIntents whose intents differ only in extras would otherwise match and
            // reuse one another.
            case 11: // Download, then play
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist oldPlaylist = playlist;
                        String itemTitle = trackItem.title;
                        Intent us = new Intent("com.mivorio.dev278432.app416902.audio.action.PLAY", null, this, AudioService.class);
                        us.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
                        us.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        if (oldPlaylist != null) {
                            us.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        us.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_MANAGER_PREFIX", Radio83184_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            us.putExtra("com.mivorio.dev278432.app416902.extra.TITLE", itemTitle);
                        }
                        Intent intent1 = Radio83184_PlaylistManager.createLoadIntent(this, "Radio83184_playlist.json");
                        us.putExtra("com.mivorio.dev278432.app416902.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent1, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, us, 0);
                        // Without a PendingIntent the download is not started and an error toast
                        // is shown.
                        if (playPendingIntent != null) {
                            // A bound cache service receives the download directly; otherwise
                            // AudioCacheService is started with the same uri and the play intent
                            // as extras.
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, playPendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Radio", "Play", "Radio83184");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Live streams and items that isDownloadable rejects are skipped; otherwise the
            // download is queued without auto-play.
            case 12: // Download in background
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(trackItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: // Cancel background download
                if (playlist != null && cacheService != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(track);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Radio", "Play", "Radio83184");
                break;

            // Pause and stop act only on the row that is the current track of this playlist inside
            // the service, and they go through startService with the service's own actions.
            case 16: // Pause
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // Stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the track the service is on, the playback position and the cached progress are
            // reset; for any other track only the cached progress is reset, and only if the cache
            // is bound. The list is redrawn only when something changed.
            case 18: // Start over
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the downloaded copy, through the bound cache service when available and by
            // starting AudioCacheService with the DELETE action otherwise.
            case 19: // Delete
                if (playlist != null) {
                    trackItem = playlist.getItem(track);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev278432.app416902.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteDownload(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by requestWriteSettings.
     * If the grant is now present the stored sound request continues into the storage check; if
     * not, it is dropped. handled stays false, so the superclass always sees the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        boolean handled = false;

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.requestCode != -1 && this.pendingTrack != -1) {
                    setAsSoundWithPermission(this.requestCode, this.pendingTrack);
                }
            } else {
                this.requestCode = -1;
                this.pendingTrack = -1;
            }
        }

        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Codes 1, 2 and 3 are those used by setAsSoundWithPermission. An empty grantResults array, as
     * delivered when the request is interrupted, counts as a refusal. The stored request is
     * cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.requestCode = -1;
        this.pendingTrack = -1;
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists only: when the manager reports EXPANDED the list is expanded again;
     * when it reports SAVED the file is loaded if it is at most 24 hours (86,400,000 ms) old.
     * Other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio83184_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;

        Object supers = super.onRetainCustomNonConfigurationInstance();

        return supers;
    }

    /**
     * The scroll offset is read from the live view only while dialog 2 is showing; otherwise no
     * offset is saved and onCreate restores 0 by default. Keys match those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Set in onCreate and consumed by onServiceConnected or refreshAdapter.
     */
    private boolean autoPlayPending;

    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Binds the playback service with a START intent carrying player type 3, binds the cache
     * service, and registers each receiver once, since the null checks skip receivers that are
     * already registered. The final sync uses whatever audioService is held, which onStop does not
     * clear.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev278432.app416902.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev278432.app416902.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases the bindings and receivers taken in onStart. The cached title view and seek bar are
     * dropped so they are looked up again, and syncPlaybackUi refreshes the title from the service
     * on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio83184_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;

            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * statusText is recorded even when the view can't be found, so the text is still saved with
     * the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time label is looked up on first use and kept until onStop clears the other cached
     * views.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Views are looked up lazily and cached; receivers are null whenever they are not registered
     * with broadcastManager.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other click plays
     * that row and logs the play.
     */
    @Override
    public final void onItemClick(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Radio", "Play", "Radio83184");
    }

    /**
     * The track info entry is added only for a non-null track, and the ringtone entry also
     * requires telephony. Every entry uses the row position as its item id and the action as its
     * group.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (isPhoneCapable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A missing telephony service counts as capable; only a reported phone type of NONE returns
     * false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The current index is set first so the playlist handed to the service already points at the
     * chosen track. Nothing starts without an adapter item and a service. trackTitleView is
     * cleared so syncPlaybackUi takes the title from the service, and an unbound service is bound
     * again with the same PLAY intent.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }

        PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
        AudioItem item = (adapter == null) ? null : adapter.getItem(track);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", track);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    /**
     * The pause button is shown only when playback is on and the service holds this playlist;
     * exactly one of the two buttons is visible.
     */
    private void updatePlayPauseButtons(boolean newState) {
        boolean showPause = newState && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The list position is saved on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retaining = false;
    }

    /**
     * The playlist is handed to the manager statically before the service starts, and it is saved
     * to the same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev278432.app416902.Radio83184.PlaylistManager.action.SAVE", null, this, Radio83184_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev278432.app416902.PlaylistManager.extra.FILENAME", "Radio83184_playlist.json");

        Radio83184_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * One Toast is reused by showToast, so quick successive messages replace the text instead of
     * queuing.
     */
    private Toast toast = null;

    // Brings the cache states of the playlist items in line with the files and the playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before the task runs; both background and completion steps read the
         * playlist, services and recycler through it.
         */
        Radio83184 owner;

        @Override
        protected final void onPostExecute(Object result) {
            // The Boolean from doInBackground is unboxed here; a cancelled task skips the redraw.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paths) {
            boolean changed = false;

            // Needs both the playlist and a bound cache service; otherwise nothing is checked and
            // the result is false.
            if (owner.playlist != null && owner.cacheService != null) {

                boolean inCache;
                boolean isDownloaded;
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {

                    // soundItem is the service's current item only when the service holds this
                    // playlist, and AudioItem.empty() otherwise; every use of isCurrent below is
                    // also guarded by inSound.
                    boolean inSound = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    AudioItem soundItem = (inSound ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            boolean isCurrent = (item.isSameAs(soundItem));

                            inCache = owner.cacheService.isInCache(path);
                            if (inCache) {

                                CacheItem cacheItem = owner.cacheService.getCacheItem(path);

                                // A complete entry whose file is gone or that has no file name is
                                // marked incomplete.
                                if (cacheItem.complete) {
                                    // A complete entry counts as downloaded only when it has a
                                    // non-empty file name and that file exists at its cached path;
                                    // otherwise it is marked incomplete.
                                    isDownloaded = (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (!isDownloaded) {
                                        owner.cacheService.setComplete(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isDownloaded = (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (isDownloaded) {
                                        owner.cacheService.setComplete(path, true);
                                    } else {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state comes from the cacheItem read before the updates
                                // above, so it can differ from the status just written.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued entries are only requested when NetworkState allows
                                // downloads, and never for live streams.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.cacheService.requestDownload(item.uri);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!inSound || !isCurrent) {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused; other service states leave its status
                            // as it was.
                            if (inSound && isCurrent) {

                                if (owner.audioService.isPlaying()) {
                                    CacheItem.CacheState state = owner.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    owner.cacheService.setStatus(path, state);
                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a service only the file checks run; play states are left alone, and
                    // a complete entry whose file exists is skipped.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;

                            inCache = owner.cacheService.isInCache(path);
                            if (inCache) {

                                CacheItem cacheItem = owner.cacheService.getCacheItem(path);

                                if (cacheItem.complete) {
                                    isDownloaded = (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (isDownloaded) {
                                        continue;
                                    }
                                    owner.cacheService.setComplete(path, false);
                                    changed = true;

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isDownloaded = (owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachedPath(cacheItem.fileName)).exists());
                                    if (isDownloaded) {
                                        owner.cacheService.setComplete(path, true);
                                    } else {
                                        owner.cacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }

            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }

            return changed;
        }

    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask = null;

    /**
     * Acts only when the service holds this playlist. An active service sets the title when the
     * title view is not cached yet, shows the position and starts the once-a-second updater while
     * playing; an inactive one shows "0:00". The buttons follow the service's playing state either
     * way.
     */
    private void syncPlaybackUi() {

        if (audioService != null && isCurrentPlaylistPlaying()) {

            if (audioService.isActive()) {
                if (trackTitleView == null) {
                    String currentTitle = audioService.getNowPlayingText();
                    setTrackTitle(currentTitle);
                }

                int timeMS = audioService.getPosition();
                if (timeMS != -1) {
                    setTimeText(TimeFormatter.format(timeMS));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);
        }
    }

    @Override
    public void onClick(View view) {
        if(view!= null) {
            switch(view.getId()) {
                case R.id.play:
                    if (audioService != null) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev278432.app416902.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Radio", "Play", "Radio83184");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // isCurrentPlaylistPlaying implies audioService is non-null; when it holds
                    // this playlist the service moves to the previous track, otherwise only the
                    // local selection moves and the list is redrawn.
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isCurrentPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:

                    // Toggles between the two shuffle modes based on the stored play order and
                    // confirms with a toast.
                    if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlayOrder(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:

                    // A missing playlist or repeat mode counts as OFF, so the cycle runs OFF to
                    // ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
                    Playlist.RepeatMode newRepeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (newRepeatMode) {
                        case OFF:
                            newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(newRepeatMode,
                                    getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(newRepeatMode,
                                    getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            newRepeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(newRepeatMode,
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
     * True whenever the service holds a playlist that isSameAs this activity's, whether or not
     * anything is actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean result = (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        return result;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Below API 23 system settings need no runtime grant, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the pending request, then asks the user; OK opens the system write-settings screen
     * for this package with request code 50, and any other answer or a cancel clears the stored
     * request.
     */
    private void requestWriteSettings(int requestCode,
                                      int pendingTrack) {
        this.requestCode = requestCode;
        this.pendingTrack = pendingTrack;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev278432.app416902"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio83184.this.requestCode = -1;
                                Radio83184.this.pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio83184.this.requestCode = -1;
                        Radio83184.this.pendingTrack = -1;
                    }
                });
    }

    /**
     * Null or empty text is ignored; otherwise the shared toast shows the new text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Returns false for null or for the value already held in lastBadHtml, and true otherwise;
     * e.g. with lastBadHtml null, any non-null uri returns true.
     */
    private boolean isNewBadHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Ends the lookup at once, then fills the track fields and opens dialog 2 on the handler's
     * thread. Metadata counts only when it is non-null and not the same object as
     * StreamMetadata.empty(). The song title, if any, goes two line separators below the item
     * title, and the stream section lists status (online when status is not 0), listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are cleared so their sections stay
     * hidden.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        final Radio83184 activity = this;

        metadataTask = null;
        pendingItem = null;

        if (handler != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String shoutcast;

                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        activity.trackTitle = metadata.getSongTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                                : item.title;

                        shoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        activity.trackTitle = item.title;
                        shoutcast = "";
                    }

                    activity.trackShoutcast = shoutcast;
                    activity.trackArtist = "";
                    activity.trackAlbum = "";
                    activity.trackYear = "";
                    activity.trackDescription = item.description;

                    activity.trackInfoScrollY = 0;

                    activity.trackInfoShowing = true;
                    activity.showDialog(2);

                    activity.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, as at the start of showTrackInfo.
     */
    void stopTrackInfoLoading() {
        // Unlike showTrackInfo, this leaves both dialogs as they are.
        metadataTask = null;
        pendingItem = null;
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
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid and that the track is not a live stream; a ringtone also needs telephony. Each
     * failed check shows its own toast; otherwise SetRingtoneService is started with the item, the
     * playlist folder and the sound type.
     */
    private void setAsSound(final int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {

                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev278432.app416902.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            // Ringtones can't be set on devices without telephony
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by which; back or an outside
     * touch reaches the cancel listener instead.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener clickListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();

    }

    /**
     * A private preferences file, shared by name, that stores PLAYLIST_MODE and REPEAT_MODE; the
     * list position uses the activity's own preferences instead.
     */
    private SharedPreferences getAudioPreferences() {
        SharedPreferences result = null;
        result = getSharedPreferences("com.mivorio.dev278432.app416902.AudioActivity", MODE_PRIVATE);

        return result;
    }

    /**
     * A stored play order wins, and valueOf throws if the stored name is not a ShuffleMode
     * constant. Without one the order comes from the playlist, then from the service, and finally
     * defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playOrder = null;

        SharedPreferences preferences = getAudioPreferences();
        String savedOrder = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) {
            playOrder = Playlist.ShuffleMode.valueOf(savedOrder);
        }

        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playOrder = audioService.getShuffleMode();
                } else {
                    playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playOrder;
    }

    /**
     * Created with the activity, so posted tasks such as those in showTrackInfo run on the thread
     * that constructed it.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    /**
     * -1 means no track was requested for auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * Replaced in applyToolbarColor; when textColor is -1 and the toolbar theme attribute resolves
     * to 0, primaryColor keeps this initial value.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it may outlive the binding.
     */
    private AudioService audioService;

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. Auto-play follows the same rule as onServiceConnected; without a
     * service both flags are left for onServiceConnected to consume.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter2(this, this, this, playlist, R.layout.audio_list_row_radio83184));
        } else {
            PlaylistAdapter2 adapter = (PlaylistAdapter2) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Scrolls to the index saved under listIndex in the activity's preferences, defaulting to the
     * top.
     */
    private void restoreListPosition() {
        SharedPreferences audioPrefs = this.getPreferences(MODE_PRIVATE);

        if (audioPrefs != null) {
            int listIndex = audioPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION, as when no row fits completely, saved
     * as 0. The playback state name and current index are stored as well, and commit writes
     * synchronously.
     */
    private void saveListPosition() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences audioPrefs = this.getPreferences(MODE_PRIVATE);
            if (audioPrefs != null) {
                SharedPreferences.Editor audioPrefsEditor = audioPrefs.edit();

                if (audioPrefsEditor != null) {
                    audioPrefsEditor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        audioPrefsEditor.putString("playerState", playlist.playbackState.name());
                        audioPrefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    audioPrefsEditor.commit();
                }
            }
        }

    }

    /**
     * After a handover this instance is shared with the service, so changes to its index or modes
     * affect playback.
     */
    private Playlist playlist;


    /**
     * Applies the mode to the service and the playlist, stores it under REPEAT_MODE, and shows the
     * message only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * Updates both this playlist and the service's, which may be the same object, then stores the
     * order under PLAYLIST_MODE, which getPlayOrder reads first.
     */
    private void setPlayOrder(Playlist.ShuffleMode playOrder, String feedbackMessage) {

        if (playlist != null) {
            playlist.shuffleMode = playOrder;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = playOrder;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (feedbackMessage != null && feedbackMessage.length() > 0) {
            showToast(feedbackMessage);
        }
    }

    /**
     * Collapses the refresh action view and drops any pending start, so a menu built afterwards
     * does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh action view when the menu is ready; otherwise the request is recorded
     * and onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
}
