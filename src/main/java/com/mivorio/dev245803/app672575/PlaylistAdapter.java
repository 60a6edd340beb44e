/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses back to its owner by
 * position. The adapter holds the playlist and a cache snapshot, and either can be swapped through
 * its setter, which rebinds every row. Each RowHolder is inflated from the given layout and
 * registers itself as its row's click and context-menu listener. When an event fires, the holder
 * looks up its current adapter position and passes it to the matching listener. With no playlist
 * there are no rows.
 */
package com.mivorio.dev245803.app672575;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist, one row per track from the row layout it is given: title, date (or description),
 * the cache status and the now-playing mark. A tap goes to the {@link ItemClickListener}; a long press
 * opens the row's context menu, which the {@link ContextMenuListener} fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Gets the holder's getAdapterPosition() at the moment of the tap, so it can be
     * RecyclerView.NO_POSITION (-1) if the row is being removed or the layout is still pending.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called each time a row's context menu is built; the menu is empty until this fills it.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row. It must contain the views with ids row_title,
     * row_subtitle, row_status and row_now_playing, or binding a row fails on a null view.
     */
    private final int rowLayout;
    private Playlist playlist;
    private CacheSnapshot cache;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, CacheSnapshot cache,
                           int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.cache = cache;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // With no diff, every visible row is rebound, which also moves the now-playing mark.
        notifyDataSetChanged();
    }

    /** Where the rows read the cache status from; null shows none. */
    public void setCache(CacheSnapshot cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Returns null when no playlist is set; otherwise the item comes from Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Gives zero rows when the playlist is null, so onBindViewHolder never runs without a
        // playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // applies the layout params from the XML.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Falls back to the description when the date is null or empty; for example, date "" with
        // description "Live set" shows "Live set".
        holder.subtitle.setText(item.date != null && item.date.length() > 0 ? item.date : item.description);
        // The status is left blank when no cache snapshot is set.
        holder.status.setText(cache != null ? cache.getStatus(item.uri).getLabel(context) : "");
        // GONE rather than INVISIBLE, so rows that are not playing keep no space for the mark.
        holder.nowPlaying.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView subtitle;
        final TextView status;
        final View nowPlaying;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            subtitle = (TextView) row.findViewById(R.id.row_subtitle);
            status = (TextView) row.findViewById(R.id.row_status);
            nowPlaying = row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
