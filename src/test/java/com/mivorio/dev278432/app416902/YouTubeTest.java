/*
 * Tests the video-list screens against a per-test feed server that answers each API path with a
 * prepared JSON body. The playlist helper builds those bodies, and a screen is started through
 * AppHost and inspected through its RecyclerView rows. A page token in one answer makes the screen
 * request the next page when the user pulls up at the end of the list. Other tests cover tapping a
 * row, refreshing, a channel lookup that leads to a playlist, and a loader error surfaced as a
 * toast.
 */
package com.mivorio.dev278432.app416902;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private static final String PLAYLIST = "/youtube/v3/playlistItems";
    private FeedServer server;

    /** A playlistItems answer with videos id:title:day (June 2024), paging on to next if not null. */
    static String playlist(String next, String... videos) {
        StringBuilder out = new StringBuilder("{\"kind\":\"youtube#playlistItemListResponse\",");
        // The screen follows this token by requesting PLAYLIST with a pageToken query, so the
        // second page has to be served under exactly that path.
        if (next != null) out.append("\"nextPageToken\":\"").append(next).append("\",");
        out.append("\"items\":[");
        for (int i = 0; i < videos.length; i++) {
            // Splits on colons, so titles cannot contain one. "v1:First:20" gives video id v1,
            // title First, description "About First", day 20, and a medium thumbnail at
            // images/v1.png.
            String[] v = videos[i].split(":");
            out.append(i > 0 ? "," : "").append("{\"snippet\":{\"publishedAt\":\"2024-06-").append(v[2])
                    .append("T10:00:00Z\",\"title\":\"").append(v[1]).append("\",\"description\":\"About ").append(v[1])
                    .append("\",\"thumbnails\":{\"default\":{\"url\":\"http://127.0.0.1:18917/images/").append(v[0])
                    .append("-s.png\"},\"medium\":{\"url\":\"http://127.0.0.1:18917/images/").append(v[0])
                    .append(".png\"}},\"resourceId\":{\"kind\":\"youtube#video\",\"videoId\":\"").append(v[0]).append("\"}}}");
        }
        return out.append("]}").toString();
    }

    @Before
    public void setUp() throws Exception {
        // A new server for every test keeps the prepared answers and the logged requests from
        // leaking between tests.
        server = new FeedServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static RecyclerView list(YouTubeActivityBase activity) {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private static View row(YouTubeActivityBase activity, String title) {
        RecyclerView list = list(activity);
        // Only the children the RecyclerView has laid out are searched, so a title scrolled off
        // screen counts as missing.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.contentEquals(((TextView) child.findViewById(R.id.title)).getText())) return child;
        }
        throw new AssertionError("no row " + title);
    }

    /** Scrolls to the end of the list and pulls up as a user would. */
    private static void pullUp(YouTubeActivityBase activity) {
        // Scrolling to the last item comes first, because pulling up only loads more at the end of
        // the list.
        list(activity).scrollToPosition(list(activity).getAdapter().getItemCount() - 1);
        AppHost.settle();
        View view = activity.findViewById(R.id.bottom_swipe_container);
        long t = SystemClock.uptimeMillis();
        // The finger goes down and then moves up 50 and 150 pixels before lifting. All events
        // share one timestamp, which the drag handling does not mind.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void listsTheVideosAndPullingUpAtTheEndLoadsTheNextPage() {
        server.serve(PLAYLIST, playlist("P2", "v1:First:20", "v2:Second:10"));
        server.serve(PLAYLIST + "?pageToken=P2", playlist(null, "v3:Third:01"));
        Youtube129844 activity = AppHost.start(Youtube129844.class, new Intent());
        String shown = AppHost.describe(activity);
        assertTrue(shown, shown.contains("  - First\n  - Jun 20, 2024\n  - About First\n"));
        // The thumbnail tag carries the medium image, not the default one that ends in -s.
        assertEquals("http://127.0.0.1:18917/images/v1.png", row(activity, "First").findViewById(R.id.thumb).getTag());
        assertEquals(2, list(activity).getAdapter().getItemCount());

        pullUp(activity);
        AppHost.settle();
        // Two items from the first page plus one from the P2 page make three, which shows that the
        // page was appended.
        assertEquals(3, list(activity).getAdapter().getItemCount());
        BottomSwipeRefreshLayout bottom = (BottomSwipeRefreshLayout) activity.findViewById(R.id.bottom_swipe_container);
        // Moves the main clock forward so that the bottom indicator can finish and clear its
        // refreshing flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(bottom.refreshing);
    }

    @Test
    public void tapOpensTheWatchUrlAndRefreshReloads() {
        server.serve(PLAYLIST, playlist(null, "v1:First:20"));
        Youtube129844 activity = AppHost.start(Youtube129844.class, new Intent());
        row(activity, "First").performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The watch URL is built from the row's videoId, not from a thumbnail or a title.
        assertEquals("https://www.youtube.com/watch?v=v1", view.getDataString());

        server.serve(PLAYLIST, playlist(null, "v4:Newest:28", "v1:First:20"));
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHost.settle();
        // The fresh answer has two videos, and the count stays 2 rather than 3, so refresh
        // replaces the list instead of appending to it.
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }

    @Test
    public void aChannelsFeedListsTheChannelsUploads() {
        server.serve("/youtube/v3/channels", "{\"items\":[{\"id\":\"UCx\",\"contentDetails\":{\"relatedPlaylists\":{\"uploads\":\"UUx\"}}}]}");
        server.serve(PLAYLIST, playlist(null, "v1:First:20"));
        Youtube129845 activity = AppHost.start(Youtube129845.class, new Intent());
        assertEquals(1, list(activity).getAdapter().getItemCount());
        // Request 0 is the channel lookup; request 1 must ask for the uploads playlist id that the
        // lookup returned.
        assertTrue(server.requests.toString(), server.requests.get(1).getQuery().contains("playlistId=UUx"));
    }

    @Test
    public void aFeedUrlOfNoKnownCallShowsTheLoadersError() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        // The videos endpoint is not one of the calls the service handles, so the load fails and
        // the user sees the loader's error code in a toast.
        AppHost.runService(new Intent(app, YouTubeService.class).putExtra("CHANNEL_ID", 3L)
                .putExtra("URL", "http://127.0.0.1:18917/youtube/v3/videos?part=snippet"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Unable to load the videos (error 51)", ShadowToast.getTextOfLatestToast());
    }
}
