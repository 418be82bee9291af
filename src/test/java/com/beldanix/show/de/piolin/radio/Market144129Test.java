/*
 * Checks that the store launcher opens the store app's market URI when something handles it, and
 * otherwise the store's web page. checkActivities(true) makes Robolectric fail a start whose
 * intent no registered activity resolves. The first run, with only the web URI registered, must
 * therefore fall back to the web page; the second, after the market URI is registered, must start
 * that one.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Market144129Test {

    private static final String SUBLINK = "details?id=com.beldanix.show.de.piolin.radio";

    @Test
    public void opensTheStoreAppOrElseTheWebPage() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        // Both URIs end in SUBLINK, so only the scheme and host differ between the two expected
        // results.
        String web = "http://play.google.com/store/apps/" + SUBLINK;
        addHandler(app, web);

        new Market144129().runIntent(app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(web, started.getDataString());

        addHandler(app, "market://" + SUBLINK);
        new Market144129().runIntent(app);
        assertEquals("market://" + SUBLINK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    private static void addHandler(Application app, String uri) {
        // A ResolveInfo with just a package and class name is enough for the package manager to
        // report a handler for exactly this VIEW intent.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = "some.app";
        handler.activityInfo.name = "some.app.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), handler);
    }
}
