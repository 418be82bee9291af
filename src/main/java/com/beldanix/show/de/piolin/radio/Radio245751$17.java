/*
 * Shows dialog 2 for an item with every track-info field blanked except the item title and URL,
 * after removing dialog 3.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245751$17 implements Runnable {
    private final AudioItem item;
    private final Radio245751 radio;
    
    Radio245751$17(final Radio245751 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio245751.access$5200(this.radio);
        // Unlike the TrackInfoListener path, access$5400 is called here before the fields are
        // filled in.
        Radio245751.access$5400(this.radio);
        this.radio.infoItemTitle = this.item.title;
        this.radio.infoAlbum = "";
        this.radio.infoArtist = "";
        this.radio.infoTitle = "";
        this.radio.infoComment = "";
        this.radio.infoItemUrl = this.item.url;
        Radio245751.access$5000(this.radio);
        this.radio.infoDialogShown = true;
        this.radio.showDialog(2);
    }
}
