/*
 * A Downloader listener tied to one Radio245747 and AudioItem. A resolved track is passed to
 * trackResolved with its item, while a resolve error stores its HTML in lastBadHtml only for codes
 * -3 and -1.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245747$15 implements Downloader.Listener{
	final Radio245747 radio;
	final AudioItem item;

	Radio245747$15(Radio245747 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackResolved(final ListenerStats listenerStats){
		this.radio.trackResolved(this.item, listenerStats);
	}

	@Override
	public final void onResolveError(final String html, final int resultCode){
		if(resultCode == -3 ||
				resultCode == -1)
			this.radio.lastBadHtml = html;
	}
}
