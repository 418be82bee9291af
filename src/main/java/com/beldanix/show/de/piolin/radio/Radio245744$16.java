/*
 * Fills the radio's trackInfo fields from the AudioItem and the TrackInfo it receives. It removes
 * dialog 3 first, sets showingTrackInfo and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245744$16 implements TrackInfoListener {
    private final Radio245744 radio;
    private final AudioItem item;
    
    Radio245744$16(Radio245744 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        Radio245744.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if ( info != null ) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The shoutcast field is always blanked, while the title and description always come from
        // the item.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio245744.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio245744.access$5400(radio);
        radio.showDialog(2);
    }

}
