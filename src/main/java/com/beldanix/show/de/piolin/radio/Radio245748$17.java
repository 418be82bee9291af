/*
 * Shows the track panel and dialog 2 with only the item's title and description, leaving artist,
 * album, year and shoutcast blank; dialog 3 is removed first and the fields are set before the
 * dialog opens.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245748$17 implements Runnable
{
    final Radio245748 outer;
    final AudioItem item;

    Radio245748$17(Radio245748 radio245748activity, AudioItem audioitem)
    {
        outer = radio245748activity;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.showTrackPanel();
        outer.showTrackCloseButton();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showTrackArt();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
