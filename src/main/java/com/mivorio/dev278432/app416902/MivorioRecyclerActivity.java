/*
 * Base screen that sets up the shared RecyclerView once MivorioActivity.onCreate has put the
 * layout in place: a linear or grid layout manager chosen by the hooks, and the adapter from
 * createAdapter. Loaded cursors go in through swapCursor, which expects that adapter to be an
 * RssListAdapter.
 */
package com.mivorio.dev278432.app416902;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the screens that list feed rows: it finds the layout's RecyclerView (id recycler),
 * lays it out as the subclass's hooks say, and hands the loaded cursor to the subclass's adapter.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    protected RecyclerView recyclerView;

    protected abstract RecyclerView.Adapter createAdapter();

    /** Binds one row of the cursor to an item view. */
    public abstract ItemBindingUtils getItemBindingUtils();

    /** Layout style 0 is a list; any other a grid of getLayoutColumns() columns. */
    protected abstract int getLayoutStyle();

    protected abstract int getLayoutColumns();

    // Span and decoration hooks the screens supply; neither layout above reads them.
    protected abstract float getLayoutMinSpanSize();

    protected abstract float getLayoutMaxSpanSize();

    protected abstract boolean getLayoutMatchNaturalSpanSize();

    protected abstract int getLayoutMinSpans();

    protected abstract int getLayoutMaxSpansPortrait();

    protected abstract int getLayoutMaxSpansLandscape();

    protected abstract int getDecorationType();

    protected abstract float getDecorationSize();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must contain a RecyclerView with id recycler; without one this is
        // null and the next line throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Example: style 0 gives a single column whatever getLayoutColumns returns; style 2 with 3
        // columns gives a three-column grid.
        recyclerView.setLayoutManager(getLayoutStyle() == 0 ? new LinearLayoutManager(this)
                : new GridLayoutManager(this, getLayoutColumns()));
        recyclerView.setAdapter(createAdapter());
    }

    /**
     * Call only after onCreate; an adapter of any other type makes this cast throw
     * ClassCastException.
     */
    protected void swapCursor(Cursor cursor) {
        ((RssListAdapter) recyclerView.getAdapter()).swapCursor(cursor);
    }
}
