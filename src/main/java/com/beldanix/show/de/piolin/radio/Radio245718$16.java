/*
 * Fills the activity's track-info fields for one audio item, then shows dialog 2, removing dialog
 * 3 first. Title and description always come from the item. Artist, album and year come from the
 * result, or become empty strings when it is null, and the shoutcast field is always cleared, so
 * every field is overwritten.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245718$16
    implements TrackInfoCallback
{
    final Radio245718 activity;
    final AudioItem item;

    Radio245718$16(Radio245718 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Radio245718.access$5200(activity);
        activity.trackInfoTitle = item.title;

        if (trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio245718.access$5000(activity);
        activity.showingTrackInfo = true;
        Radio245718.access$5400(activity);
        activity.showDialog(2);
    }
}
