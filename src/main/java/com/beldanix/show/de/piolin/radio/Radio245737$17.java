/*
 * Runnable for one audio item that removes dialog 3, fills the outer Radio245737's track-info
 * fields from the item alone and leaves artist, album, year and shoutcast empty. It then
 * refreshes, prepares and shows dialog 2, the same sequence as the TrackInfo callback given null.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245737$17 implements Runnable {
    final /* synthetic */ Radio245737 this$0;
    
    final /* synthetic */ AudioItem val$item;

    Radio245737$17(final Radio245737 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio245737.clearTrackInfo(this$0);
        this$0.trackInfoTitle = this.val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = this.val$item.description;
        Radio245737.refreshTrackInfo(this$0);
        this$0.showingTrackInfo = true;
        Radio245737.prepareTrackInfoDialog(this$0);
        this$0.showDialog(2);
    }
}
