package com.beldanix.show.de.piolin.radio;

/**
 * The list callbacks under the names the screens implement. They extend the adapter's own
 * interfaces, so a screen that implements both pairs has one click method (onItemClick) and one
 * menu method (onCreateItemContextMenu).
 */
public class PlaylistEvents {

    /** A track row was clicked. */
    public interface OnTrackSelectedListener extends AudioListAdapter.ItemClickListener {
    }

    /** A track row's context menu is being built. */
    public interface ContextListener extends AudioListAdapter.ContextMenuListener {
    }
}
