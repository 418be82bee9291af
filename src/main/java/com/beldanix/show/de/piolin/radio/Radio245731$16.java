/*
 * Callback that shows track details for one AudioItem once TrackInfo arrives: it clears dialog 3
 * and the loading state, copies the item's title and description and the info's artist, album and
 * year into Radio245731 fields, refreshes the views and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

    final class Radio245731$16
        implements TrackInfoListener
    {

        Radio245731$16(Radio245731 radio245731, AudioItem audioitem)
        {
            this$0 = radio245731;
            val$a = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            this$0.removeDialog(3);
            this$0.hideLoadingState();
            this$0.trackTitle = val$a.title;
            if (trackinfo != null)
            {
                this$0.trackArtist = trackinfo.artist;
                this$0.trackAlbum = trackinfo.album;
                this$0.trackYear = trackinfo.year;
            } else
            {
                this$0.trackArtist = "";
                this$0.trackAlbum = "";
                this$0.trackYear = "";
            }
            this$0.trackShoutcast = "";
            this$0.trackDescription = val$a.description;
            this$0.refreshTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.dismissTrackInfoPreparation();
            this$0.showDialog(2);
        }

        final Radio245731 this$0;
        final AudioItem val$a;
    }
