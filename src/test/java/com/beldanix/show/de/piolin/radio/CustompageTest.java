/*
 * Runs each test twice, once for each web page screen, reaching each page the way a user does: by
 * clicking its entry in the other page's drawer and starting the activity from the intent that
 * click produced. The tests then check the WebView through its shadow: the asset page loaded
 * first, the refresh menu item, the handling of tel, mailto and in-app links, and the retry dialog
 * after a failed load.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The two web pages, each entered from the other one's drawer. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CustompageTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> pages() {
        // Each row is {page, other}, so the second row swaps the pair and that page is reached
        // from the first one's drawer.
        return Arrays.asList(new Object[][] {
                {Custompage743303.class, Custompage743304.class},
                {Custompage743304.class, Custompage743303.class}});
    }

    private final Class<? extends Activity> page;
    private final Class<? extends Activity> other;

    public CustompageTest(Class<? extends Activity> page, Class<? extends Activity> other) {
        this.page = page;
        this.other = other;
    }

    private static String home(Class<?> page) {
        // For Custompage743303 this gives the index.html inside an asset folder named after the
        // class.
        return "file:///android_asset/" + page.getSimpleName() + "/index.html";
    }

    /** Opens the page through the drawer of the other page. */
    private Activity open() {
        Activity from = Robolectric.buildActivity(other).setup().get();
        // The click position is the index of the page's class name in the activity class array, so
        // the test relies on that array being in drawer order.
        int position = Arrays.asList(from.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(page.getSimpleName());
        ListView drawer = (ListView) from.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position, position);
        // Only the started intent is used, so the page is built with whatever extras the drawer
        // put in it.
        Intent started = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(page, started).setup().get();
    }

    private static WebView webView(Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    @Test
    public void showsItsPageAndRefreshReloads() {
        Activity activity = open();
        WebView web = webView(activity);
        assertEquals(home(page), shadowOf(web).getLastLoadedUrl());

        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh click must cause exactly one reload of the WebView.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linksStartTheDialerMailAndOtherScreen() {
        Activity activity = open();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();

        // A true result means the client handled the link itself by starting an activity instead
        // of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "tel:+15551234567"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15551234567", dial.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:studio@example.com"));
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto:studio@example.com", mail.getDataString());

        // An andromo link naming the other page's class must start that screen, and that screen
        // must then load its own home page.
        String link = "andromo://" + other.getSimpleName() + "/index.html";
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), link));
        Intent inApp = shadowOf(activity).getNextStartedActivity();
        assertEquals(other.getName(), inApp.getComponent().getClassName());
        Activity next = Robolectric.buildActivity(other, inApp).setup().get();
        assertEquals(home(other), shadowOf(webView(next)).getLastLoadedUrl());
    }

    /** Offline, the WebView reports the page's load as failed; Retry loads it again. */
    @Test
    public void offlineShowsRetryDialog() {
        Activity activity = open();
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = "http://localhost:8765/page.html";
        // A false result lets the WebView load the http URL itself, so the failure comes through
        // the client callbacks that follow.
        assertFalse(client.shouldOverrideUrlLoading(web, url));
        client.onPageStarted(web, url, null);
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_INTERNET_DISCONNECTED", url);
        // After the error the view shows a blank page instead of the failed one.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The Retry click's reload is checked only after the main looper has run its pending
        // tasks.
        ShadowLooper.idleMainLooper();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
