/*
 * Shows the track info dialog for an item that has only a title and description. It removes dialog
 * 3, blanks the artist, album, year and shoutcast fields, and then opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio245738 radio;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio245738 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.stopTrackInfoWait();
		radio.clearTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// Cleared on purpose, so that values from the previously shown track do not appear.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setDialogsInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
