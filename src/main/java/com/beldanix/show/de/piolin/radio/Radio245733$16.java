/*
 * Track-info callback for one AudioItem. It removes dialog 3 and fills the owner's track fields,
 * using the item's url and name and the info's title, artist and album. It then sets addingTracks
 * and shows dialog 2.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245733$16 implements TrackInfoListener {
    final Radio245733 owner;
    final AudioItem item;

    Radio245733$16(Radio245733 superInstance, AudioItem audioItem) {
        owner = superInstance;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);

        Radio245733.access$5200(owner);

        owner.trackUrl = item.url;

        // A null trackInfo still opens dialog 2, with title, artist and album set to empty
        // strings. The comment is set to empty in both cases.
        if (trackInfo != null) {
            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
        } else {
            owner.trackTitle =
                    owner.trackArtist =
                            owner.trackAlbum = "";
        }
        owner.trackComment = "";

        owner.trackName = item.name;

        Radio245733.access$5000(owner);

        owner.addingTracks = true;

        Radio245733.access$5400(owner);
        owner.showDialog(2);
    }

}
