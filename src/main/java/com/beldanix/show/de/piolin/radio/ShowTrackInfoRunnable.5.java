/*
 * Runnable that fills radio's track-info fields from one AudioItem, taking its title and
 * description and blanking the other fields, then refreshes the views, marks track info as showing
 * and swaps dialog 3 for dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio245741 radio;
    final AudioItem item;
    ShowTrackInfoRunnable(Radio245741 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.showTrackInfoPanel();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
