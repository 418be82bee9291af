/*
 * Turns a finished track-info lookup for one item into the shown track-info dialog. It closes the
 * progress dialog, resets the fields, fills the title and description from the item and the
 * artist, album and year from the result, then refreshes the view and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoLoadListener
        implements TrackInfoCallback {

    final Radio245727 radio;
    final AudioItem item;

    TrackInfoLoadListener(final Radio245727 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // dialog 3: track info progress
        radio.removeDialog(3);
        Radio245727.resetTrackInfo(radio);

        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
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

        Radio245727.refreshTrackInfoView(radio);

        radio.showingTrackInfo = true;
        // Runs after the fields are filled and the view refreshed, just before dialog 2 is shown.
        Radio245727.prepareTrackInfoDialog(radio);
        // dialog 2: track info
        radio.showDialog(2);
    }
}
