package com.beldanix.show.de.piolin.radio;

/**
 * Removes the "getting track info" progress dialog when there is no track to look up.
 */
final class CloseTrackInfoRunnable implements Runnable {

    final Podcast26961 podcast;

    CloseTrackInfoRunnable(Podcast26961 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
    }
}
