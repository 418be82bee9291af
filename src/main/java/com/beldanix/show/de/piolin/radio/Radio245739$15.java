/*
 * Passes one audio item's metadata download result to the radio screen so it is shown as track
 * info.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245739$15 implements MetadataTask.DownloadListener2
{
	final Radio245739 radio;

	@Override
	public final void onDownloadResult(final MetadataTask.DownloadResult result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(final String stringData, final int result)
	{
		switch (result)
		{
			// Only error codes -3 and -1 keep the raw text; other codes are ignored.
			case -3:
			case -1:
				radio.lastBadHtml = stringData;
				break;
		}
	}

	Radio245739$15(Radio245739 radio, AudioItem item)
	{
		this.item = item;
		this.radio = radio;
	}

	private final AudioItem item;
}
