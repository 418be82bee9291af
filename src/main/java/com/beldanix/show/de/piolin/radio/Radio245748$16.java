/*
 * Handles track info for one audio item by filling the activity's track info fields, then showing
 * dialog 2 after removing dialog 3. Title and description come from the item; artist, album and
 * year come from the track info, or are blank when it is null, and shoutcast is always blank.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245748$16 implements TrackInfoListener
{
    final Radio245748 outer;
    final AudioItem item;

    Radio245748$16(Radio245748 radio245748activity, AudioItem audioitem)
    {
        outer = radio245748activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.showTrackPanel();
        outer.trackInfoTitle = item.title;
        // All fields are assigned before showDialog(2) is called at the end.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackArt();
        outer.showingTrackInfo = true;
        outer.showTrackCloseButton();
        outer.showDialog(2);
    }
}
