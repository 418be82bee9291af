/*
 * Fills the activity's track fields from the item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245736ShowTrackRunnable implements Runnable {
	final Radio245736 outer;
	final AudioItem item;

	Radio245736ShowTrackRunnable(Radio245736 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	public final void run() {
		outer.removeDialog(3);
		Radio245736.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio245736.updateTrackFields(outer);
		outer.showingTrackInfo = true;
		Radio245736.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
