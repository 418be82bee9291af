package com.beldanix.show.de.piolin.radio;

/**
 * Ad settings passed to AdManager (a stand-in that shows nothing).
 */
public final class AdConfig {

    private AdConfig() {
    }

    /** Where a banner goes on a screen. */
    public enum AdPlacement {
        CONTENT
    }
}
