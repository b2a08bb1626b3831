/*
 * Backs a RecyclerView with a Cursor that swapCursor supplies: each row inflates rss_list_item and
 * is bound after the shared cursor is moved to its position. The same cursor serves the click
 * handlers, which move it to the tapped row before calling a listener, so a listener should read
 * that row before anything else moves the cursor.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lists the rows of a feed cursor with layout rss_list_item, bound by the screen's
 * ItemBindingUtils. A tap and the share button go to the listeners with the cursor on the row;
 * without a share listener the button is hidden.
 */
public class RssListAdapter extends RecyclerView.Adapter<RssListAdapter.ViewHolder> {
    private final MivorioRecyclerActivity activity;
    private final FeedListCallbacks.ItemClickListener clickListener;
    private final FeedListCallbacks.ItemShareListener shareListener;
    /**
     * Null until swapCursor is called; getItemCount then reports 0, so no row is bound or tapped.
     */
    private Cursor cursor;

    public RssListAdapter(Context context, FeedListCallbacks.ItemClickListener clickListener,
            FeedListCallbacks.ItemShareListener shareListener, boolean refreshEnabled, String aspectRatio) {
        // The context must be a MivorioRecyclerActivity, or the cast throws ClassCastException.
        this.activity = (MivorioRecyclerActivity) context;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
    }

    public void swapCursor(Cursor cursor) {
        // The previous cursor is dropped without being closed; its lifetime stays with the caller.
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time, so a recycled holder reports the row it
                // currently shows.
                int position = holder.getAdapterPosition();
                cursor.moveToPosition(position);
                clickListener.onItemClick(cursor, position);
            }
        });
        View share = holder.itemView.findViewById(R.id.share);
        // Fixed when the holder is made, since shareListener never changes.
        share.setVisibility(shareListener == null ? View.GONE : View.VISIBLE);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                cursor.moveToPosition(position);
                shareListener.onItemShare(cursor, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        activity.getItemBindingUtils().bindItem(holder.itemView, cursor);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
