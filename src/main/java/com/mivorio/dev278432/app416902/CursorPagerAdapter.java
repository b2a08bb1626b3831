/*
 * Pages fragments from a cursor: changeCursor() swaps the cursor and refreshes, getCount() reads
 * its row count, and getItem() positions it before the subclass builds the page.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pager adapter with one page per cursor row; the subclass builds the page's fragment from the
 * row the cursor sits on.
 */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
    }

    public abstract Fragment createFragment(Cursor cursor);

    public void changeCursor(Cursor cursor) {
        // The old cursor is dropped, not closed, so closing it stays with whoever opened it; a
        // null cursor gives zero pages.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public int getCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // All pages share one cursor, so createFragment must read the row's values now, before
        // another getItem moves it.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }
}
