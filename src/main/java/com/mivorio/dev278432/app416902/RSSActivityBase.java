/*
 * Lists the items of one news feed channel and keeps them current by starting RssService in the
 * background. loadFeed inserts the channel row for the subclass's feed URL and checks its
 * last_update stamp. If the feed is due, it registers RSSResponseReceiver and starts the service,
 * and that receiver stamps the channel when the matching feed is processed. A CursorLoader keyed
 * on the channel id fills the list. Clicks either open the subclass's content activity at that
 * position or open the link in a browser. Subclasses supply the URL, click action, theme and the
 * refresh indicator through startRefreshing and stopRefreshing.
 */
package com.mivorio.dev278432.app416902;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    FeedListCallbacks.ItemClickListener, FeedListCallbacks.ItemShareListener {

    /**
     * Chosen per subclass through getClickAction(). The first two open getContentActivityClass()
     * and differ only in the OPEN_LINK_IN_APP extra; the third hands the item's link to
     * IntentHelper.openUrl.
     */
    public enum ClickAction {
        SHOW_RSS_CONTENT,
        OPEN_LINK_IN_APP,
        OPEN_LINK_IN_BROWSER
    }

    /**
     * Index passed to AppLabels.getLabel for the title sent to the content activity; -1 means
     * unset, and onCreate then fills it from AppLabels.getDefaultTitleIndex.
     */
    int titleIndex = -1;

    /**
     * Set by loadFeed from the channel row's URI and stays -1 until a channel row is found; the
     * list query, the service and the content activity all receive this id.
     */
    private long channelId = -1;
    /**
     * Set when loadFeed starts a fetch and cleared when the response arrives or the activity
     * pauses; loadFeed returns without doing anything while it is set, so one activity runs one
     * fetch at a time.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private MenuItem refreshItem;
    /**
     * Records a request to show the refresh item as busy that was made before the options menu
     * existed, so onCreateOptionsMenu can apply it later.
     */
    private boolean refreshPending;

    /**
     * Registers only when no start receiver is held, so the calls from onCreate and onResume
     * register it once; onPause unregisters it and clears the field.
     */
    private void registerStartReceiver() {
        if ( startReceiver == null) {
            IntentFilter startFilter = new IntentFilter( "com.mivorio.dev278432.app416902.intent.action.FEED_STARTING");
            startFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver( startReceiver, startFilter);
        }
    }

    protected abstract ClickAction getClickAction();

    @Override
    public final void onItemClick( Cursor cursor, int position) {
        // Negative positions are ignored, so no activity is started for them.
        if ( position >= 0) {
            // The link is used only by the browser case; the in-app cases pass the position and
            // channel instead.
            String link = cursor.getString( cursor.getColumnIndexOrThrow( "link"));
            Intent intent = null;
            switch( getClickAction()) {
                case SHOW_RSS_CONTENT:
                    intent = new Intent( this, getContentActivityClass());
                    // FLAG_ACTIVITY_CLEAR_TOP reuses an instance of the content activity already
                    // in the task and closes the activities above it.
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra( "OPEN_LINK_IN_APP", false);
                    break;
                case OPEN_LINK_IN_APP:
                    intent = new Intent( this, getContentActivityClass());
                    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra( "OPEN_LINK_IN_APP", true);
                    break;
                case OPEN_LINK_IN_BROWSER:
                    try {
                        IntentHelper.openUrl( this, link);
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText( this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            // The intent stays null in the browser case, so only the two in-app actions get these
            // extras, which RSSContentActivity.onCreate reads back under the same keys.
            if (intent != null) {
                intent.putExtra( "POSITION", position);
                intent.putExtra( "CHANNELID", channelId);
                intent.putExtra( "FEED_LIST_ACTIVITY_TITLE", AppLabels.getLabel( this, titleIndex));
                intent.putExtra( "SUPPRESS_ADMOB", false);
                intent.putExtra( "SUPPRESS_ADS", false);
                // UP_INTENT lets the content activity return to this list from its home button.
                intent.putExtra( "UP_INTENT", getSelfIntent());
                intent.putExtra( "ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra( "ThemeResourceId", themeResourceId());
                try {
                    IntentLauncher.launch( this, intent);
                } catch (ActivityNotFoundException anf) {
                    ;
                }
            }
        }
    }

    // Fetches the feed when forced or when the last update is more than 5 minutes old
    public final void loadFeed( boolean forceUpdate) {
        // Nothing happens while a response receiver is registered, or when the feed URL is null or
        // empty.
        if ((responseReceiver == null) && (feedUrl != null) && !feedUrl.equals( "")) {
            ContentResolver cr = getContentResolver();
            //Get the channel for the FeedUrl
            ContentValues initialValues = new ContentValues();
            initialValues.put( "title", feedUrl);
            initialValues.put( "link", feedUrl);
            // The provider's insert returns the channel URI, and its id becomes channelId once the
            // query below returns a row.
            Uri channelUri = cr.insert( FeedContract.ChannelUris.CONTENT_URI, initialValues);

            boolean needsUpdate = false;
            String now = FeedDates.nowString();
            Cursor cursor = cr.query( channelUri, null, null, null, null);
            if ( cursor != null) {
                if (cursor.moveToFirst()) {
                    channelId = ContentUris.parseId( channelUri);
                    // For an unforced load, the feed is fetched when last_update is empty or
                    // unparsable, or when it is more than five minutes old.
                    if (!forceUpdate) {
                        String lastUpdate = cursor.getString( cursor.getColumnIndexOrThrow( "last_update"));
                        if ((lastUpdate != null) && !lastUpdate.equals( "")) {
                            Date lastDate = FeedDates.parse( lastUpdate);
                            if (lastDate != null) {
                                Calendar lastValidDate = Calendar.getInstance();
                                lastValidDate.setTime( lastDate);
                                // Example: a last update at 10:00 gives a valid-until time of
                                // 10:05. At 10:07 that time is before now, so the feed is fetched;
                                // at 10:03 it is not. If now cannot be parsed, the feed is fetched
                                // as well.
                                lastValidDate.add( Calendar.MINUTE, 5);
                                Date d = lastValidDate.getTime();
                                Date nowDate = FeedDates.parse( now);
                                if (d == null || nowDate == null || d.compareTo( nowDate) < 0) {
                                    needsUpdate = true;
                                }
                            } else {
                                needsUpdate = true;
                            }
                        } else {
                            needsUpdate = true;
                        }
                    } else {
                        needsUpdate = true;
                    }
                }
                cursor.close();
            }

            if (needsUpdate) {
                // startRefreshing is called here only for unforced loads.
                if (!forceUpdate) {
                    startRefreshing();
                }
                //Register for the response
                IntentFilter responseFilter = new IntentFilter( "com.mivorio.dev278432.app416902.intent.action.FEED_PROCESSED");
                responseFilter.addCategory(Intent.CATEGORY_DEFAULT);
                responseReceiver = new RSSResponseReceiver();
                registerReceiver( responseReceiver, responseFilter);

                // last_update is cleared before the service starts, so a fetch that never reports
                // back, such as one stopped by onPause, leaves the stamp empty and the next
                // unforced loadFeed fetches again. RSSResponseReceiver writes the new stamp on
                // success.
                ContentValues updateValues = new ContentValues();
                updateValues.put( "last_update", "");
                cr.update( FeedContract.ChannelUris.CONTENT_URI, updateValues, "_id=?", new String[]{channelId + ""});

                //Call the service to load the remote feed
                Intent intentService = new Intent( this, RssService.class);
                intentService.putExtra( "URL", feedUrl);
                intentService.putExtra( "CHANNEL_ID", channelId);
                intentService.putExtra( "MEDIA_SUPPORT", supportsMedia());
                intentService.putExtra( "REMOVE_ITEMS_NOT_IN_FEED", false);
                startService( intentService);
            } else {
                unregisterResponseReceiver();
            }
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemShare( Cursor cursor, int position) {
        if ( position >= 0) {
            Intent intent = new Intent( Intent.ACTION_SEND);
            intent.setType( "text/plain");
            String link = cursor.getString( cursor.getColumnIndexOrThrow( "link"));
            // A non-empty link is sent followed by ": ", and an empty one is sent as is; the
            // chooser is titled with share_using.
            intent.putExtra( Intent.EXTRA_TEXT, link.equals( "") ? link : (link + ": "));
            startActivity( Intent.createChooser( intent, getString( R.string.share_using)));
        }
    }

    /**
     * Sent to RssService as MEDIA_SUPPORT; subclasses override it to return true.
     */
    protected boolean supportsMedia() {
        return false;
    }

    protected abstract boolean isRefreshEnabled();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getActivityTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getFeedType();
    }

    protected abstract String getFeedType();

    protected abstract String getActivityTitle();

    protected abstract void stopRefreshing();

    protected abstract void startRefreshing();

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    protected abstract Class <?> getContentActivityClass();

    protected abstract Intent getSelfIntent();

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected abstract int themeResourceId();


    /**
     * Does nothing when no receiver is registered; clearing the field lets the next loadFeed start
     * a fetch.
     */
    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null ) {
            unregisterReceiver( responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Until onCreateOptionsMenu sets refreshItem, the request is kept in refreshPending and
     * replayed there.
     */
    protected final void disableRefreshItem() {
        if ( refreshItem != null) {
            MenuItemCompat.expandActionView( refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item's action view, calls the subclass's stopRefreshing and drops any
     * pending request, which undoes both paths of disableRefreshItem.
     */
    protected final void enableRefreshItem() {
        if ( refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        stopRefreshing();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // feedUrl must be set before loadFeed, which reads it, and loadFeed must run before
        // initLoader because onCreateLoader filters by the channelId that loadFeed sets.
        feedUrl = getFeedUrl();

        if ( titleIndex == -1) {
            titleIndex = AppLabels.getDefaultTitleIndex( this);
        }

        registerStartReceiver();

        loadFeed( false);

        if ((feedUrl != null) && !feedUrl.equals( "")) {
            // Loader id 1 is the only id onLoadFinished passes to swapCursor.
            getSupportLoaderManager().initLoader(1, null, this);
        }

        LinearLayout parentLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdManager.loadContentAd( this, parentLayout);
    }

    @Override
    public Loader<Cursor> onCreateLoader( int i, Bundle bundle) {

        // Return a new loader that queries the desired feed items.
        String[] projection = { "_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};

        String[] selectionArgs = { Long.toString(channelId)};
        return new CursorLoader( this,
                FeedContract.EntryUris.CONTENT_URI,
                projection,
                "channel_id = ?",
                selectionArgs, null
        );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // refreshItem is captured here, so a busy state requested before the menu existed is
        // applied now.
        refreshItem = menu.findItem( R.id.refresh);
        if ( refreshPending ) {
            disableRefreshItem();
        }

        return super.onCreateOptionsMenu( menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout parentLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
        AdManager.loadContentAd( this, parentLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor) {
        if ( loader.getId() == 1) {
            swapCursor( cursor);
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader) {
        swapCursor( null);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced load skips the five-minute window, but it still does nothing while
                // another fetch's receiver is registered.
                loadFeed( true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregisters both receivers, returns the refresh item to idle and stops RssService.
        // Because last_update was cleared when the fetch began, loadFeed(false) in onResume starts
        // the fetch again.
        if (startReceiver != null) {
            unregisterReceiver( startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        enableRefreshItem();

        stopService( new Intent( this, RssService.class));
    }

    @Override
    public void onResume() {
        super.onResume();

        registerStartReceiver();

        loadFeed( false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Registered by loadFeed for the FEED_PROCESSED action. For this activity's feed URL, a
     * STARTING flag marks the refresh item busy. Otherwise it restores the refresh item,
     * unregisters itself so a later fetch can start, and stamps the channel's last_update with the
     * current time, which opens the next five-minute window.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {

            String action = intent.getAction();
            String url = intent.getStringExtra( "URL");
            boolean starting = intent.getBooleanExtra( "STARTING", false);
            if (action.equals( "com.mivorio.dev278432.app416902.intent.action.FEED_STARTING")) {
                disableRefreshItem();
            } else {
                if (url != null && url.equals( feedUrl)) {
                    if ( !starting) {
                        enableRefreshItem();

                        unregisterResponseReceiver();

                        String now = FeedDates.nowString();
                        ContentResolver cr = getContentResolver();

                        ContentValues updateValues = new ContentValues();
                        updateValues.put( "last_update", now);
                        cr.update( FeedContract.ChannelUris.CONTENT_URI, updateValues, "_id=?", new String[]{channelId + ""});
                    } else {
                        disableRefreshItem();
                    }
                }
            }
        }
    }

    /**
     * Registered for FEED_STARTING; it marks the refresh item busy only when the broadcast's URL
     * is this activity's feed.
     */
    public class RSSStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive( Context context, Intent intent) {
            String url = intent.getStringExtra( "URL");
            if (url != null && url.equals( feedUrl)) {
                disableRefreshItem();
            }
        }
    }

    /**
     * Static, so all instances of every subclass share one value; onCreate overwrites it with
     * getFeedUrl(), and both receivers compare broadcast URLs against it.
     */
    private static String feedUrl;
}
