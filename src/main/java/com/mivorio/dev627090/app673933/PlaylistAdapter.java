/*
 * Binds the tracks of a Playlist to the rows of a RecyclerView. The item count and each row's text
 * come from the playlist held in a field; setPlaylist swaps it, and it may be null, which shows an
 * empty list. Rows are inflated from the layout id given to the constructor, so a layout without a
 * description view also works. Taps and context-menu requests go to the two listeners with the
 * row's current adapter position, not the position it was bound at.
 */
package com.mivorio.dev627090.app673933;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each in the screen's row layout. A tap on a row and the
 * context menu of a row go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface TrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final TrackContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is given; getItemCount and getItem treat null as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackContextMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the whole list may differ.
        notifyDataSetChanged();
    }

    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final TrackViewHolder holder, int position) {
        // No null check is needed here because rows are bound only for positions below
        // getItemCount, which is 0 while the playlist is null.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // The description view is optional: a row layout without R.id.row_description leaves it
        // null, because findViewById returns null when no view has that id.
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description hides the view with GONE, so the title takes the row's
            // space.
            holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // Marks the playlist's current track so that the row's selected state can style it.
        holder.itemView.setSelected(playlist.isCurrentIndex(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, because a position captured at bind
                // time goes stale when rows move without a rebind.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
    }
}
