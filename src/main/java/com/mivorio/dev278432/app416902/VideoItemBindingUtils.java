/*
 * Supplies a video row's summary from the cursor's description column; a cursor without that
 * column throws IllegalArgumentException.
 */
package com.mivorio.dev278432.app416902;

import android.database.Cursor;

/**
 * Binding of video rows: the summary is the video's description, which is plain text.
 */
public class VideoItemBindingUtils extends ItemBindingUtils {

    @Override
    protected String getSummary(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow("description"));
    }
}
