/*
 * Fills the track-info fields for one audio item and shows it. Dialog 3 is removed, the title and
 * description come from the item, and artist, album and year come from the track info or are blank
 * when it is null. The Shoutcast field is always cleared, and then dialog 2 is shown.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245730$16 implements TrackInfoListener {
    private final Radio245730 radio;
    private final AudioItem item;
    
    Radio245730$16(Radio245730 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so that only dialog 2 is left open at the end.
        radio.removeDialog(3);
        radio.resetTrackInfo();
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfo();
        radio.showDialog(2);
    }
}
