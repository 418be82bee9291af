/*
 * Run on Radio245732, it swaps dialog 3 for dialog 2 using only the item's own title and
 * description: it first stops any pending track-info request, then fills the dialog and marks it
 * showing.
 */
package com.beldanix.show.de.piolin.radio;

////////////////////////////////////////////////////////////////////////////
// TrackInfoFallbackRunnable fills in and shows the track info dialog with
// only the information in the playlist.
////////////////////////////////////////////////////////////////////////////
final class TrackInfoFallbackRunnable implements Runnable {
	final Radio245732 radio;
	final AudioItem item;
	
	TrackInfoFallbackRunnable(final Radio245732 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.cancelGetTrackInfo();
		radio.dismissControlsAfterDelay();
		radio.trackTitle = item.title;
		// Blanking these fields keeps values from an earlier track out of the dialog.
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.fillInTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
