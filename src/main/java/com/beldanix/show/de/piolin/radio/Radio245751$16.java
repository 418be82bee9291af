/*
 * Fills the activity's track-info fields from a TrackInfo result for one item, then removes dialog
 * 3 and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245751$16 implements TrackInfoListener {
    private final AudioItem item;
    private final Radio245751 radio;
    
    Radio245751$16(final Radio245751 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        this.radio.removeDialog(3);
        Radio245751.access$5200(this.radio);
        // The item title and URL come from the AudioItem, not from the TrackInfo.
        this.radio.infoItemTitle = this.item.title;
        // A null result still opens the dialog, with title, artist and album blanked; the comment
        // field is cleared either way.
        if (ti != null) {
            this.radio.infoTitle = ti.title;
            this.radio.infoArtist = ti.artist;
            this.radio.infoAlbum = ti.album;
        }
        else {
            this.radio.infoAlbum = "";
            this.radio.infoArtist = "";
            this.radio.infoTitle = "";
        }
        this.radio.infoComment = "";
        this.radio.infoItemUrl = this.item.url;
        Radio245751.access$5000(this.radio);
        this.radio.infoDialogShown = true;
        Radio245751.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
