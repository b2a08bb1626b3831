/*
 * Builds a feed list adapter whose item tap opens the row's link column through IntentHelper. When
 * no installed app can open it, a short toast shows instead.
 */
package com.mivorio.dev278432.app416902;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.database.Cursor;
import android.widget.Toast;

/**
 * The list of a YouTube screen: the feed list without a share button, where a tap opens the
 * video's watch URL outside the app.
 */
public class VideoListAdapter extends RssListAdapter {

    public VideoListAdapter(final Context context, String aspectRatio) {
        super(context, new FeedListCallbacks.ItemClickListener() {
            @Override
            public void onItemClick(Cursor cursor, int position) {
                try {
                    IntentHelper.openUrl(context, cursor.getString(cursor.getColumnIndexOrThrow("link")));
                } catch (ActivityNotFoundException anf) {
                    // Only a missing handler is caught; other exceptions from openUrl propagate
                    // out of the click.
                    Toast.makeText(context, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        }, null, false, aspectRatio);
    }
}
