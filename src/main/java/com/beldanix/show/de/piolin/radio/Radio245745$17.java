package com.beldanix.show.de.piolin.radio;

final class Radio245745$17 implements Runnable {
	final  Radio245745 this$0;
	final  AudioItem val$item;

	Radio245745$17(final  Radio245745 this$0, final  AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// This fallback shows only the item's title and description. As in the TrackInfo path,
		// prepareTrackInfoDialog runs after the fields are assigned.
		this.this$0.removeDialog(3);
		Radio245745.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio245745.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio245745.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
