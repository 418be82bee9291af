/*
 * Handles track info arriving for one audio item. It closes dialog 3, stops the loading, fills the
 * owner's track info fields from the result and the item, then rebuilds the options menu and shows
 * dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

		final class Radio245717$16 implements TrackInfoListener {

            private final Radio245717 owner;

            private final AudioItem item;

			@Override
			public final void onTrackInfo(TrackInfo info) {

                owner.removeDialog(3);

				owner.stopTrackInfoLoading();

                owner.trackInfoTitle = item.title;

				// A null result still leads to dialog 2, with artist, album and year set to empty
				// strings so that no values from an earlier track remain.
				if (info != null) {

                    owner.trackInfoArtist = info.artist;
                    owner.trackInfoAlbum = info.album;
                    owner.trackInfoYear = info.year;
                }
				else {
                    owner.trackInfoArtist = "";
                    owner.trackInfoAlbum = "";
                    owner.trackInfoYear = "";
                }
                // Title and description always come from the item, in both branches.
                owner.trackInfoShoutcast = "";
                owner.trackInfoDescription = item.description;

				owner.initTrackCover();
                owner.showingTrackInfo = true;

				owner.populateOptionsMenu();
                owner.showDialog(2);
            }

            Radio245717$16(Radio245717 radio, AudioItem audioitem) {

				super();
                owner = radio;
                item = audioitem;
            }
		}
