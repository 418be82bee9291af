/*
 * Fills radio's track-info fields when track info for one AudioItem arrives: title and description
 * come from the item, and artist, album and year come from trackInfo. Views are refreshed before
 * the panel is shown, and dialog 2 replaces dialog 3.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoCallback implements TrackInfoListener {
    final Radio245741 radio;
    final AudioItem item;
    TrackInfoCallback(Radio245741 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showTrackInfoPanel();
        radio.showDialog(2);
    }
}
