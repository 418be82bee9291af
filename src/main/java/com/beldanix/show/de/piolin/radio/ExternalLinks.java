package com.beldanix.show.de.piolin.radio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens links outside the app: store pages, web pages and the app's own links.
 */
public class ExternalLinks {

    /** The extra that names the page (a path under the screen's asset folder) an in-app link opens. */
    public static final String NAVIGATION_PAGE = "com.beldanix.show.de.piolin.radio.NAVIGATION_PAGE";

    // The store this build is published to: neither Amazon nor an alternate store, so Google Play.
    private static final boolean AMAZON_STORE = false;
    private static final String ALTERNATE_STORE_URI = null;

    public static boolean isAmazonStore() {
        return AMAZON_STORE;
    }

    public static boolean isAlternateStore() {
        return ALTERNATE_STORE_URI != null;
    }

    /** The Amazon id of a Google Play sublink ("details?id=pkg" gives "android?p=pkg"). */
    public static String getAmazonId(String marketId) {
        String id = Uri.parse("market://" + marketId).getQueryParameter("id");
        return id == null ? "" : "android?p=" + id;
    }

    /** The alternate store's URI for a Google Play sublink, or null when there is no such store. */
    public static String resolveAlternateId(Context context, String marketId) {
        String id = Uri.parse("market://" + marketId).getQueryParameter("id");
        return ALTERNATE_STORE_URI == null || id == null ? null : ALTERNATE_STORE_URI + id;
    }

    /** Opens the primary URI, or the fallback when no app handles the primary one. */
    public static void openUri(Context context, String primary, String fallback) {
        try {
            openUrl(context, primary);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, fallback);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens an in-app link, andromo://&lt;Class&gt;/&lt;page&gt;: starts the screen class (named
     * relative to the app's package) with the page path, if any, in {@link #NAVIGATION_PAGE}.
     * Returns false when no such screen exists.
     */
    public static boolean openAppUri(Activity activity, Uri uri) {
        String className = uri.getHost();
        if (className == null || className.length() == 0) {
            return false;
        }
        Intent intent;
        try {
            intent = new Intent(activity, Class.forName(activity.getPackageName() + "." + className));
        } catch (ClassNotFoundException e) {
            return false;
        }
        String page = uri.getPath();
        if (page != null && page.length() > 0 && !page.equals("/")) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** The intent that writes a text message to an sms: or smsto: URI. */
    public static Intent buildSchemeIntent(Uri uri, String scheme) {
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
