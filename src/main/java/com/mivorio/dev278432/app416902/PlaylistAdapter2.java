/*
 * Adapts a Playlist to a RecyclerView. The row count and contents come straight from the playlist
 * held, and each row's listeners, set once when its holder is made, pass the holder's position at
 * the time of the event to the station's callbacks. The adapter does not watch the playlist, so a
 * caller must notify it when tracks or the current index change; setPlaylist does this for a new
 * playlist.
 */
package com.mivorio.dev278432.app416902;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a station's playlist, one row per track in the station's row layout (ids row_title and
 * row_description), the current track in bold. A tap goes to the station's ItemClickListener, a
 * long press builds the row's context menu through its ContextMenuListener.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutResId;
    /**
     * May be null; the count is then 0, so onBindViewHolder is never reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter2(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                            Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // An anonymous subclass because RecyclerView.ViewHolder is abstract; no views are cached
        // in it, so each bind looks up the row views again.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutResId, parent, false)) {
        };
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAdapterPosition is read at tap time, so a row that has moved since binding
                // reports its current place; it is NO_POSITION (-1) while the holder waits for
                // layout after a data change, and that -1 is passed on.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
                menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        TextView title = (TextView) holder.itemView.findViewById(R.id.row_title);
        title.setText(item.title);
        // Bold marks only the current track; a changed current index shows only after the rows are
        // rebound.
        title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        TextView description = (TextView) holder.itemView.findViewById(R.id.row_description);
        description.setText(item.description);
        // An empty description hides its view, so the row shows only the title.
        description.setVisibility(item.description.length() > 0 ? View.VISIBLE : View.GONE);
    }
}
