/*
 * Declares the two callbacks a feed list raises for a row, tapping it or sharing it; each is
 * passed the list's cursor together with the row's position.
 */
package com.mivorio.dev278432.app416902;

import android.database.Cursor;

/**
 * What a feed list tells its screen: an item was tapped or its share button was pressed. The
 * cursor sits on the item's row.
 */
public final class FeedListCallbacks {
    private FeedListCallbacks() {
    }

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }
}
