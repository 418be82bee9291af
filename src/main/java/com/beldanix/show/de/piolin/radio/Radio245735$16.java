/*
 * Handles the track info returned for one AudioItem. It closes dialog 3, fills the outer track
 * fields from the item and the returned info, marks track info as showing, and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245735$16
    implements TrackInfoListener
{

    final Radio245735 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        Radio245735.access$5200(outer);
        outer.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked rather than
        // left over from the previous track.
        if (trackinfo != null)
        {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio245735.access$5000(outer);
        outer.showingTrackInfo = true;
        Radio245735.access$5400(outer);
        outer.showDialog(2);
    }

    Radio245735$16(Radio245735 radio245735, AudioItem audioitem)
    {
        outer = radio245735;
        item = audioitem;
    }
}
