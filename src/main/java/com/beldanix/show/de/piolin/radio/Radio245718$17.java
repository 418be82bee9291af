/*
 * Shows dialog 2 for one audio item using only its title and description, after removing dialog 3.
 * Artist, album, year and shoutcast are set to empty strings, and showingTrackInfo is set before
 * the dialog opens.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245718$17
    implements Runnable
{
    final Radio245718 activity;
    final AudioItem item;

    Radio245718$17(Radio245718 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Radio245718.access$5200(activity);
        Radio245718.access$5400(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio245718.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
