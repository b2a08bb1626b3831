/*
 * Background worker that refreshes one YouTube feed per intent and stores its items through the
 * content resolver. Using the intent's channel id, URL and flags, it broadcasts a start event,
 * records the channel's refresh time and picks a loader method by the URL's last path segment. It
 * then shows a toast on failure, may delete rows this refresh did not touch, and broadcasts
 * completion once the static pending counter is back to zero.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {

	private long channelId = -1;
	private String feedUrl = "";
	/**
	 * Static, so every instance of the service shares it; the FEED_PROCESSED broadcast goes out
	 * only when it returns to 0.
	 */
	private static int pendingFeeds = 0;
	/**
	 * Made in onCreate on the main thread, so toasts posted from the worker thread run on the main
	 * thread.
	 */
	private Handler handler = null;

	private void showToast(String message) {
		if (handler != null) {
			handler.post(new ToastRunnable(message, getApplicationContext()));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.handler = new Handler();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public YouTubeService() {
		super("YouTubeService");
	}

	static final class ToastRunnable implements Runnable {
		private final String message;
		private final Context context;
		
        public ToastRunnable(String message, Context context) {
            this.message = message;
            // Keeps only the application context, so a queued toast does not hold on to the
            // service.
            this.context = context.getApplicationContext();
        }

        @Override public final void run() {
        	if (context != null) {
        		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        	}
        }		
	}

	/**
	 * Runs on the IntentService worker thread; an intent without extras does nothing and sends
	 * neither broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		Bundle bundle = workIntent.getExtras();
		feedUrl = "";//NON-NLS
		if (bundle != null) {
			// Bundle.getLong gives 0 when CHANNEL_ID is missing.
			channelId = bundle.getLong("CHANNEL_ID");//NON-NLS
			feedUrl = bundle.getString("URL");//NON-NLS

	        //broadcast that a feed is being processed
	        {
	        	Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.mivorio.dev278432.app416902.intent.action.FEED_STARTING");//NON-NLS
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("URL", feedUrl);//NON-NLS
		        broadcastIntent.putExtra("STARTING", true);//NON-NLS
		        sendBroadcast(broadcastIntent);

		        pendingFeeds++;
	        } 

	        boolean appendItems = bundle.getBoolean("NEXT_PAGE", false);//NON-NLS
	        // Taken before loading: it is stored as the channel's refresh time and is also the
	        // cutoff below which this channel's rows count as not refreshed.
	        String nowStr = FeedDates.nowString();

	        // A NEXT_PAGE request only adds a page, so it neither updates the refresh date nor
	        // permits the prune below.
	        if (!appendItems) {
	        	SharedPreferences sp = getSharedPreferences("com.mivorio.dev278432.app416902.YouTubeRefreshDates", Context.MODE_PRIVATE);//NON-NLS
	        	if (sp != null) {
		        	SharedPreferences.Editor editor = sp.edit();
		        	if (editor != null) {
			        	editor.putString(String.valueOf(this.channelId), nowStr);
			        	editor.commit();
		        	}
	        	}
	        }
	        
			ContentResolver contentResolver = getContentResolver();
			String url = feedUrl;
			
			boolean haveNetwork = NetworkUtils.isLocalUrl("http://www.youtube.com/");//NON-NLS
				
			// The permission lookup runs once and is cached in NetworkUtils static fields; without
			// the permission the service treats the network as unavailable.
			if (!haveNetwork) {
				// the network state can only be queried with the ACCESS_NETWORK_STATE permission
				if (!NetworkUtils.permissionChecked) {
					NetworkUtils.hasNetworkStatePermission = getApplicationContext()
							.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED;//NON-NLS
					NetworkUtils.permissionChecked = true;
				}
				haveNetwork = NetworkUtils.hasNetworkStatePermission && NetworkUtils.isNetworkAvailable(this);
			}
			
	        FeedLoader fl = null;
			boolean success = false;
			if (haveNetwork) {
				fl = new FeedLoader(this);
				// An empty URL or a missing API key skips loading, so success stays false and the
				// loader's error text is shown.
				if (url != null && !url.equals("") && fl.apiKey != null) {
					Uri uri = Uri.parse(url);
					if (uri != null) {
						// the last path segment names the API endpoint of the feed
						int feedType = -1;
						String lastPathSegment = uri.getLastPathSegment();
						if (lastPathSegment != null && !lastPathSegment.equals("")) {
							if (lastPathSegment.equals("channels")) {//NON-NLS
								feedType = 0;
							} else if (lastPathSegment.equals("playlistItems")) {//NON-NLS
								feedType = 1;
							} else if (lastPathSegment.equals("search")) {//NON-NLS
								feedType = 2;
							}
						}
						switch (feedType) {
							case 0:
								success = fl.loadChannels(uri, this.channelId, contentResolver, appendItems);
								break;
							case 1:
								success = fl.loadPlaylistItems(uri, this.channelId, contentResolver, appendItems);
								break;
							case 2:
								success = fl.loadSearchResults(uri, this.channelId, contentResolver, appendItems);
								break;
							default:
								fl.setError(51);
								success = false;
								break;
						}
					}
				}
			}
			if (!success) {
				String msg = "";
				if (haveNetwork) {
					// fl is non-null here because haveNetwork being true means it was created
					// above.
					msg = fl.errorMessage;
				} else {			
					msg = getString(R.string.no_data_connection);
				}
				showToast(msg);
			}	        
			
			// Decremented whether or not loading succeeded, matching the increment at the start.
			pendingFeeds--;
			boolean removeItemsNotInFeed = bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);//NON-NLS
			{
		        // remove items of this feed that were not updated by this refresh
		        if (success && removeItemsNotInFeed && !appendItems) {
		        	final String where = "channel_id= ? AND last_update < ?";//NON-NLS
		        	final String [] args = {String.valueOf(this.channelId), nowStr};
		        	contentResolver.delete(FeedContract.FeedItems.CONTENT_URI, where, args);
		        }
			}
			if (pendingFeeds == 0) {
				//notify that all feeds have been processed
		        Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.mivorio.dev278432.app416902.intent.action.FEED_PROCESSED");//NON-NLS
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra("URL", feedUrl);//NON-NLS
		        broadcastIntent.putExtra("STARTING", false);//NON-NLS
		        sendBroadcast(broadcastIntent);
			}
		}
	}
}
