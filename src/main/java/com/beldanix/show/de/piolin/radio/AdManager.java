package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: no ads are loaded or shown.
 * The screens keep their calls; the banner space (contentAdLayout) stays empty, and actions
 * meant to follow an interstitial run at once.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would fill the layout with a banner; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
        loadBanner(activity, layout, AdConfig.AdPlacement.CONTENT);
    }

    /** Would fill the layout with a banner for the placement; shows nothing. */
    public static void loadBanner(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
    }

    /** Called when a screen restarts, to refresh the ads; there are none. */
    public static void resume() {
    }

    /** Would show an interstitial first; runs the action at once. */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        action.run();
    }
}
