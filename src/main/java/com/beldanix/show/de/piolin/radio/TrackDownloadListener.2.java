/*
 * Forwards a finished download to the radio together with the item it belongs to. Error codes -3
 * and -1 have their message stored as lastBadPage; any other code is ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class TrackDownloadListener implements TrackDownloader.Listener
{
	final Radio245738 radio;
	final AudioItem item;

	TrackDownloadListener(final Radio245738 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onDownloaded(final DownloadedTrack track)
	{
		radio.handleDownloadedTrack(item, track);
	}

	@Override
	public final void onError(final String errorMessage, final int errorCode)
	{
		if ( (errorCode == -3) || (errorCode == -1))
		{
			// -- record the last bad page
			radio.lastBadPage = errorMessage;
		}
	}
}
