/*
 * Track info callback for one AudioItem. It removes dialog 3 and clears the old info, then fills
 * the Radio245745 track info fields from the TrackInfo, using empty artist, album and year when
 * info is null. It then refreshes the views and shows dialog 2. prepareTrackInfoDialog runs only
 * after every field is assigned.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245745$16 implements TrackInfoListener {
	final  Radio245745 this$0;
	final  AudioItem val$item;

	Radio245745$16(final  Radio245745 this$0, final  AudioItem val$item) {
		super();
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		Radio245745.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (info != null) {
			this.this$0.trackInfoArtist = info.artist;
			this.this$0.trackInfoAlbum = info.album;
			this.this$0.trackInfoYear = info.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio245745.updateTrackInfoViews(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio245745.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
