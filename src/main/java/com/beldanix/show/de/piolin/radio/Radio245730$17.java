/*
 * Shows the track info for an item when no track details are available. It fills only the title
 * and description, blanks every other field and opens dialog 2. Unlike the listener, it calls
 * prepareTrackInfo before the fields are set.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245730$17 implements Runnable {
    private final Radio245730 radio;
    private final AudioItem item;
    
    Radio245730$17(Radio245730 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.prepareTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
