/*
 * Listener for a StreamInfoTask on one AudioItem: a result is passed to showTrackInfo with that
 * item, and error codes -3 or -1 store the error string in lastBadHtml of the enclosing
 * Radio245731, while other codes are ignored.
 */
package com.beldanix.show.de.piolin.radio;

    final class Radio245731$15 implements StreamInfoTask.DownloadListener2 {
        final Radio245731 this$0;
        final AudioItem val$a;
        Radio245731$15(final Radio245731 paramRadio245731, final AudioItem paramAudioItem) { this.this$0 = paramRadio245731; this.val$a = paramAudioItem; }
        @Override
        public final void onResult(final ListenerStats paramListenerStats) { this.this$0.showTrackInfo(this.val$a, paramListenerStats); }
        @Override
        public final void onError(final String paramString, final int paramInt) { if ((paramInt == -3) || (paramInt == -1)) this$0.lastBadHtml = paramString; }
    }
