/*
 * Fills the radio screen's track info fields for one item from a lookup result, then shows the
 * dialog.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245739$16 implements TrackInfoListener
{
	final Radio245739 radio;

	@Override
	public final void onTrackInfo(final TrackInfo info)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With no info, artist, album and year are set to empty strings.
		if (info != null)
		{
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		}
		else
		{
			radio.trackInfoYear = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoArtist = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// The display is updated from these fields before the dialog is prepared and shown.
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

	Radio245739$16(Radio245739 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	private final AudioItem item;
}
