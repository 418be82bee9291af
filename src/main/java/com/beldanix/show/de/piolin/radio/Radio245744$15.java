/*
 * Download listener tied to one Radio245744 and AudioItem. Stats are passed with the item to
 * Radio245744.access$3100, and a response with status -3 or -1 has its HTML stored in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245744$15 implements MetadataTask.DownloadListener2 {
    private final Radio245744 radio;
    private final AudioItem item;
    
    Radio245744$15(Radio245744 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public void onStatsReceived(ListenerStats stats) {
        Radio245744.access$3100(radio, item, stats);
    }
    
    @Override
    public void onResponse(String html, int status) {
        if ( status == -3 || status == -1 ) {
            radio.lastBadHtml = html;
        }
    }
}
