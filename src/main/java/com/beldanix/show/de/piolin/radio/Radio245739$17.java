/*
 * Shows track info for one item with only its title and description, leaving artist, album, year
 * and shoutcast empty.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245739$17 implements Runnable
{
	final Radio245739 radio;

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The display update and dialog preparation follow all field writes.
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	Radio245739$17(Radio245739 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	private final AudioItem item;
}
