/*
 * Receives track info for one captured item, fills the outer activity's trackInfo fields from it,
 * then removes dialog 3 and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245742$16 implements TrackInfoListener {
	
	final Radio245742 this$0;
	final AudioItem val$item;

	Radio245742$16(Radio245742 this0, AudioItem audioitem) {
		this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio245742.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null result still shows dialog 2, but with artist, album and year cleared to empty
		// strings, so values from an earlier track are not shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio245742.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio245742.access$5400(this$0);
		this$0.showDialog(2);
	}
}
