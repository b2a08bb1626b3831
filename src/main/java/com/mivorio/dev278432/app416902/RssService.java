/*
 * Each intent is handled on the IntentService worker thread. The feed is streamed through a pull
 * parser, and every item or entry becomes one ContentValues row stamped with the channel id and
 * the fetch's start time. Only after a complete parse is that time saved as the channel's refresh
 * date and, if asked, are older rows deleted. A failed fetch only posts a short toast;
 * FEED_PROCESSED follows either way.
 */
package com.mivorio.dev278432.app416902;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Xml;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

/**
 * Fetches one RSS 2.0 or Atom feed and writes its items as entries of the channel into
 * RSSFeedProvider, announcing the start and the end with the FEED_STARTING and FEED_PROCESSED
 * broadcasts that RSSActivityBase listens for. Twin of YouTubeService.
 */
public class RssService extends IntentService {
    /**
     * Created in onCreate on the main thread, so posted toasts run on a thread with a Looper
     * instead of the worker thread.
     */
    private Handler handler;

    public RssService() {
        super("RssService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        Bundle bundle = workIntent.getExtras();
        // An intent without extras is ignored entirely; neither broadcast is sent.
        if (bundle == null) {
            return;
        }
        String feedUrl = bundle.getString("URL");
        // getLong returns 0 when CHANNEL_ID is missing, so rows would then be filed under channel
        // 0.
        long channelId = bundle.getLong("CHANNEL_ID");
        sendFeedBroadcast("com.mivorio.dev278432.app416902.intent.action.FEED_STARTING", feedUrl, true);

        // Entries of this fetch are stamped with its start; once it succeeds, RSSContentActivity
        // reads it back to show only the items of the latest update.
        String now = FeedDates.nowString();
        try {
            // A malformed URL or a network failure throws an IOException here, which skips both
            // the refresh date and the deletion.
            InputStream in = new URL(feedUrl).openStream();
            try {
                parseFeed(in, channelId, bundle.getBoolean("MEDIA_SUPPORT", false), now);
            } finally {
                in.close();
            }
            getSharedPreferences("com.mivorio.dev278432.app416902.RssRefreshDates", Context.MODE_PRIVATE)
                    .edit().putString(String.valueOf(channelId), now).commit();
            // Every row written by this fetch carries last_update equal to now, so rows of the
            // channel whose stamp sorts below now were not written by it.
            if (bundle.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false)) {
                getContentResolver().delete(FeedContract.EntryUris.CONTENT_URI, "channel_id= ? AND last_update < ?",
                        new String[] {String.valueOf(channelId), now});
            }
        } catch (IOException | XmlPullParserException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            });
        }
        sendFeedBroadcast("com.mivorio.dev278432.app416902.intent.action.FEED_PROCESSED", feedUrl, false);
    }

    private void sendFeedBroadcast(String action, String feedUrl, boolean starting) {
        Intent broadcastIntent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("URL", feedUrl);
        broadcastIntent.putExtra("STARTING", starting);
        sendBroadcast(broadcastIntent);
    }

    /** Inserts each item (RSS) or entry (Atom) of the feed as one row of the channel. */
    private void parseFeed(InputStream in, long channelId, boolean mediaSupport, String now)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        // Without namespace processing a prefixed tag keeps its prefix: media:thumbnail, dc:date ...
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser detect the encoding from the document.
        parser.setInput(in, null);
        // Null outside an item, so tags of the channel itself, such as its title, are ignored.
        ContentValues item = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            String name = parser.getName();
            boolean isItem = "item".equals(name) || "entry".equals(name);
            if (event == XmlPullParser.START_TAG && isItem) {
                item = new ContentValues();
            } else if (event == XmlPullParser.START_TAG && item != null) {
                readField(parser, name, item, mediaSupport);
            } else if (event == XmlPullParser.END_TAG && isItem && item != null) {
                // Example: an Atom entry with only updated gets that value as pubdate too, and the
                // updated key is still inserted.
                if (!item.containsKey("pubdate") && item.containsKey("updated")) {
                    item.put("pubdate", item.getAsString("updated"));
                }
                // Without a date the provider dates the row now and matches it without one.
                item.put("has_date", item.containsKey("pubdate"));
                item.put("channel_id", channelId);
                item.put("last_update", now);
                // Each item is inserted as soon as it ends, so a parse error later in the feed
                // leaves earlier items stored while the refresh date is not saved.
                getContentResolver().insert(FeedContract.EntryUris.CONTENT_URI, item);
                item = null;
            }
        }
    }

    private static void readField(XmlPullParser parser, String name, ContentValues item, boolean mediaSupport)
            throws XmlPullParserException, IOException {
        // type becomes the string "null" when the attribute is absent, so the startsWith checks
        // below never see null.
        String url = parser.getAttributeValue(null, "url");
        String type = String.valueOf(parser.getAttributeValue(null, "type"));
        switch (name) {
            case "title":
            case "description":
            case "summary":
                item.put(name, readText(parser));
                break;
            case "content:encoded":
            case "content":
                item.put("content", readText(parser));
                break;
            // readText joins nested text, so <author><name>Ann</name></author> gives "Ann".
            case "author":
            case "dc:creator":
                item.put("author", readText(parser));
                break;
            case "guid":
            case "id":
                item.put("guid", readText(parser));
                break;
            case "link":
                // Atom gives the link as the href of the alternate link, RSS as text.
                String href = parser.getAttributeValue(null, "href");
                String rel = parser.getAttributeValue(null, "rel");
                if (href == null) {
                    item.put("link", readText(parser));
                } else if (rel == null || rel.equals("alternate")) {
                    item.put("link", href);
                }
                break;
            case "pubDate":
            case "published":
            case "dc:date":
            case "updated":
                Date date = FeedDates.parse(readText(parser));
                if (date != null) {
                    // updated is kept apart so that parseFeed prefers a published, pubDate or
                    // dc:date value; among those the last one read wins.
                    item.put(name.equals("updated") ? "updated" : "pubdate", FeedDates.format(date));
                }
                break;
            case "media:thumbnail":
                // Overwrites any thumb set earlier; a missing url attribute puts a null value
                // under thumb.
                item.put("thumb", url);
                break;
            case "media:content":
            case "enclosure":
                if (url == null) {
                    break;
                }
                // An image becomes the thumbnail only if none was set; audio or video is kept only
                // with media support on. Example: an audio/mpeg enclosure with media support off
                // is dropped.
                if ((type.startsWith("image/") || "image".equals(parser.getAttributeValue(null, "medium")))
                        && !item.containsKey("thumb")) {
                    item.put("thumb", url);
                } else if (mediaSupport && (type.startsWith("audio/") || type.startsWith("video/"))) {
                    item.put("media_link", url);
                }
                break;
            default:
                break;
        }
    }

    /** The text inside the current tag, nested tags included; leaves the parser on its end tag. */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int depth = parser.getDepth();
        // An end tag reports the depth of its start tag, so nested end tags are deeper and the
        // loop stops only at this tag's own end; <title>a<b>c</b>d</title> gives "acd".
        while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (parser.getEventType() == XmlPullParser.TEXT) {
                text.append(parser.getText());
            }
        }
        return text.toString().trim();
    }
}
