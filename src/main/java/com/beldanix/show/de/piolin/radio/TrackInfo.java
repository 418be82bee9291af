package com.beldanix.show.de.piolin.radio;

/**
 * The tags of an audio file. Each value is null where the file has no such tag.
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;
    /** No tag carries a description: it stays null, and callers use the playlist item's own. */
    String description;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
