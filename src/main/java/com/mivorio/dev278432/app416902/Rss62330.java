/*
 * Sets up one RSS feed list screen on top of RSSActivityBase by supplying this screen's feed URL,
 * title, theme, layout, content activity class and grid settings. The click action is to open item
 * links in the browser. Pulling to refresh on the swipe_container view calls loadFeed(true), and
 * the base class shows or hides the spinner through startRefreshing and stopRefreshing.
 */
package com.mivorio.dev278432.app416902;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss62330 extends RSSActivityBase {
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Created on the first getItemBindingUtils call and then shared by every instance, because the
     * field is static.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Nothing in this class changes it, so refresh stays enabled and createAdapter passes the same
     * value to the adapter.
     */
    private boolean refreshEnabled = true;
    RSSActivityBase.ClickAction clickAction = RSSActivityBase.ClickAction.OPEN_LINK_IN_BROWSER;
    @Override
    protected final int themeResourceId() {
        return R.style.ActivityTheme_Rss62330;
    }

    @Override
    protected final ClickAction getClickAction()
    {
        return clickAction;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss62330_rss_feed_url);
    }

    @Override
    protected final boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter()
    {
        // The adapter receives this activity in three argument positions, along with the refresh
        // flag and the "16:9" string.
        return new RssListAdapter(this, this, this, this.refreshEnabled, "16:9");
    }

    @Override
    protected final String getFeedType() {
        return "RSS";
    }

    @Override // android.app.Activity
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss62330_activity_title);
        // The lookup gives null when the layout has no swipe_container; the refresh listener and
        // both spinner methods then do nothing.
        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // Calls the base class's loadFeed with true.
                    Rss62330.this.loadFeed(true);
                }

            });
        }
    }

    @Override // android.app.Activity
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override // android.app.Activity
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected final Class<?> getContentActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Rss62330_activity_title);
    }

    @Override
    protected final void stopRefreshing() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void startRefreshing() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }

    @Override
    protected final Intent getSelfIntent() {
        return AppLabels.createIntent(this, Rss62330.class);
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker about this activity using the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    /**
     * The grid settings below are returned to the base class as four columns, a minimum span size
     * of 180 and a maximum of 0, at least four spans, and up to four spans in portrait and five in
     * landscape.
     */
    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
}
