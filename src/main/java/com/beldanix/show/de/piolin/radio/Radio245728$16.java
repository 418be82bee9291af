/*
 * Shows track info for val$item once the lookup answers: it removes dialog 3, fills the outer
 * Radio245728's trackInfo fields from the item and the TrackInfo, then shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245728$16
	implements TrackInfoListener
{

	final Radio245728 this$0;
	final AudioItem val$item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this$0.removeDialog(3);
		Radio245728.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		// A null TrackInfo blanks artist, album and year rather than keeping earlier values; title
		// and description always come from the item.
		if(trackinfo != null)
		{
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio245728.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio245728.access$5400(this$0);
		this$0.showDialog(2);
	}

	Radio245728$16(Radio245728 radio, AudioItem audioitem)
	{
		super();
		this.this$0 = radio;
		this.val$item = audioitem;
	}
}
