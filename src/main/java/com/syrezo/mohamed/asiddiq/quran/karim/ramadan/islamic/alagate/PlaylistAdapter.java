/*
 * Feeds a RecyclerView from a Playlist. onCreateViewHolder inflates a row, and its ViewHolder
 * registers itself as that row's click and context-menu listener, passing the row's adapter
 * position to the two listener interfaces. onBindViewHolder fills the title and description, and
 * flags the row whose position equals the playlist's current index. A null playlist counts as an
 * empty list. setPlaylist swaps the list and redraws every row.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist with its title and description, the current track marked. A tap
 * goes to the item click listener, a long press opens the row's context menu built by the context
 * menu listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row; the listener may be null, in which case
     * taps do nothing.
     */
    public interface ItemClickListener {
        void onPlaylistItemClick(int position);
    }

    /**
     * Gets the menu being built for a long-pressed row, so the listener adds the entries itself; a
     * null listener leaves the menu empty.
     */
    public interface ContextMenuListener {
        void onPlaylistItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null. getItemCount and getItemAt then act as for an empty list, so onBindViewHolder
     * is not reached without a playlist.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the new list can differ in size, items and current
        // index all at once.
        notifyDataSetChanged();
    }

    public Object getItemAt(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the row's layout params resolve.
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Set both ways on every bind, because rows are recycled and a reused view would otherwise
        // keep the previous track's mark.
        holder.itemView.setActivated(position == playlist.getCurrentIndex());
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_name);
            description = itemView.findViewById(R.id.track_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at tap time rather than bind time, so it reflects rows
            // inserted or moved since the holder was bound.
            if (itemClickListener != null)
                itemClickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Runs when a long press builds the row's menu, so the listener decides the entries
            // for the position pressed.
            if (contextMenuListener != null)
                contextMenuListener.onPlaylistItemContextMenu(menu, getAdapterPosition());
        }
    }
}
