/*
 * Turns an RSS row's summary, or its description when the summary is blank, into trimmed plain
 * text for the list.
 */
package com.mivorio.dev278432.app416902;

import android.database.Cursor;
import android.text.Html;

/**
 * Binding of RSS rows: the summary is the entry's summary, else its description, as plain text.
 */
public class DefaultItemBindingUtils extends ItemBindingUtils {

    @Override
    protected String getSummary(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so both
        // columns must be in the cursor's projection.
        String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if (summary == null || summary.equals("")) {
            summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        // fromHtml drops the markup and decodes entities; trim removes the whitespace left around
        // the text.
        return Html.fromHtml(summary).toString().trim();
    }
}
