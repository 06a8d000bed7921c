/*
 * Turns a Playlist into RecyclerView rows and sends each row's tap and long-press back to the two
 * callbacks given at construction. The playlist is read only to count rows, fetch items and check
 * the current track, so it may be null, which shows an empty list; setPlaylist swaps it and
 * redraws every row. Each TrackHolder registers itself as the listener of its own row view. On
 * each event it reports the row's position at that moment, not the position it was bound at.
 */
package com.lorrolia.djlaylaylay;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// The rows of a playlist: a tap selects a track, a long-press opens its context menu
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    /**
     * Receives the adapter position of the tapped row, which is RecyclerView.NO_POSITION when the
     * row has no position at the moment of the tap.
     */
    public interface ItemClickListener {
        void onTrackSelected(int position);
    }

    public interface ContextMenuCreator {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuCreator menuCreator, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
    }

    /**
     * A full notifyDataSetChanged is needed because the count and every row may differ; without it
     * the list keeps showing the old rows.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.getItem gives for that position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            holder.title.setText(item.title);
            holder.description.setText(item.description);
            // The current track stands out in bold
            boolean current = playlist.isCurrentIndex(position);
            holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
            // Both the typeface and the activated state are set on every bind, not only for the
            // current track, because holders are recycled and would otherwise keep the bold or
            // activated look of an earlier row.
            holder.itemView.setActivated(current);
        }
    }

    /**
     * Inner rather than static so it can reach the adapter's listeners; the listeners are attached
     * once, when the holder is created, not on every bind.
     */
    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.track_name);
            description = (TextView) itemView.findViewById(R.id.track_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition is read at click time, so a row that moved since binding
                // still reports where it is now.
                clickListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuCreator != null) {
                menuCreator.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
