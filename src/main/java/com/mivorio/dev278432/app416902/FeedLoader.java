/*
 * Fetches YouTube Data API answers and inserts one content row per video. loadChannels finds a
 * channel's uploads playlist and passes it to loadPlaylistItems; that method and loadSearchResults
 * both run loadVideos. loadVideos adds the key and an optional page token, inserts the rows and
 * stores the next token in SharedPreferences under the channel id. A false result comes with
 * errorMessage set by setError.
 */
package com.mivorio.dev278432.app416902;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Loads one page of videos from the YouTube Data API v3 (channels, playlistItems or search) into
 * FeedContract.FeedItems. The next page's token is kept per channel, so that a next-page load
 * continues where the last one ended. Error codes: 50 the answer could not be had or read, 51 the
 * URL names none of the three calls.
 */
public class FeedLoader {
    /**
     * Read from resources once and added as the key query parameter on every request.
     */
    String apiKey;
    /**
     * Written only by setError; a successful load does not reset it.
     */
    String errorMessage;
    private final Context context;
    /**
     * Maps String.valueOf(channelId) to the nextPageToken of that channel's last loaded page; a
     * missing key means there is no further page.
     */
    private final SharedPreferences pageTokens;

    public FeedLoader(Context context) {
        this.context = context;
        apiKey = context.getString(R.string.youtube_api_key);
        pageTokens = context.getSharedPreferences("com.mivorio.dev278432.app416902.YouTubePageTokens", Context.MODE_PRIVATE);
    }

    public void setError(int code) {
        // The string resource takes the code as its format argument, for example 50.
        errorMessage = context.getString(R.string.youtube_load_error, code);
    }

    /** Lists the channel's uploads playlist. */
    public boolean loadChannels(Uri uri, long channelId, ContentResolver cr, boolean append) {
        JSONObject answer = fetch(uri.buildUpon().appendQueryParameter("key", apiKey).build());
        if (answer == null) {
            return false;
        }
        // Only the first channel in items is used; a missing or empty items array counts as error
        // 50.
        JSONObject channel = answer.optJSONArray("items") == null ? null : answer.optJSONArray("items").optJSONObject(0);
        if (channel == null) {
            setError(50);
            return false;
        }
        String uploads = channel.optJSONObject("contentDetails").optJSONObject("relatedPlaylists").optString("uploads");
        // A path ending in "/channels" becomes one ending in "/playlistItems". clearQuery drops
        // the channel request's own parameters, including the key that loadVideos adds back, so
        // the playlist request carries only part=snippet, playlistId and key.
        Uri playlist = uri.buildUpon().path(uri.getPath().replace("/channels", "/playlistItems")).clearQuery()
                .appendQueryParameter("part", "snippet").appendQueryParameter("playlistId", uploads).build();
        return loadPlaylistItems(playlist, channelId, cr, append);
    }

    public boolean loadPlaylistItems(Uri uri, long channelId, ContentResolver cr, boolean append) {
        return loadVideos(uri, channelId, cr, append);
    }

    public boolean loadSearchResults(Uri uri, long channelId, ContentResolver cr, boolean append) {
        return loadVideos(uri, channelId, cr, append);
    }

    private boolean loadVideos(Uri uri, long channelId, ContentResolver cr, boolean append) {
        String key = String.valueOf(channelId);
        // Without append no pageToken is sent, so the first page is loaded again and its
        // nextPageToken replaces any stored one.
        Uri.Builder request = uri.buildUpon().appendQueryParameter("key", apiKey);
        if (append) {
            // The last page had no next one: nothing more to load.
            if (!pageTokens.contains(key)) {
                return true;
            }
            // Example: a first load stores token T, and the next append sends pageToken=T. If that
            // page's answer has no nextPageToken the key is removed, so a further append returns
            // true at once without making a request.
            request.appendQueryParameter("pageToken", pageTokens.getString(key, ""));
        }
        JSONObject answer = fetch(request.build());
        if (answer == null) {
            return false;
        }
        JSONArray items = answer.optJSONArray("items");
        // A missing items array inserts nothing, but the stored token is still updated below.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject snippet = item.optJSONObject("snippet");
            // playlistItems name the video in the snippet, search results in the id.
            JSONObject videoRef = snippet.has("resourceId") ? snippet.optJSONObject("resourceId") : item.optJSONObject("id");
            String videoId = videoRef == null ? "" : videoRef.optString("videoId");
            if (videoId.equals("")) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("channel_id", channelId);
            values.put("title", snippet.optString("title"));
            values.put("description", snippet.optString("description"));
            // The video id also serves as the guid, and the watch link is built from it.
            values.put("link", "https://www.youtube.com/watch?v=" + videoId);
            values.put("guid", videoId);
            Date date = FeedDates.parse(snippet.optString("publishedAt"));
            if (date != null) {
                values.put("pubdate", FeedDates.format(date));
            }
            // has_date marks whether pubdate was set; when the date did not parse, pubdate is left
            // out of the row.
            values.put("has_date", date != null);
            JSONObject thumbnails = snippet.optJSONObject("thumbnails");
            // The medium thumbnail is preferred, then default; with neither, thumb is stored as an
            // empty string.
            JSONObject thumb = thumbnails == null ? null
                    : thumbnails.has("medium") ? thumbnails.optJSONObject("medium") : thumbnails.optJSONObject("default");
            values.put("thumb", thumb == null ? "" : thumb.optString("url"));
            cr.insert(FeedContract.FeedItems.CONTENT_URI, values);
        }
        String next = answer.optString("nextPageToken");
        if (next.equals("")) {
            // commit() writes synchronously, so a call made right after this one sees the new
            // token or its removal.
            pageTokens.edit().remove(key).commit();
        } else {
            pageTokens.edit().putString(key, next).commit();
        }
        return true;
    }

    /** The JSON answer of the API, or null with error 50. */
    private JSONObject fetch(Uri uri) {
        try (InputStream in = new URL(uri.toString()).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8 KB chunks until the stream ends, holding the whole answer in memory
            // before parsing it.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            // An unreachable host, an HTTP error status (for which openStream throws) or text that
            // is not a JSON object all end here as error 50.
            setError(50);
            return null;
        }
    }
}
