/*
 * Listener bound to one Radio245735 and one AudioItem. Loaded stats go with the item to
 * access$3100, and for error codes -1 and -3 the message is kept in lastBadHtml.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245735$15 implements StreamInfoTask.DownloadListener2 {
    final Radio245735 outer;
    final AudioItem item;

    @Override
    public final void onStatsLoaded(ListenerStats listenerStats)
    {
        Radio245735.access$3100(outer, item, listenerStats);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Code -2 and every unlisted code return without touching any state.
        switch (i)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            outer.lastBadHtml = s;
            break;
        }
    }

    Radio245735$15(Radio245735 radio245735, AudioItem audioitem)
    {
        outer = radio245735;
        item = audioitem;
    }
}
