/*
 * Receives fetched track info, replaces dialog 3 with dialog 2, and fills the activity's track
 * fields with the item's title and description plus the result's artist, album and year.
 */
package com.beldanix.show.de.piolin.radio;

/**
 * Helper class for showing the track info dialog.
 */
final class Radio245736TrackInfoListener implements TrackInfoListener {
	final Radio245736 outer;
	final AudioItem item;

	Radio245736TrackInfoListener(Radio245736 activity,
			AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		Radio245736.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Radio245736.updateTrackFields(outer);
		outer.showingTrackInfo = true;
		Radio245736.prepareTrackInfoDialog(outer);
		outer.showDialog(2);
	}
}
