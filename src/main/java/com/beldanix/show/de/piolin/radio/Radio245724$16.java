/*
 * Fills Radio245724's track-info fields from a looked-up TrackInfo plus the AudioItem's own title
 * and description, then swaps the progress dialog for the track-info dialog.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245724$16 implements TrackInfoListener {
    
    final Radio245724 radio;
    final AudioItem item;
    
    Radio245724$16(final Radio245724 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        radio.removeDialog(3); // Get rid of 'getting track info' dialog
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so no value from an earlier lookup is left over.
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
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
    
}
