/*
 * Shows the track info dialog for one audio item without looked-up details. Title and description
 * come from the item, while artist, album, year and shoutcast are blanked.
 */
package com.beldanix.show.de.piolin.radio;

		final class Radio245717$17 implements Runnable {

            private final Radio245717 owner;

            private final AudioItem item;

			@Override
			public final void run() {

				owner.removeDialog(3);
				owner.stopTrackInfoLoading();

				// Unlike the TrackInfoListener path, this one rebuilds the options menu before
				// setting the fields and initialising the cover.
				owner.populateOptionsMenu();

                owner.trackInfoTitle = item.title;
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;


				owner.initTrackCover();

                owner.showingTrackInfo = true;

                owner.showDialog(2);
            }

            Radio245717$17(Radio245717 radio, AudioItem audioitem) {
                owner = radio;
                item = audioitem;
            }
		}
