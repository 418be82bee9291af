/*
 * Listens to a ListenerStatsTask download for one AudioItem and passes received stats with that
 * item to Radio245716.access$3100. The returned text is stored in lastBadHtml only for result
 * codes -3 and -1; any other code leaves it unchanged.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245716$15 implements ListenerStatsTask.DownloadListener2 {

	private final Radio245716 radio;
	private final AudioItem item;

	
	Radio245716$15(Radio245716 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onStatsReceived(ListenerStats stats) {
		Radio245716.access$3100(radio, item, stats);
	}

	@Override
	public final void onResult(String html, int resultCode) {
		switch (resultCode) {
		// Keep the returned text for these result codes
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
			
		default:
			break;
		}
	}
	
}
