/*
 * Shows the track info dialog for one audio item with only its title and description, leaving
 * artist, album, year and the shoutcast field empty.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245725$17 implements Runnable {
    final /* synthetic */ Radio245725 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio245725$17(Radio245725 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Radio245725.access$5200(this.this$0);
        // access$5400 runs here before the fields are filled, while the track info listener calls
        // it only after access$5000 and showingTrackInfo.
        Radio245725.access$5400(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio245725.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
