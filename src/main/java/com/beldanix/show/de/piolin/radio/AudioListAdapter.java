/*
 * Turns each index of the held Playlist into a row. onCreateViewHolder inflates the row layout and
 * wires the click and context-menu listeners once per holder. onBindViewHolder fills the texts and
 * the current-track mark each time a holder is reused for a position. The listeners look up the
 * holder's position when the event happens, so they stay correct after rebinding. A null playlist
 * means an empty list, and setPlaylist swaps the list and redraws every row.
 */
package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each (title, description, and a mark on the playlist's
 * current track). A click on a row goes to the ItemClickListener, a long press opens the context
 * menu that the ContextMenuListener builds.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /** Called when a row is clicked. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Builds the context menu of a row. */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /** The views of one row (ids row_title, row_description, row_current). */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView description;
        public final View current;

        public ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            current = row.findViewById(R.id.row_current);
        }
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no row is bound without a playlist.
     */
    private Playlist playlist;

    public AudioListAdapter(Activity activity, ItemClickListener clickListener,
                            ContextMenuListener menuListener, Playlist playlist,
                            int rowLayout) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the new list may differ in size, order and current index.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null when there is no playlist or no such position.
     */
    public Object getItem(int position) {
        // Example: with 5 items, positions 0 to 4 give an item, while 5 or -1 give null.
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so the row's layout parameters come from it.
        View row = LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time rather than captured when the holder was made, since one
                // holder serves many positions. NO_POSITION means the row's position is not
                // settled, and the click is then dropped.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && clickListener != null) {
                    clickListener.onItemClick(position);
                }
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Same position rule as the click: no menu items are added while the position is
                // unknown.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && menuListener != null) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        String title = item == null ? null : item.title;
        String description = item == null ? null : item.description;
        holder.title.setText(title);
        holder.description.setText(description);
        // GONE lets the title take the freed space when the description is null or empty.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // playlist is not null here: with no playlist getItemCount is 0 and no row is bound.
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the mark's space, so the texts do not shift when the
        // current track moves.
        holder.current.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-list backgrounds in the row layout highlight the current
        // track.
        holder.itemView.setActivated(current);
    }
}
