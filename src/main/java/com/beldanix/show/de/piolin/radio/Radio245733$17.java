/*
 * Fills the owner's track fields without any track info: url and name come from the item, and the
 * other fields are empty strings. It then shows dialog 2 the same way as Radio245733$16, except
 * that access$5400 runs before the fields are set.
 */
package com.beldanix.show.de.piolin.radio;

final class Radio245733$17 implements Runnable {
    final Radio245733 owner;
    final AudioItem item;

    Radio245733$17(Radio245733 superInstance, AudioItem audioItem) {
        owner = superInstance;
        item = audioItem;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Radio245733.access$5200(owner);
        Radio245733.access$5400(owner);

        owner.trackUrl = item.url;

            owner.trackTitle =
            owner.trackArtist =
                    owner.trackAlbum =
                            owner.trackComment = "";

        owner.trackName = item.name;

        Radio245733.access$5000(owner);

        owner.addingTracks = true;

        owner.showDialog(2);
    }
}
