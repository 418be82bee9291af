/*
 * Shows the track-info dialog for an AudioItem using only its title and description, with the
 * artist, album, year and Shoutcast fields left empty.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245724$17 implements Runnable {
    
    final Radio245724 radio;
    final AudioItem item;
    
    Radio245724$17(final Radio245724 radio,
            final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3); // Get rid of 'getting track info' dialog.
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // All fields are set before the refresh and dialog preparation, so the dialog shows this
        // item's values.
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
    
}
