/*
 * Stores RSS channels and their entries in a local SQLite database and serves them through a
 * content provider. The static UriMatcher turns each incoming URI into a code; query, doInsert,
 * doUpdate, doDelete, getType and openFile switch on that code to pick a table and, for id paths,
 * add an _id or channel_id condition taken from path segment 1. Inserting an entry first looks for
 * a stored row by guid, then by title, thumbnail and publish date, and updates that row instead of
 * adding a copy. The nested DatabaseHelper creates and migrates the schema and trims old entries
 * as soon as it is built. It shares a static cache directory with the insert path, which names
 * thumbnail files there after entry row ids.
 */
package com.mivorio.dev278432.app416902;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RSSFeedProvider extends SQLiteContentProvider {
    /**
     * Owns schema creation and migration for both tables. The constructor sets the shared static
     * cacheDir and then opens a writable database through cleanOldEntries, so onCreate or
     * onUpgrade runs while the helper is being constructed rather than on the first query.
     */
    static final class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 4 must match the assert and the fall-through chain in onUpgrade. If it is
            // raised without a new case, every upgrade takes the drop-and-recreate branch.
            super(context, "rssfeed.db", null, 4);
            // cacheDir is static, so each helper built here resets the directory that
            // deleteThumbnails and doInsert use for thumbnail files.
            cacheDir = context.getExternalCacheDir();
            cleanOldEntries();
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // title and link are each UNIQUE on their own. A channel that repeats only the title,
            // or only the link, of a stored channel passes the pair lookup in doInsert, then fails
            // the insert, and doInsert raises IllegalStateException.
            db.execSQL("CREATE TABLE rssfeed_channel ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "title TEXT UNIQUE," + "link TEXT UNIQUE,"
                    + "last_update TEXT);");
            // Entries point to channels only through the channel_id value, with no foreign key, so
            // deleting a channel leaves its entries behind. _data holds a thumbnail file path, and
            // _data is the column that openFileHelper reads to find the file for a URI.
            db.execSQL("CREATE TABLE rssfeed_entry ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "channel_id INTEGER," + "title TEXT," + "description TEXT,"
                    + "summary TEXT," + "content TEXT," + "link TEXT," + "pubdate TEXT,"
                    + "updated TEXT," + "author TEXT," + "thumb TEXT,"
                    + "has_been_read boolean," + "media_link TEXT,"
                    + "guid TEXT," + "last_update TEXT," + "_data TEXT);");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            assert newVersion == 4;
            // Only versions 1 through 3 are brought up to 4 in place. Any other oldVersion or
            // newVersion takes the else branch, which drops both tables and all cache files and
            // starts empty.
            if (newVersion == 4 && oldVersion > 0 && oldVersion <= newVersion) {
                // The cases fall through, so an older database gets every later column in order.
                // From version 1 it gains media_link, guid and last_update; from version 3 it
                // gains only last_update.
                switch (oldVersion) {
                    case 1 :
                        // The SQLException is swallowed so that a failing ALTER, such as one for a
                        // column that already exists, does not stop the ALTERs that follow.
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN media_link TEXT");
                        } catch (SQLException e) {
                        }
                        //$FALL-THROUGH$
                    case 2 :
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN guid TEXT");
                        } catch (SQLException e) {
                        }
                        //$FALL-THROUGH$
                    case 3 :
                        try {
                            db.execSQL("ALTER TABLE rssfeed_entry ADD COLUMN last_update TEXT");
                        } catch (SQLException e) {
                        }
                        //$FALL-THROUGH$
                    case 4 :
                }
            } else {
                // Thumbnails are deleted together with the tables because no remaining row would
                // hold their paths.
                db.execSQL("DROP TABLE IF EXISTS rssfeed_channel");
                db.execSQL("DROP TABLE IF EXISTS rssfeed_entry");
                deleteThumbnails();
                this.onCreate(db);
            }
        }

        /**
         * Removes every file directly inside the shared cache directory, not just thumb_ files. It
         * does not recurse, and File.delete fails on a directory that is not empty.
         */
        private static void deleteThumbnails() {
            if (cacheDir.isDirectory()) {
                String children[] = cacheDir.list();
                for (int i = 0; i < children.length; i++) {
                    new File(cacheDir, children[i]).delete();
                }
            }
        }

        // Keeps only the newest 100 entries of every channel that has more than 200
        private void cleanOldEntries() {
            // This call opens or creates the database, which runs onCreate or onUpgrade before the
            // cleanup queries below.
            SQLiteDatabase db = this.getWritableDatabase();
            List<Long> channelIds = new ArrayList<Long>();
            Cursor channelsCursor = db.rawQuery("SELECT * FROM rssfeed_channel", null);
            Cursor entryCursor = null;
            if (channelsCursor != null && channelsCursor.moveToFirst()) {
                do {
                    // Column 0 is _id, because _id is the first column of rssfeed_channel. All ids
                    // are collected before any entry rows are touched.
                    channelIds.add(channelsCursor.getLong(0));
                } while (channelsCursor.moveToNext());
                for (long channelId : channelIds) {
                    SQLiteStatement count = db
                            .compileStatement("SELECT COUNT(*) FROM rssfeed_entry WHERE channel_id="
                                    + String.valueOf(channelId));
                    long numEntries = count.simpleQueryForLong();
                    // The trigger count and the kept count differ. A channel with 250 entries
                    // drops to 100, while one with 200 is left alone, so trimming starts only once
                    // a channel holds more than twice the number kept.
                    if (numEntries > 200) {
                        // The subquery sorts by pubdate, newest first, and LIMIT -1 OFFSET 100
                        // selects every row after the first 100. Because pubdate is TEXT, which
                        // rows count as oldest follows the string order of the stored dates.
                        entryCursor = db
                                .rawQuery(
                                        "SELECT * FROM rssfeed_entry WHERE _id in(" +
                                                " SELECT _id FROM rssfeed_entry WHERE channel_id="
                                                + channelId
                                                + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)",
                                        null);
                        // Each doomed row's thumbnail file is deleted first, because once the rows
                        // are gone nothing records those paths.
                        if (entryCursor.moveToFirst()) {
                            do {
                                final int dataIndex = entryCursor.getColumnIndex("_data");
                                if (dataIndex != -1) {
                                    // An entry stored with an empty _data gives File(""), which
                                    // does not exist, so entries without a thumbnail skip the
                                    // delete.
                                    String oldImageFilename = entryCursor.getString(dataIndex);
                                    File oldImageFile = new File(oldImageFilename);
                                    if (oldImageFile.exists()) {
                                        oldImageFile.delete();
                                    }
                                }
                            } while (entryCursor.moveToNext());
                        }

                        // This reuses the subquery from the cursor above, so it removes the same
                        // rows whose files were just deleted, as long as nothing writes between
                        // the two statements.
                        db.execSQL("DELETE FROM rssfeed_entry WHERE _id in(" +
                                " SELECT _id FROM rssfeed_entry WHERE channel_id="
                                + channelId
                                + " ORDER BY pubdate DESC LIMIT -1 OFFSET 100)");
                    }
                }
            }
            if (channelsCursor != null) {
                channelsCursor.close();
            }
            if (entryCursor != null) {
                entryCursor.close();
            }
        }
    }

    /**
     * Set by each DatabaseHelper constructor. deleteThumbnails clears it, and doInsert builds
     * thumb_<rowId>.bmp paths under it.
     */
    private static File cacheDir;
    private static final UriMatcher uriMatcher;
    // Uri types
    private static final int CHANNELS = 1;
    private static final int CHANNEL_ID = 2;
    private static final int ENTRIES = 3;
    private static final int ENTRY_ID = 4;
    private static final int ENTRY_CHANNEL = 5;
    private static final int ENTRY_IMAGE = 7;

    /**
     * A projection map whitelists the columns a caller may request. Once setProjectionMap is
     * called, asking for a column missing from the map makes SQLiteQueryBuilder throw
     * IllegalArgumentException.
     */
    private static HashMap<String, String> channelProjection;

    private static HashMap<String, String> entryProjection;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // In these patterns # matches one numeric segment, so a path such as entries/abc gets
        // NO_MATCH and reaches the default branches, which throw IllegalArgumentException.
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "channels", CHANNELS);
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "channels/#", CHANNEL_ID);
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "channels/#/icon", ENTRY_IMAGE);
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "entries", ENTRIES);
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "entries/#", ENTRY_ID);
        // entrieslist/# lists the entries of one channel; its second segment is read as the
        // channel id.
        uriMatcher.addURI("com.mivorio.dev278432.app416902.provider.RSSFeed", "entrieslist/#", ENTRY_CHANNEL);

        channelProjection = new HashMap<String, String>();
        channelProjection.put("_id", "_id");
        channelProjection.put("title", "title");
        channelProjection.put("last_update", "last_update");
        channelProjection.put("link", "link");

        entryProjection = new HashMap<String, String>();
        entryProjection.put("_id", "_id");
        entryProjection.put("channel_id", "channel_id");
        entryProjection.put("title", "title");
        entryProjection.put("description", "description");
        entryProjection.put("summary", "summary");
        entryProjection.put("content", "content");
        entryProjection.put("guid", "guid");
        entryProjection.put("link", "link");
        entryProjection.put("pubdate", "pubdate");
        entryProjection.put("updated", "updated");
        entryProjection.put("author", "author");
        entryProjection.put("thumb", "thumb");
        entryProjection.put("has_been_read", "has_been_read");
        entryProjection.put("last_update", "last_update");
        entryProjection.put("media_link", "media_link");
        entryProjection.put("_data", "_data");
    }

    /**
     * Created on the first call to getDatabaseHelper; building it opens the database and trims old
     * entries.
     */
    private DatabaseHelper dbHelper;

    /**
     * Returns the _id, read from column 0, of the first channel whose title and link both equal
     * the arguments, or null when none matches.
     */
    private static Long queryChannelId(SQLiteDatabase db, String title,
            String link) {
        Cursor cursor = null;
        Long channelId = null;
        try {
        	cursor = db.rawQuery("SELECT * FROM rssfeed_channel WHERE title=? AND link=?",
        	        new String[] { title, link});
            if (cursor.moveToFirst()) {
                channelId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return channelId;
    }

    /**
     * Finds a stored entry of the channel by guid, also requiring an equal title when a title is
     * given. The result maps every column of the first matching row to its string value, keyed by
     * column name. It returns null when guid is null or empty, or when no row matches.
     */
    private static Map<String, String> findEntryByGuid(SQLiteDatabase db, long channelId,
            String guid, String title) {
        Map<String, String> ret = null;

        // An empty guid is not searched, since doInsert stores "" for every entry without one and
        // would otherwise match all such entries in the channel.
        if (guid != null && guid.length() > 0) {
            Cursor cursor = null;
            try {
                ArrayList<String> args = new ArrayList<String>();
                args.add(guid);
                args.add(Long.toString(channelId));
                String sqlStatement = "SELECT * FROM rssfeed_entry WHERE guid=? AND channel_id=?";
                if (title != null) {
                    args.add(title);
                    sqlStatement += " AND title=?";
                }
                final String[] sqlArgs = args.toArray(new String[args.size()]);
                cursor = db.rawQuery(sqlStatement, sqlArgs);
                if (cursor.moveToFirst()) {
                    final Long id = cursor.getLong(0);
                    ret = new HashMap<String, String>();
                    ret.put("_id", Long.toString(id));
                    final String lastUpdated = cursor.getString(
                            cursor.getColumnIndexOrThrow("updated"));
                    ret.put("updated", lastUpdated);
                    // The loop starts at 1 because column 0, _id, is already stored. getString
                    // turns numeric columns such as channel_id and has_been_read into text, so a
                    // stored 0 appears as "0".
                    for (int columnIndex = 1; columnIndex < cursor.getColumnCount(); ++columnIndex) {
                        ret.put(cursor.getColumnName(columnIndex), cursor.getString(columnIndex));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return ret;
    }

    /**
     * Fallback match used by doInsert when the guid lookup finds nothing. It requires the same
     * title, channel and thumb, plus the same pubdate when one is given. doInsert always passes a
     * thumb, "" at least.
     */
    private static Map<String, String> findEntryByTitleAndThumb(SQLiteDatabase db,
            long channelId, String title, String pubDate, String thumb) {
        Map<String, String> ret = null;
        Cursor cursor = null;
        try {
            ArrayList<String> args = new ArrayList<String>();
            args.add(title);
            args.add(Long.toString(channelId));
            args.add(thumb);
            String sqlStatement = "SELECT * FROM rssfeed_entry WHERE title=? AND channel_id=? AND thumb=?";
            // doInsert passes null here when the caller set has_date to false. Entries then match
            // on title and thumbnail alone, whatever their pubdate.
            if (pubDate != null) {
                args.add(pubDate);
                sqlStatement += " AND pubdate=?";
            }
            final String[] sqlArgs = args.toArray(new String[args.size()]);
            cursor = db.rawQuery(sqlStatement, sqlArgs);
            if (cursor.moveToFirst()) {
                final Long id = cursor.getLong(0);
                ret = new HashMap<String, String>();
                ret.put("_id", Long.toString(id));
                final String lastUpdated = cursor.getString(
                        cursor.getColumnIndexOrThrow("updated"));
                ret.put("updated", lastUpdated);
                for (int columnIndex = 1; columnIndex < cursor.getColumnCount(); ++columnIndex) {
                    ret.put(cursor.getColumnName(columnIndex), cursor.getString(columnIndex));
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    /**
     * Returns true when any listed field differs between the stored row and the new values.
     * Objects are compared with equals, so a stored "0" against a new Integer 0 counts as changed.
     * Two nulls count as equal, and a field present on only one side counts as changed.
     */
    private static boolean hasChanged(Map<String, String> original, ContentValues updated,
            List<String> fields) {
        boolean ret = false;
        for (String field : fields) {
            Object originalObj = original.get(field);
            Object updatedObj = updated.get(field);
            if (originalObj != null && updatedObj != null) {
                if (!originalObj.equals(updatedObj)) {
                    ret = true;
                }
            } else if (originalObj != updatedObj) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public final int doUpdate(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String table;
        final SQLiteDatabase db = this.sqlHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            // For example, channels/5 with where "title=?" becomes "_id=5 AND (title=?)", and with
            // an empty where it becomes just "_id=5".
            case CHANNEL_ID :
                where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                //$FALL-THROUGH$
            case CHANNELS :
                table = "rssfeed_channel";
                break;
            case ENTRY_ID :
                where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                //$FALL-THROUGH$
            case ENTRIES :
                table = "rssfeed_entry";
                break;
            default :
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.update(table, values, where, whereArgs);
        // Observers are notified with the request URI even when count is 0.
        notifyChange(uri);
        return count;
    }

    @Override
    public final int doDelete(Uri uri, String where, String[] whereArgs) {
        String table;
        final SQLiteDatabase db = this.sqlHelper.getWritableDatabase();
        switch (uriMatcher.match(uri)) {
            case CHANNEL_ID :
                where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                //$FALL-THROUGH$
            case CHANNELS :
                table = "rssfeed_channel";
                break;
            case ENTRY_ID :
                where = "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
                //$FALL-THROUGH$
            case ENTRIES :
                table = "rssfeed_entry";
                break;
            default :
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = db.delete(table, where, whereArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public final SQLiteOpenHelper getDatabaseHelper(Context context) {
        if (dbHelper == null) {
            dbHelper = new DatabaseHelper(context);
        }
        return dbHelper;
    }

    @Override
    public final Uri doInsert(Uri uri, ContentValues values) {
        // has_date is a control flag, not a column. It defaults to true and is removed from
        // values2 so that it never reaches the table; when it is false, the entry match ignores
        // pubdate.
        Boolean bDate = values.getAsBoolean("has_date");
        if (bDate == null) {
            bDate = true;
        }

        final ContentValues values2;
        if (values != null) {
            // Defaults and _data are added to this copy, so the caller's ContentValues is left as
            // it was.
            values2 = new ContentValues(values);
        } else {
            values2 = new ContentValues();
        }
        if (values2.containsKey("has_date")) {
            values2.remove("has_date");
        }

        Long channelId;
        switch (uriMatcher.match(uri)) {
            case CHANNELS :
                String title, link;

                // The title defaults to the system "untitled" string, and link and last_update
                // default to "". The lookup below therefore compares against the same values that
                // would be stored.
                if (!values2.containsKey("title")) {
                    values2.put("title",
                            Resources.getSystem().getString(android.R.string.untitled));
                }
                if (!values2.containsKey("link")) {
                    values2.put("link", "");
                }
                if (!values2.containsKey("last_update")) {
                    values2.put("last_update", "");
                }

                final SQLiteDatabase db = this.sqlHelper.getWritableDatabase();
                title = (String) values2.get("title");
                link = (String) values2.get("link");
                // A channel with the same title and link is reused: its URI is returned, and
                // nothing is written or notified.
                channelId = queryChannelId(db, title, link);
                if (channelId == null) {
                    long rowId = db.insert("rssfeed_channel",
                            "title", values2);
                    if (rowId < 0) {
                        throw new IllegalStateException("could not insert content values: "
                                + values2);
                    }
                    uri = ContentUris.withAppendedId(FeedContract.ChannelUris.CONTENT_URI, rowId);
                    assert uri != null;
                    notifyChange(uri);
                } else {
                    uri = ContentUris.withAppendedId(FeedContract.ChannelUris.CONTENT_URI, channelId);
                }
                return uri;

            case ENTRIES :
				// channel_id defaults to 0. AUTOINCREMENT ids start at 1, so such an entry belongs
				// to no stored channel.
				if (!values2.containsKey("channel_id")) {
					values2.put("channel_id", 0);
				}
				if (!values2.containsKey("title")) {
					values2.put("title", Resources.getSystem().getString(android.R.string.untitled));
				}
				if (!values2.containsKey("description")) {
					values2.put("description", "");
				}
				if (!values2.containsKey("summary")) {
					values2.put("summary", "");
				}
				if (!values2.containsKey("content")) {
					values2.put("content", "");
				}
				if (!values2.containsKey("link")) {
					values2.put("link", "");
				}
				if (!values2.containsKey("pubdate")) {
					// If we don't have a pubdate we fall back to 'now'
					values2.put("pubdate", FeedDates.nowString());
				}
				if (!values2.containsKey("updated")) {
					values2.put("updated", "");
				}
				if (!values2.containsKey("thumb")) {
					values2.put("thumb", "");
				}
				if (!values2.containsKey("has_been_read")) {
					values2.put("has_been_read", false);
				}
                // Read after the defaults are applied, so a missing updated counts as empty. This
                // flag picks which update path an existing entry takes below.
                final boolean hasUpdated = !values2.get("updated").equals("");
				if (!values2.containsKey("media_link")) {
					values2.put("media_link","");
				}
                if (!values2.containsKey("guid")) {
                    values2.put("guid", "");
                }
                // last_update is replaced both when it is missing and when it is empty, so every
                // stored entry has a value.
                if (!values2.containsKey("last_update") ||
                        values2.get("last_update").equals("")) {
                    // If we don't have a valid last update we use 'now'
                    values2.put("last_update", FeedDates.nowString());
                }

                final SQLiteDatabase db2 = this.sqlHelper.getWritableDatabase();
                // If this entry already exists we do an update instead of insert

				channelId = values2.getAsLong("channel_id");
				String title2 = (String)values2.get("title");
				String guid = (String) values2.get("guid");
				String thumbUrl = (String)values2.get("thumb");

                // Matching order: guid with title first, then title, thumb and, unless has_date is
                // false, pubdate.
                Map<String, String> entry = findEntryByGuid(db2, channelId, guid, title2);
                Long id = null;

				if (entry == null) {
                    String pubDate2 = null;
                    if (bDate) {
                        pubDate2 = (String)values2.get("pubdate");
                    }
					entry = findEntryByTitleAndThumb(db2, channelId, title2, pubDate2, thumbUrl);
				}

				if (entry == null) {
					// The thumbnail path depends on the new rowId, which exists only after the
					// insert, so _data is written by a second update. For example, rowId 42 with a
					// thumb URL gives cacheDir/thumb_42.bmp, and no thumb gives "".
					try {
						// Insert new entry
                        long rowId = db2.insert("rssfeed_entry",
                                "title", values2);
                        if (rowId < 0) {
                            throw new IllegalStateException(
                                    "could not insert content values: " + values2);
                        }
                        uri = ContentUris.withAppendedId(FeedContract.EntryUris.CONTENT_URI, rowId);

                        // Only the path is stored here; this code does not create the file itself.
                        if (thumbUrl != null && !thumbUrl.equals("")) {
                            if (cacheDir.exists() == false) {
                                // Ensures the directory exists for whatever later writes the file
                                // at this path.
                                cacheDir.mkdirs();
                            }
                            final File convertedImageFile = new File(cacheDir, "thumb_" + rowId
                                    + ".bmp");
                            values2.put("_data", convertedImageFile.getPath());
                        } else {
                            values2.put("_data", "");
                        }

                        // Execute update to attach thumbnail
                        db2.update(
                                "rssfeed_entry", values2,
                                "_id=?", new String[] {
                                        String.valueOf(rowId)
                                });

                        assert uri != null;
                        notifyChange(uri);
                        return uri;
                	} catch (Exception e) {
                		e.getMessage();
                	}
				} else {
                    final String strId = entry.get("_id");
                    if (strId != null) {
                        id = Long.parseLong(strId);
                    }
                    // When the feed supplies an updated value, the row is always rewritten with
                    // values2. Observers are notified only when the stored updated string is
                    // missing or differs; an equal string means a silent write.
                    if (hasUpdated && id != null) {
                        final String oldUpdated = entry.get("updated");
                        final String newUpdated = (String) values2.get("updated");
                        uri = ContentUris.withAppendedId(FeedContract.EntryUris.CONTENT_URI, id);

                        db2.update("rssfeed_entry", values2,
                                "_id=?",
                                new String[] {
                                        String.valueOf(id)
                                });
                        assert uri != null;
                        if (oldUpdated != null) {
                            oldUpdated.equals(newUpdated);
                        }
                        if (oldUpdated != null && oldUpdated.equals(newUpdated)) {
                            // no changes
                        } else {
                            notifyChange(uri);
                        }
                    } else {
                        // Without an updated value, change is judged field by field. A difference
                        // in any of these fields writes the row and notifies observers. A
                        // difference only in description, summary, content, link, author or
                        // last_update writes the row without notifying.
                        final List<String> fields = Arrays.asList(new String[] {
                        		"title",
                        		"pubdate",
                        		"updated",
                        		"thumb",
                        		"media_link",
                        });
                        boolean needsUdate = hasChanged(entry, values2, fields);

                        // Because of short-circuit evaluation, the second hasChanged runs only
                        // when needsUdate is false.
                        if (needsUdate || hasChanged(entry, values2, Arrays.asList(new String[] {
                                "description",
                                "summary",
                                "content",
                                "link",
                                "author",
                                "last_update",
                        }))) {
                        	// Update any changed data in existing entry
                            uri = ContentUris.withAppendedId(FeedContract.EntryUris.CONTENT_URI, id);

                            // values2 carries no _data unless the caller supplied one, so this
                            // update normally keeps the stored thumbnail path.
                            db2.update("rssfeed_entry", values2,
                                    "_id=?",
                                    new String[] {
                                            String.valueOf(id)
                                    });

                            assert uri != null;
                            if (needsUdate) {
                                notifyChange(uri);
                            }
                        }
                    }
				}

                // Reached for an existing entry; its URI is returned whether or not the row was
                // rewritten.
                return ContentUris.withAppendedId(FeedContract.EntryUris.CONTENT_URI, id);

            default :
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHANNEL_ID :
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.channel";

            case CHANNELS :
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.channel";

            case ENTRY_ID :
                return "vnd.android.cursor.item/vnd.mivorio.rssfeed.entry";

            case ENTRIES :
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

            case ENTRY_CHANNEL :
                return "vnd.android.cursor.dir/vnd.mivorio.rssfeed.entry";

            default :
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (uriMatcher.match(uri) != ENTRY_ID) {
            throw new IllegalArgumentException("openFile only supported for entry id");
        }

        try {
            return openFileHelper(uri, mode);
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException();
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String orderBy2 = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            case CHANNELS :
                qb.setTables("rssfeed_channel");
                qb.setProjectionMap(channelProjection);
                break;

            case CHANNEL_ID :
                qb.setTables("rssfeed_channel");
                // The single-row queries set no projection map, so every projection column is
                // passed through unchecked.
                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;

            case ENTRIES :
                qb.setTables("rssfeed_entry");
                qb.setProjectionMap(entryProjection);
                orderBy2 = "pubdate DESC";
                break;

            case ENTRY_CHANNEL :
                qb.setTables("rssfeed_entry");
                // For example, entrieslist/7 adds channel_id=7, which SQLiteQueryBuilder combines
                // with any caller selection.
                qb.appendWhere("channel_id="
                        + uri.getPathSegments().get(1)); // Channel ID is in 2nd segment
                qb.setProjectionMap(entryProjection);
                orderBy2 = "pubdate DESC";
                break;

            case ENTRY_ID :
                qb.setTables("rssfeed_entry");
                qb.appendWhere("_id="
                        + uri.getPathSegments().get(1));
                break;

            default :
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        if (!TextUtils.isEmpty(sortOrder)) {
            orderBy = sortOrder;
        } else {
            orderBy = orderBy2;
        }

        SQLiteDatabase db = this.sqlHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null,
                null, orderBy);
        // Registers the cursor for change notifications on the request URI, so list queries are
        // told when notifyChange is called for that URI or its descendants.
        c.setNotificationUri(this.getContext().getContentResolver(), uri);
        return c;
    }
}
