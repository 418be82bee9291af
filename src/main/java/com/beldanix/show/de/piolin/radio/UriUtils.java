package com.beldanix.show.de.piolin.radio;

import android.net.Uri;

/**
 * Small tests and conversions on the URIs the web pages meet: the app's own links, links the
 * WebView loads itself, telephone links, and text to show for a URI in a message.
 */
public class UriUtils {

    /** The scheme of the app's own links: andromo://&lt;Class&gt;/&lt;page&gt;. */
    public static final String APP_SCHEME = "andromo";

    /** True for a link to one of the app's own screens. */
    public static boolean isAppUri(Uri uri) {
        return uri != null && APP_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /** True for the schemes the WebView loads itself (web pages, assets, blank and inline pages). */
    public static boolean shouldLoadInWebView(Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null) {
            return false;
        }
        scheme = scheme.toLowerCase();
        return "http".equals(scheme) || "https".equals(scheme) || "file".equals(scheme)
                || "about".equals(scheme) || "data".equals(scheme);
    }

    /** A tel: URI without the "//" that pages often write after the scheme (tel://123 gives tel:123). */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getEncodedSchemeSpecificPart();
        if (number == null || !number.startsWith("/")) {
            return uri;
        }
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.parse("tel:" + number);
    }

    /** The URI as a reader would write it: escapes decoded. */
    public static String getDisplayUrl(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Sets a URL apart from the message around it by quoting it. */
    public static String formatDisplayUrl(String url) {
        return "\"" + url + "\"";
    }
}
