/*
 * Fills the track info dialog from a lookup result. It uses the item's title and description, and
 * takes artist, album and year from trackInfo, or blanks them when trackInfo is null. It then
 * closes dialog 3, marks track info as showing and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackInfoCallback implements TrackInfoListener
{
	final Radio245738 radio;
	final AudioItem item;

	TrackInfoCallback(final Radio245738 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.stopTrackInfoWait();
		radio.trackInfoTitle = item.title;
		
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// The shoutcast field is always blanked, even when trackInfo is present.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setDialogsInfo();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoDialog();
		radio.showDialog(2);
	}
}
