/*
 * Listens for the result of a metadata download for one audio item, and hands any loaded listener
 * stats to the owning Radio245725 together with that item.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245725$15 implements MetadataTask.DownloadListener2 {
    final /* synthetic */ Radio245725 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Radio245725$15(Radio245725 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$audioItem = item;
    }

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats) {
        Radio245725.access$3100(this.this$0, this.val$audioItem, listenerStats);
    }

    @Override
    public final void onFailed(String response, int errorCode) {
        // Only failures with code -3 or -1 keep the response text in lastBadHtml; any other code
        // is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = response;
        }
    }
}
