/*
 * Activity that shows one YouTube feed, its URL read from a string resource, as a grid of 16:9
 * video cards. Most overrides return fixed settings the base class reads for layout, decoration,
 * analytics and parent navigation. A top pull calls refreshFeed, a bottom pull calls
 * loadFeed(true, true), and the load start and finish callbacks switch the two refresh indicators
 * on and off.
 */
package com.mivorio.dev278432.app416902;

import android.os.Bundle;
import android.support.v4.widget.BottomSwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Youtube129845 extends YouTubeActivityBase {

	@Override 
	protected final String getFeedUrl() {
		return getString(R.string.Youtube129845_youtube_feed_url);//NON-NLS
	}

	private SwipeRefreshLayout swipeContainer;

	private BottomSwipeRefreshLayout bottomSwipeContainer;

	/**
	 * The top spinner stops immediately; if the bottom indicator is refreshing, a runnable posted
	 * for 350 ms later stops it and scrolls the list down by 64 dp converted to pixels.
	 */
	@Override
	protected final void onLoadFinished() {
	    if (swipeContainer != null) {
	    	swipeContainer.setRefreshing(false);
	    }
	    if (bottomSwipeContainer != null && bottomSwipeContainer.refreshing) {
	    	final RecyclerView rv = this.recyclerView;
	    	if (rv != null) {
	    	    rv.postDelayed(new Runnable() {
					@Override
					public final void run() {
						bottomSwipeContainer.setRefreshing(false);
						recyclerView.smoothScrollBy(0, DisplayUtils.dpToPx(Youtube129845.this, 64));
					}
	    	    }, 350);
	    	}
	    }
	}

	/**
	 * Load start only turns on the top indicator.
	 */
	@Override
	protected final void onLoadStarted() {
	    if (swipeContainer != null) {
		    swipeContainer.setRefreshing(true);
	    }
	}
	
	@Override
	protected RecyclerView.Adapter createAdapter() {
		return new VideoListAdapter(this, "16:9");//NON-NLS
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Youtube129845_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "YouTube";//NON-NLS
	}
			 
	@Override
	protected float getDecorationSize() {
		return 4F;
	}

	@Override
	protected int getDecorationType() {
		return 1;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * Static and built on first use, so one binding helper serves every instance of this activity.
     */
    private static VideoItemBindingUtils itemBindingUtils;
    
	@Override 
	public ItemBindingUtils getItemBindingUtils() {
		if (itemBindingUtils == null) {
			itemBindingUtils = new VideoItemBindingUtils();
		}
		return itemBindingUtils;
	}

	/**
	 * Grid settings for the base class: 4 columns, a minimum of 4 spans, at most 4 in portrait and
	 * 5 in landscape, minimum span size 180 and maximum 0.
	 */
	@Override
	protected int getLayoutColumns() {
		return 4;
	}

	@Override
	protected boolean getLayoutMatchNaturalSpanSize() {
		return true;
	}

	@Override
	protected float getLayoutMaxSpanSize() {
		return 0F;
	}

	@Override
	protected int getLayoutMaxSpansLandscape() {
		return 5;
	}
	
	@Override
	protected int getLayoutMaxSpansPortrait() {
		return 4;
	}

	@Override
	protected float getLayoutMinSpanSize() {
		return 180F;
	}

	@Override
	protected int getLayoutMinSpans() {
		return 4;
	}

	@Override
	protected int getLayoutStyle() {
		return 0;
	}
	
	@Override
	public String [] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * One checker shared by all instances; isParentReachable queries it with the fixed key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are found only after super.onCreate; a layout without either id leaves that field
		// null, so its listener and its indicator updates are skipped.
		super.onCreate(savedInstanceState);

		// set the title on the toolbar.
		setToolbarTitle(R.string.Youtube129845_activity_title);

	    // Look up the SwipeRefreshLayout which will be our view
	    this.swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
	    // Setup refresh listener which triggers new data loading
	    if (this.swipeContainer != null) {
		    this.swipeContainer.setOnRefreshListener(
		    	new SwipeRefreshLayout.OnRefreshListener() {
		    		@Override 
		    		public final void onRefresh() {
		    			refreshFeed();
		    		}
		    	}
		    );
	    }

	    // Setup bottom refresh listener
	    this.bottomSwipeContainer = (BottomSwipeRefreshLayout) findViewById(R.id.bottom_swipe_container);
	    if (this.bottomSwipeContainer != null) {
	    	this.bottomSwipeContainer.setOnBottomRefreshListener(
			    	new BottomSwipeRefreshLayout.OnBottomRefreshListener() {
			    		@Override 
			    		public final void onBottomRefresh() {
			    			loadFeed(true, true);
			    		}
			    	}
		    );
	    }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.youtube_list_options_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

	}	

	@Override
	public void onResume() {	
		super.onResume();

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {		
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.youtube_main);
	}
}
