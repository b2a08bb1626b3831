/*
 * Shows the items of one channel as swipeable pages, each an RSSContentFragment that
 * ClassicPagerAdapter builds from a cursor row. The pager comes from the rss_details_main layout,
 * and the options menu depends on the link of the current page.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    @Override
    protected final CursorPagerAdapter createAdapter() {
        return new ClassicPagerAdapter( this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        return (WebViewPager) findViewById( R.id.pager);
    }

    /**
     * Reads the link of the row at the pager's current page. The menu with refresh is chosen only
     * when links open in the app and that link is non-empty; for example, openLinkInApp true with
     * an empty link gives rss_content_options_menu_no_refresh.
     */
    @Override
    protected final int menuResId() {
        String link = "";
        Cursor cursor = adapter.getCursor();
        if ( cursor != null) {
            if ( pager != null) {
                cursor.moveToPosition( pager.getCurrentItem());
                link = cursor.getString( cursor.getColumnIndexOrThrow( "link"));
            }
        }
        return (openLinkInApp && !link.equals( "")) ? R.menu.rss_content_options_menu : R.menu.rss_content_options_menu_no_refresh;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.rss_details_main);
    }

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context c, FragmentManager fm) {
            super( c, fm);
        }

        /**
         * The body comes from getContent's fallback chain. pubdate is shown as a time relative to
         * now, and is left empty when it is missing or cannot be parsed.
         */
        @Override
        public final Fragment createFragment( Cursor cursor) {
            String title = cursor.getString( cursor.getColumnIndexOrThrow( "title"));
            String link = cursor.getString( cursor.getColumnIndexOrThrow( "link"));
            String content = getContent( cursor);
            String pubDate = "";
            String dateStr = cursor.getString( cursor.getColumnIndexOrThrow( "pubdate"));
            if ((dateStr != null) && !dateStr.equals( "")) {
                Date itemDate = FeedDates.parse( dateStr);
                Date now = new Date();
                pubDate = (itemDate != null) ? FeedDates.relativeTime( itemDate, now) : "";
            }
            return RSSContentFragment.newInstance( title, link, content, pubDate, openLinkInApp);
        }

    }
}
