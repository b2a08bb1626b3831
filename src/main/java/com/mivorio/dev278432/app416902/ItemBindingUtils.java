/*
 * Fills a feed row from a cursor: the title and a relative date come straight from the columns,
 * the summary from the subclass and the thumbnail from a background download. A column missing
 * from the cursor makes getColumnIndexOrThrow throw IllegalArgumentException. The thumbnail URL is
 * kept in the view's tag, so a download that finishes after the view was rebound to another row is
 * dropped.
 */
package com.mivorio.dev278432.app416902;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Binds one feed row to an rss_list_item view: title, date relative to now, the subclass's
 * summary text, and the thumbnail loaded from its URL.
 */
public abstract class ItemBindingUtils {

    protected abstract String getSummary(Cursor cursor);

    public void bindItem(View view, Cursor cursor) {
        ((TextView) view.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        // A pubdate that FeedDates cannot parse gives null, and the date text is then left empty.
        Date date = FeedDates.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        ((TextView) view.findViewById(R.id.date)).setText(date == null ? "" : FeedDates.relativeTime(date, new Date()));
        ((TextView) view.findViewById(R.id.summary)).setText(getSummary(cursor));
        bindThumb((ImageView) view.findViewById(R.id.thumb), cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
    }

    private static void bindThumb(final ImageView view, final String url) {
        // The tag tells a late download whether the view still shows this row.
        view.setTag(url);
        // Clears the picture first so a reused view never shows the previous row's thumbnail while
        // the new one loads.
        view.setImageDrawable(null);
        // An empty URL hides the thumbnail and starts no download.
        view.setVisibility(url.equals("") ? View.GONE : View.VISIBLE);
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // THREAD_POOL_EXECUTOR lets several thumbnails download at once instead of one after
        // another on AsyncTask's default serial executor; nothing is cached, so each bind
        // downloads again.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try (InputStream in = new URL(url).openStream()) {
                    return BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    // A failed download gives null, which onPostExecute sets as an empty picture;
                    // decodeStream also gives null for data it cannot decode.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (url.equals(view.getTag())) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
