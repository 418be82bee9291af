/*
 * Shows dialog 2 for one captured item using only its title and description, without any received
 * track info.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245742$17 implements Runnable {
	
	final Radio245742 this$0;
	final AudioItem val$item;

	Radio245742$17(Radio245742 this0, AudioItem audioitem) {
		this$0 = this0;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio245742.access$5200(this$0);
		Radio245742.access$5400(this$0);
		// Same field values as a null TrackInfo result: artist, album, year and shoutcast are
		// cleared so earlier values are not shown.
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio245742.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
