/*
 * Creates a channel row for the subclass's feed URL, lists that channel's stored items through a
 * CursorLoader, and starts YouTubeService to fetch them. Broadcasts from the service for the same
 * URL drive the subclass's onLoadStarted and onLoadFinished hooks. Unless forced, a load is
 * skipped when the last recorded refresh is under five minutes old. onCreate must run first: it
 * sets feedUrl and channelId, which the receiver, the loader and loadFeed all read.
 */
package com.mivorio.dev278432.app416902;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.MenuItem;

import java.util.Date;

/**
 * Base of a video list screen, the YouTube twin of RSSActivityBase: the feed URL is a channel row,
 * YouTubeService loads its videos (a page at a time) and loader id 1 lists them. The subclass is
 * told when a load of its feed starts and ends.
 */
public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private String feedUrl;
    /**
     * -1 until onCreate stores the id of the inserted channel row. It keys the refresh date and
     * filters the loader.
     */
    private long channelId = -1;

    private final BroadcastReceiver feedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts for other feeds are ignored; getFeedUrl must not give null, or this
            // throws.
            if (feedUrl.equals(intent.getStringExtra("URL"))) {
                // A missing extra reads as false, so any matching broadcast without STARTING true
                // ends the load.
                if (intent.getBooleanExtra("STARTING", false)) {
                    onLoadStarted();
                } else {
                    onLoadFinished();
                }
            }
        }
    };

    protected abstract String getFeedUrl();

    protected abstract void onLoadStarted();

    protected abstract void onLoadFinished();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        ContentValues channel = new ContentValues();
        channel.put("title", feedUrl);
        channel.put("link", feedUrl);
        // The channel is inserted on every onCreate. The id parsed from the returned URI is what
        // the service, the refresh date and the loader share.
        channelId = ContentUris.parseId(getContentResolver().insert(FeedContract.ChannelUris.CONTENT_URI, channel));

        IntentFilter filter = new IntentFilter("com.mivorio.dev278432.app416902.intent.action.FEED_STARTING");
        filter.addAction("com.mivorio.dev278432.app416902.intent.action.FEED_PROCESSED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onDestroy, so broadcasts reach only a created
        // screen.
        registerReceiver(feedReceiver, filter);

        // Started before the fetch, so rows stored earlier show while it runs.
        getSupportLoaderManager().initLoader(1, null, this);
        loadFeed(false, false);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(feedReceiver);
        super.onDestroy();
    }

    public void refreshFeed() {
        loadFeed(true, false);
    }

    /**
     * Loads the first page again, or with nextPage the page after the last one loaded. Unforced,
     * a feed refreshed less than 5 minutes ago is left as it is.
     */
    public void loadFeed(boolean force, boolean nextPage) {
        String lastRefresh = getSharedPreferences("com.mivorio.dev278432.app416902.YouTubeRefreshDates", MODE_PRIVATE)
                .getString(String.valueOf(channelId), null);
        Date lastDate = lastRefresh == null ? null : FeedDates.parse(lastRefresh);
        // 5 * 60 * 1000 is 300000 ms: a feed last refreshed 4 minutes ago is skipped unless
        // forced, and one with no stored date always loads.
        if (!force && lastDate != null && new Date().getTime() - lastDate.getTime() < 5 * 60 * 1000) {
            return;
        }
        Intent intent = new Intent(this, YouTubeService.class);
        intent.putExtra("URL", feedUrl);
        intent.putExtra("CHANNEL_ID", channelId);
        intent.putExtra("NEXT_PAGE", nextPage);
        intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            refreshFeed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {"_id", "title", "description", "summary", "link", "pubdate", "thumb"};
        return new CursorLoader(this, FeedContract.FeedItems.CONTENT_URI, projection, "channel_id = ?",
                new String[] {Long.toString(channelId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Distinct from the no-argument onLoadFinished hook: this one only hands the cursor to the
        // list.
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the old cursor so the list stops reading it once the loader resets.
        swapCursor(null);
    }
}
