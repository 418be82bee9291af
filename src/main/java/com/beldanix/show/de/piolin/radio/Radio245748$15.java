/*
 * Callback for one audio item's metadata download: a result is passed to the activity's
 * showTrackInfo, an error with code -3 or -1 stores its message in lastBadHtml, and other codes
 * are ignored.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245748$15 implements MetadataTask.DownloadListener2
{
    final Radio245748 outer;
    final AudioItem item;

    Radio245748$15(Radio245748 radio245748activity, AudioItem audioitem)
    {
        outer = radio245748activity;
        item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult downloadresult)
    {
        outer.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        switch (errorCode)
        {
            case -3:
            case -1:
                outer.lastBadHtml = errorMsg;
                break;
        }
    }
}
