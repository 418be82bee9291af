/*
 * Shows dialog 2 for val$item with only its title and description, after removing dialog 3 and
 * blanking the other trackInfo fields.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245728$17 implements Runnable
{
	
	final Radio245728 this$0;
	
	final AudioItem val$item;

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Radio245728.access$5200(this$0);
		// access$5400 runs here before the fields are assigned rather than after access$5000.
		Radio245728.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio245728.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

	Radio245728$17(Radio245728 radio, AudioItem audioitem)
	{
		super();
		this.this$0 = radio;
		this.val$item = audioitem;
	}
}
