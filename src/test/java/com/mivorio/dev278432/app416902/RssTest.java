/*
 * Robolectric tests drive the feed list activity, its content pager, the fetching service and the
 * date parser against a local FeedServer that returns whatever body a test registers for a path.
 * Each test serves a feed, starts the screen through AppHost, changes the served body, triggers a
 * refetch by menu, pull gesture or service run, and calls AppHost.settle before checking row
 * counts, started intents, stored rows or toasts. A fresh server is made before every test and
 * stopped after it, so served bodies never carry over between tests.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RssTest {
    /**
     * Path under which the list activity's feed is served in the list tests.
     */
    private static final String FEED = "/rss/Rss62330.xml";
    private FeedServer server;

    static String rss(String... items) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title><link>http://127.0.0.1:18917/</link>");
        for (String title : items) {
            out.append("<item><title>").append(title).append("</title><link>http://127.0.0.1:18917/pages/").append(title)
                    .append(".html</link><description>&lt;p&gt;About ").append(title).append("&lt;/p&gt;</description>")
                    .append("<guid>").append(title).append("</guid><pubDate>Mon, 01 Jan 2024 10:00:00 GMT</pubDate></item>");
        }
        return out.append("</channel></rss>").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Reads the adapter's count rather than the child count, so entries scrolled out of view are
     * counted too.
     */
    private static int count(Rss62330 activity) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** Pulls the list down as a user would. */
    static void pullDown(View view) throws Exception {
        // All four events share one timestamp. The short first move lets the layout begin a drag,
        // and the long second move pulls well past the refresh distance before release.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 60, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 800, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        // Robolectric draws no frames, so the spinner's animation never ends: end it as a frame
        // would, which hands the pull to the refresh listener.
        Field end = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        // The field is private, so access must be forced. If the support library renames it,
        // getDeclaredField throws NoSuchFieldException and every pull test fails.
        end.setAccessible(true);
        ((Animation.AnimationListener) end.get(view)).onAnimationEnd(null);
    }

    @Test
    public void listsTheFeedAndRefreshAndPullFetchAgain() throws Exception {
        server.serve(FEED, rss("One", "Two"));
        Rss62330 activity = AppHost.start(Rss62330.class, new Intent());
        String shown = AppHost.describe(activity);
        // The row shows the pubDate of Mon, 01 Jan 2024 10:00 GMT as "Jan 1, 2024", and the
        // description's <p> markup is gone.
        assertTrue(shown, shown.contains("  - One\n  - Jan 1, 2024\n  - About One\n"));
        assertEquals(2, count(activity));

        // Every refetch serves one more title, so a higher count proves that the new body was
        // loaded.
        server.serve(FEED, rss("One", "Two", "Three"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(3, count(activity));

        server.serve(FEED, rss("One", "Two", "Three", "Four"));
        pullDown(activity.findViewById(R.id.swipe_container));
        AppHost.settle();
        assertEquals(4, count(activity));
        // Once settled, the spinner from the pull must be cleared.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    /** The list row showing that title. */
    private static View row(Rss62330 activity, String title) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // getText returns a CharSequence, hence contentEquals. Only rows currently laid out
            // are searched.
            if (title.contentEquals(((TextView) child.findViewById(R.id.title)).getText())) return child;
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void shareSendsTheLinkAndTapOpensItOutsideTheApp() {
        server.serve(FEED, rss("One", "Two"));
        Rss62330 activity = AppHost.start(Rss62330.class, new Intent());

        row(activity, "Two").findViewById(R.id.share).performClick();
        // Sharing starts a chooser, and the actual SEND intent travels inside its EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the item link followed by ": ".
        assertEquals("http://127.0.0.1:18917/pages/Two.html: ", send.getStringExtra(Intent.EXTRA_TEXT));

        // With clickAction left unchanged, a tap on the row starts an ACTION_VIEW intent for the
        // link.
        row(activity, "Two").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1:18917/pages/Two.html", view.getDataString());
    }

    @Test
    public void aFailingFeedLeavesTheListAndTheRefreshUsable() {
        server.serve(FEED, rss("One", "Two"));
        Rss62330 activity = AppHost.start(Rss62330.class, new Intent());

        // the date of the last good fetch, which the content screen shows the entries from
        SharedPreferences dates = activity.getSharedPreferences("com.mivorio.dev278432.app416902.RssRefreshDates", 0);
        // commit, not apply, so the seeded last-good date is stored before the refresh runs.
        dates.edit().putString("1", "2024-01-01 00:00:00").commit();
        // A null body makes the fetch fail, which the error toast assertion below relies on.
        server.serve(FEED, null);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(2, count(activity));
        // A failed fetch must leave the last good date untouched.
        assertEquals("2024-01-01 00:00:00", dates.getString("1", null));
        assertEquals(activity.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
        // The refresh action view must be collapsed again so the menu item can be used once more.
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());

        // A later successful fetch proves that the failure left refresh working.
        server.serve(FEED, rss("One", "Two", "Three"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        assertEquals(3, count(activity));
    }

    @Test
    public void theContentScreenPagesThroughTheEntriesTheListSends() {
        server.serve(FEED, rss("One", "Two", "Three"));
        Rss62330 activity = AppHost.start(Rss62330.class, new Intent());
        // Switches taps from opening the browser to starting the content screen.
        activity.clickAction = RSSActivityBase.ClickAction.SHOW_RSS_CONTENT;
        row(activity, "Two").performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();

        RSSClassicContentActivity content = AppHost.start(RSSClassicContentActivity.class, sent);
        ViewPager pager = (ViewPager) content.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The pager opens at the index sent in the POSITION extra.
        assertEquals(sent.getIntExtra("POSITION", -1), pager.getCurrentItem());
        assertTrue(page(pager).contains("Two"));
        // Moves to page 1 if the current page is 0, otherwise to page 0, so the check works
        // whatever index Two had.
        pager.setCurrentItem(pager.getCurrentItem() == 0 ? 1 : 0);
        AppHost.settle();
        assertFalse(page(pager).contains("Two"));
    }

    /** The HTML the current page shows. */
    private static String page(ViewPager pager) {
        // For a page that is already shown, instantiateItem hands back its existing fragment
        // rather than building a new one.
        Fragment fragment = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        // The fragment's view is the WebView, and Robolectric records the last HTML loaded into
        // it.
        return shadowOf((WebView) fragment.getView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void atomEntriesAreStoredOnceWithLinkDateAndThumb() {
        // Entry A has every field, with an enclosure link beside the alternate link. Entry B has
        // only a title and a link without rel.
        server.serve("/atom.xml", "<?xml version=\"1.0\"?><feed xmlns=\"http://www.w3.org/2005/Atom\""
                + " xmlns:media=\"http://search.yahoo.com/mrss/\"><title>F</title><link href=\"http://127.0.0.1:18917/\"/>"
                + "<entry><id>urn:1</id><title>A</title><link rel=\"alternate\" href=\"http://127.0.0.1:18917/a\"/>"
                + "<link rel=\"enclosure\" href=\"http://127.0.0.1:18917/a.mp3\"/><published>2024-01-01T11:00:00+01:00</published>"
                + "<updated>2024-01-02T10:00:00Z</updated><summary>Sum A</summary><media:thumbnail url=\"http://127.0.0.1:18917/a.png\"/></entry>"
                + "<entry><title>B</title><link href=\"http://127.0.0.1:18917/b\"/></entry></feed>");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RssService.class)
                .putExtra("URL", "http://127.0.0.1:18917/atom.xml").putExtra("CHANNEL_ID", 7L);
        // The same intent is run twice. A count of two below proves that a refetch does not store
        // entries again.
        AppHost.runService(intent);
        AppHost.runService(intent);

        // Ordering by title puts A first.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(FeedContract.EntryUris.CONTENT_URI,
                new String[] {"title", "link", "pubdate", "summary", "guid", "thumb"}, "channel_id = ?", new String[] {"7"}, "title");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // pubdate comes from published, not updated: 11:00+01:00 becomes 10:00:00 UTC. guid comes
        // from id, thumb comes from media:thumbnail, and link is the alternate one, not the
        // enclosure.
        assertEquals("A|http://127.0.0.1:18917/a|2024-01-01 10:00:00|Sum A|urn:1|http://127.0.0.1:18917/a.png",
                c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5));
        c.moveToNext();
        // A link without rel is taken as the entry's link.
        assertEquals("http://127.0.0.1:18917/b", c.getString(1));
        c.close();
    }

    @Test
    public void datesAreReadFromRssAtomAndStoredForms() {
        // The stored form is yyyy-MM-dd HH:mm:ss, and it must survive a parse then format round
        // trip.
        Date expected = FeedDates.parse("2024-01-01 10:00:00");
        assertEquals("2024-01-01 10:00:00", FeedDates.format(expected));
        // Each form names the same instant: RFC 822 in GMT, a +0100 offset at 11:00, no weekday,
        // ISO with Z, ISO with milliseconds, and -05:00 at 05:00.
        for (String text : new String[] {"Mon, 01 Jan 2024 10:00:00 GMT", "Mon, 1 Jan 2024 11:00:00 +0100",
                "01 Jan 2024 10:00:00 +0000", "2024-01-01T10:00:00Z", "2024-01-01T10:00:00.000Z", "2024-01-01T05:00:00-05:00"}) {
            assertEquals(text, expected, FeedDates.parse(text));
        }
        // Unreadable text yields null rather than an exception.
        assertNull(FeedDates.parse("yesterday"));
    }
}
