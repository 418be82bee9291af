/*
 * Replaces the track-info progress dialog with the track-info dialog filled only from the item:
 * its title and description, with artist, album, year and shoutcast left blank. The fields are set
 * after prepareTrackInfoDialog and before refreshTrackInfoView, so the refresh shows these values.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoFallbackTask
        implements Runnable {

    final Radio245727 radio;
    final AudioItem item;

    TrackInfoFallbackTask(final Radio245727 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        // dialog 3: track info progress
        radio.removeDialog(3);

        Radio245727.resetTrackInfo(radio);
        Radio245727.prepareTrackInfoDialog(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio245727.refreshTrackInfoView(radio);

        radio.showingTrackInfo = true;
        // dialog 2: track info
        radio.showDialog(2);
    }
}
