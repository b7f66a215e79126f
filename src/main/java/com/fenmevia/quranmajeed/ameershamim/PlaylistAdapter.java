/*
 * Feeds a RecyclerView from a Playlist, taking the row count and each row's text from it. A row
 * shows its marker only when its position equals the playlist's current index. Each ViewHolder
 * registers itself as its row's click and context-menu listener and passes the adapter position to
 * the two listeners, which may be null. setPlaylist swaps the data and redraws every row, and a
 * null playlist gives an empty list.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, with a marker on the current
 * track. A tap goes to the ItemClickListener; a long press opens a context menu that the
 * ItemContextMenuListener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void buildItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * May be null; every read below checks for it, so a null playlist shows no rows rather than
     * failing.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn, because any row's text or the current-track marker may differ
        // between the old and new playlist.
        notifyDataSetChanged();
    }

    /**
     * Null for a position outside the playlist.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Read only when the row is bound, so the marker moves only when rows are bound again, for
        // example after setPlaylist.
        boolean current = playlist != null && playlist.getCurrentIndex() == position;
        holder.titleView.setText(item != null ? item.title : "");
        holder.descriptionView.setText(item != null ? item.description : "");
        // A null or empty description hides its view with GONE, so the row collapses to the title;
        // the marker below uses INVISIBLE, which keeps its space in every row.
        holder.descriptionView.setVisibility(item != null && item.description != null
                && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.currentView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View currentView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.playlist_item_title);
            descriptionView = (TextView) itemView.findViewById(R.id.playlist_item_description);
            currentView = itemView.findViewById(R.id.playlist_item_current);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or the data changed but is not yet laid out, so the listener has to
                // check it, as Podcast31615 does with position < 0.
                itemClickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                // The position has the same caveat as in onClick; with a null listener no items
                // are added to the menu.
                contextMenuListener.buildItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
