/*
 * A Runnable fallback that closes dialog 3 and stops both progress displays. It shows dialog 2
 * with the item's title and description while artist, album, year and shoutcast are blank, after
 * calling resetTrackInfoTries and setting showingTrackInfo.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245747$17 implements Runnable {
	final Radio245747 radio;
	final AudioItem item;

	Radio245747$17(Radio245747 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run(){
		this.radio.removeDialog(3);
		this.radio.stopProgressBar();
		this.radio.hideProgressIndicator();

		// Show track info anyway but w/ nothing but title
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist =
			this.radio.trackInfoAlbum =
				this.radio.trackInfoYear =
					this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.resetTrackInfoTries();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
