/*
 * Shows dialog 2 with track info built only from the AudioItem's title and description, and blanks
 * the artist, album, year and shoutcast fields. Unlike Radio245744$16, it calls access$5400 before
 * setting the fields.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245744$17 implements Runnable {
    private final Radio245744 radio;
    private final AudioItem item;
    
    Radio245744$17(Radio245744 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void run() {
        radio.removeDialog(3);
        Radio245744.access$5200(radio);
        Radio245744.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio245744.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
