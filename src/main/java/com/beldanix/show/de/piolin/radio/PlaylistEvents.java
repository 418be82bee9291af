package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

/**
 * The list callbacks under the names the screens implement. They extend the adapter's own
 * interfaces, so a screen that implements both pairs has one click method (onItemClick) and one
 * menu method (onCreateItemContextMenu).
 * <p>
 * An instance is the podcast list's adapter: each episode row also shows the episode's date and,
 * while the cache is attached, its download or play state.
 */
public class PlaylistEvents extends AudioListAdapter {

    /** A track row was clicked. */
    public interface OnTrackSelectedListener extends AudioListAdapter.ItemClickListener {
    }

    /** A track row's context menu is being built. */
    public interface ContextListener extends AudioListAdapter.ContextMenuListener {
    }

    private CacheConnectionHandle cache;

    public PlaylistEvents(Activity activity, ItemClickListener clickListener,
                          ContextMenuListener menuListener, Playlist playlist,
                          CacheConnectionHandle cache) {
        super(activity, clickListener, menuListener, playlist, R.layout.audio_list_row_podcast26961);
        this.cache = cache;
    }

    /**
     * @param cache the cache the rows read their state from; null detaches it
     */
    public void setCache(CacheConnectionHandle cache) {
        this.cache = cache;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Context context = holder.itemView.getContext();
        AudioItem item = (AudioItem) getItem(position);

        TextView dateView = (TextView) holder.itemView.findViewById(R.id.row_date);
        Date date = item == null ? null : DateParser.parse(item.pubDate);
        if (date != null) {
            dateView.setText(DateUtils.formatDateTime(context, date.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
            dateView.setVisibility(View.VISIBLE);
        } else {
            dateView.setVisibility(View.GONE);
        }

        TextView statusView = (TextView) holder.itemView.findViewById(R.id.row_status);
        CacheItem.CacheState state = (cache == null || item == null) ? null : cache.getItemState(item.uri);
        if (state != null && state != CacheItem.CacheState.NONE) {
            statusView.setText(state.getLabel(context));
            statusView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.GONE);
        }
    }
}
