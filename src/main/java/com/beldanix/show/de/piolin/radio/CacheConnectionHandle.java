package com.beldanix.show.de.piolin.radio;

/**
 * The read-only view of the audio cache that a list row needs: the saved play position and the
 * state of an entry, both looked up by the item's source URI.
 */
public interface CacheConnectionHandle {

    /** Told of every change of an entry's state. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    int getItemSize(String fromUri);

    CacheItem.CacheState getItemState(String fromUri);
}
