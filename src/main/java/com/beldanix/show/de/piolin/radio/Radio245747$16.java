/*
 * A track-info listener for one item. On arrival it closes dialog 3, stops the progress bar and
 * fills the activity's trackInfo fields from the item and the info, using empty strings when info
 * is null. It then calls resetTrackInfoTries, sets showingTrackInfo, hides the indicator and shows
 * dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245747$16 implements TrackInfoListener{
	final Radio245747 radio;
	final AudioItem item;

	Radio245747$16(Radio245747 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final TrackInfo info){
		this.radio.removeDialog(3);
		this.radio.stopProgressBar();

		this.radio.trackInfoTitle = this.item.title;

		if(info != null){
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}else{
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoTries();
		this.radio.showingTrackInfo = true;

		this.radio.hideProgressIndicator();
		this.radio.showDialog(2);
	}
}
