/*
 * Passes loaded stream stats for one item on to the radio's track-info display.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245715$15 implements StreamInfoTask.DownloadListener2 {
	final Radio245715 radio;
	final AudioItem item;

	Radio245715$15(final Radio245715 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerStats) {
		this.radio.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onError(String lastBadHtml, int error) {
		// Only error codes -3 and -1 store the failing HTML in lastBadHtml, and no error shows any
		// track info.
		if (error == -3 || error == -1)
			this.radio.lastBadHtml = lastBadHtml; // error
	}
}
