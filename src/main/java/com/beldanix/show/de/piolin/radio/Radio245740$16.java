package com.beldanix.show.de.piolin.radio;

/*
 * Fills the track info dialog from an AudioItem and the TrackInfo looked up for it.
 */
final class Radio245740$16 implements TrackInfoListener {

	final Radio245740 ActiveInst; // The Host class
	final AudioItem item;

	Radio245740$16(Radio245740 actInst, AudioItem item1) {
		ActiveInst = actInst;
		item = item1;
	}

	@Override // from TrackInfoListener (interface)
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		ActiveInst.removeDialog(3);
		ActiveInst.clearTrackInfo();

		ActiveInst.trackInfoTitle = item.title;

		// A null trackInfo still opens dialog 2, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			ActiveInst.trackInfoArtist = trackInfo.artist;
			ActiveInst.trackInfoAlbum = trackInfo.album;
			ActiveInst.trackInfoYear = trackInfo.year;
		} else {
			ActiveInst.trackInfoArtist = "";
			ActiveInst.trackInfoAlbum = "";
			ActiveInst.trackInfoYear = "";
		}

		ActiveInst.trackInfoShoutcast = "";
		ActiveInst.trackInfoDescription = item.description;

		ActiveInst.refreshTrackInfo();
		ActiveInst.showingTrackInfo = true;
		// The view is reset after the fields are filled and refreshed, the opposite order to
		// Radio245740$17.
		ActiveInst.resetTrackInfoView();
		ActiveInst.showDialog(2);
	}
}
