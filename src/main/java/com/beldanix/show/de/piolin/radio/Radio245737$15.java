/*
 * Download callback bound to one audio item. A result goes with that item to
 * Radio245737.showTrackInfo; an error with code -3 or -1 stores its text in the outer lastBadHtml,
 * and other codes are ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245737$15 implements MetadataTask.DownloadListener2 {
    final /* synthetic */ Radio245737 this$0;
    
    final /* synthetic */ AudioItem val$item;

    Radio245737$15(final Radio245737 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final DownloadResult downloadResult) {
        Radio245737.showTrackInfo(this$0, this.val$item, downloadResult);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this$0.lastBadHtml = lastBadHtml;
        }
    }
}
