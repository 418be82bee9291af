/*
 * Shows track info for one AudioItem with no looked-up details. The title and description come
 * from the item, and the other fields are blanked before dialog 2 opens.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245735$17
    implements Runnable
{

    final Radio245735 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Radio245735.access$5200(outer);
        // Unlike Radio245735$16, access$5400 runs here before the track fields are set rather than
        // after.
        Radio245735.access$5400(outer);
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        Radio245735.access$5000(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Radio245735$17(Radio245735 radio245735, AudioItem audioitem)
    {
        outer = radio245735;
        item = audioitem;
    }
}
