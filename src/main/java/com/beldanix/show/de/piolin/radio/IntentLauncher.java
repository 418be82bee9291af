package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. once an interstitial ad has closed.
 */
final class IntentLauncher implements Runnable {

    private final Activity activity;
    private final Intent intent;

    IntentLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
