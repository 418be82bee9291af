package com.beldanix.show.de.piolin.radio;

/**
 * Listener statistics of a live stream, as a SHOUTcast v1 server reports them on its /7.html
 * status page: current listeners, stream status, peak, maximum, unique listeners, bitrate and
 * the current song title.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The server's stream status: 1 while a source is on the air, 0 when not. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbit/s. */
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared instance for "no statistics"; callers compare with ==. */
    static ListenerStats empty() {
        return EMPTY;
    }

    /** The song now playing; never null. */
    String getSongTitle() {
        return songTitle;
    }
}
