/*
 * Runnable that shows track details for one AudioItem with only its title and description, leaving
 * artist, album, year and shoutcast blank, then refreshes the views and opens dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

    final class Radio245731$17
        implements Runnable
    {

        Radio245731$17(Radio245731 radio245731, AudioItem audioitem)
        {
            this$0 = radio245731;
            val$a = audioitem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.hideLoadingState();
            // Unlike the TrackInfo callback, this one dismisses the preparation before filling the
            // fields.
            this$0.dismissTrackInfoPreparation();
            this$0.trackTitle = val$a.title;
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
            this$0.trackShoutcast = "";
            this$0.trackDescription = val$a.description;
            this$0.refreshTrackInfoViews();
            this$0.showingTrackInfo = true;
            this$0.showDialog(2);
        }

        final Radio245731 this$0;
        final AudioItem val$a;
    }
