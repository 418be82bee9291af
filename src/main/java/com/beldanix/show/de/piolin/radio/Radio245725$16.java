/*
 * Fills the owner's trackInfo fields for one audio item once its track info arrives, then shows
 * dialog 2. Dialog 3 is removed first.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245725$16 implements TrackInfoListener {
    final /* synthetic */ Radio245725 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio245725$16(Radio245725 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio245725.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Radio245725.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio245725.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }
}
