/*
 * Pages through the items of one feed channel, starting at the item chosen in the list. onCreate
 * reads the extras set by the list activity, builds the pager and adapter through subclass hooks,
 * then starts loader 1. onLoadFinished hands the cursor to the adapter and jumps to the stored
 * position, which onPageSelected keeps current. The options menu adds a share item that sends the
 * current page's title and link, and the home button can launch the up intent passed in.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks<Cursor>,
    ViewPager.OnPageChangeListener {

    // Falls back from content to description to summary
    protected static String getContent( Cursor cursor) {
        String content = cursor.getString( cursor.getColumnIndexOrThrow( "content"));
        if ((content == null) || content.equals( "")) {
            content = cursor.getString( cursor.getColumnIndexOrThrow( "description"));
        }
        if ((content == null) || content.equals( "")) {
            if ((content = cursor.getString( cursor.getColumnIndexOrThrow( "summary"))) == null) {
                content = "";
            }
        }
        return content;
    }

    String activityTitle = "";
    boolean openLinkInApp = false;
    int themeResourceId = -1;

    /**
     * Filled from CHANNELID, which defaults to -1 when extras exist but the key is missing; it
     * selects the rows the loader returns.
     */
    private long channelId = 0;
    /**
     * Index of the page to show. It starts from POSITION and onPageSelected updates it, so a
     * reload from the loader returns to the page the user was on.
     */
    private int position = -1;
    private boolean suppressAdMob;
    private boolean suppressAds;
    private Intent upIntent;
    /**
     * When true, the loader keeps only the items whose last_update is at or after the channel's
     * stored refresh date.
     */
    private boolean onlyFeedItems = false;

    protected CursorPagerAdapter adapter;
    protected ViewPager pager;

    @Override
    public final void onPageScrollStateChanged( int state) {
    }

    @Override
    public final void onPageScrolled( int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageSelected( int position) {
        this.position = position;
    }

    protected abstract CursorPagerAdapter createAdapter();

    protected abstract ViewPager createPager();

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick( View view) {
    }

    @Override
    public void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if ( extras != null) {
            position = extras.getInt( "POSITION", 0);
            channelId = extras.getLong( "CHANNELID", -1);
            activityTitle = extras.getString( "FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean( "OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean( "SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean( "SUPPRESS_ADS", false);
            upIntent = extras.getParcelable( "UP_INTENT");
            onlyFeedItems = extras.getBoolean( "ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // getString returns null for a missing key, and in that case setToolbarTitle gets ""
        // instead.
        if ( activityTitle == null) {
            activityTitle = "";
        }
        setToolbarTitle( activityTitle);

        pager = createPager();
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit( 2);
        adapter = createAdapter();
        pager.setAdapter( adapter);
        pager.setOnPageChangeListener( this);

        // Started after the adapter and pager exist, because onLoadFinished uses both.
        getSupportLoaderManager().initLoader( 1, null, this);

        if ( !suppressAds) {
            LinearLayout parentLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
            AdManager.loadAdsWithBorder( this, parentLayout, AdOptions.AdBorder.NONE, suppressAdMob);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader( int i, Bundle bundle) {

        // Return a new loader that queries the desired feed items.
        String[] projection = { "_id", "title", "summary",
                "description", "content", "link",
                "media_link", "pubdate", "_data",
                "thumb"};

        String selection = "channel_id = ?";
        String channelIdStr = Long.toString( channelId);
        String[] selectionArgs = { channelIdStr};
        if ( onlyFeedItems) {
            // The list should only show items received in the latest feed update
            SharedPreferences sp = getSharedPreferences( "com.mivorio.dev278432.app416902.RssRefreshDates", Context.MODE_PRIVATE);
            String refreshDate = null;
            if ( sp != null) {
                refreshDate = sp.getString( channelIdStr, null);
            }
            if ( refreshDate != null) {
                selection += " AND last_update >= ?";
                selectionArgs = new String[] { channelIdStr, refreshDate};
            }
        }
        return new CursorLoader( this,
                FeedContract.EntryUris.CONTENT_URI,
                projection,
                selection,
                selectionArgs, null
        );
    }

    protected abstract int menuResId();

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {

        // The subclass's menu is inflated first, then the share item is added with order 0.
        getMenuInflater().inflate( menuResId(), menu);

        MenuItem item = menu.add(
                Menu.NONE,                      // Group
                R.id.share,                     // Item Id
                0,                              // OrderId
                R.string.options_menu_share);   // Title

        if (item != null) {
            item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (item != null) {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon( R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu( menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        if ( !suppressAds) {
            LinearLayout parentLayout = (LinearLayout) findViewById( R.id.contentAdLayout);
            AdManager.loadAdsWithBorder( this, parentLayout, AdOptions.AdBorder.NONE, suppressAdMob);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished( Loader<Cursor> loader, Cursor cursor) {
        if ( loader.getId() == 1) {
            if ( adapter != null) adapter.changeCursor( cursor);
            // Show the item that was selected in the list
            if ( pager != null) pager.setCurrentItem( position, false);
        }
    }

    @Override
    public void onLoaderReset( Loader<Cursor> loader) {
        adapter.changeCursor( null);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {
            // Launches the up intent when one was passed; otherwise the base class handles home.
            case android.R.id.home:
                if (upIntent != null) {
                    IntentLauncher.launch( this, upIntent);
                    return true;
                }
                // without an up intent, home is handled by the base class
                return super.onOptionsItemSelected(item);
            // Share leaves the switch and builds the intent below.
            case R.id.share: break;
            default:
                return super.onOptionsItemSelected(item);
        }

        String title;
        String link;
        Intent share = null;
        int viewPosition = pager.getCurrentItem();
        Cursor cursor = adapter.getCursor();
        // Nothing is shared when the cursor is missing or empty, but the item still counts as
        // handled. Example: the title "Story" gives the text "Story: " followed by the link, and
        // an empty title leaves just the link.
        if ( viewPosition >= 0 && cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition( viewPosition);
            title = cursor.getString( cursor.getColumnIndexOrThrow( "title"));
            link = cursor.getString( cursor.getColumnIndexOrThrow( "link"));
            share = new Intent( Intent.ACTION_SEND);
            share.setType( "text/plain");
            title = String.valueOf( title);
            title = title.equals( "") ? title : (title + ": ");
            share.putExtra( Intent.EXTRA_TEXT, title + link);
        }
        if ( share != null) {
            startActivity( share);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
