package com.beldanix.show.de.piolin.radio;

/**
 * Passes the listener stats loaded for this item on to the radio's track info display.
 */
final class Radio245714$15 implements StreamInfoTask.Listener {
	final Radio245714 radio;
	final AudioItem item;

	Radio245714$15(final Radio245714 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onStatsLoaded(ListenerStats listenerStats) {
		this.radio.showTrackInfo(this.item, listenerStats);
	}

	@Override
	public final void onStatsError(String lastBadHtml, int error) {
		// Only codes -3 and -1 keep the URL, so that stream isn't queried again; every error
		// still shows the item's own info.
		if (error == -3 || error == -1)
			this.radio.lastBadHtml = lastBadHtml; // error
		onStatsLoaded(null);
	}
}
