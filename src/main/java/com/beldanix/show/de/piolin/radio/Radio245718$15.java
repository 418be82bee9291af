/*
 * Callback bound to one activity and one audio item. Stats are passed to Radio245718.access$3100
 * together with that item, and messages with codes other than -3 and -1 are dropped.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245718$15
    implements ListenerStatsRequest.Callback
{
    final Radio245718 activity;
    final AudioItem item;

    Radio245718$15(Radio245718 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onStats(ListenerStats stats)
    {
        Radio245718.access$3100(activity, item, stats);
    }

    @Override
    public final void onMessage(String message, int code)
    {
        // only codes -3 and -1 store the message
        if (code == -3 || code == -1)
        {
            activity.statsMessage = message;
        }
    }
}
