package com.beldanix.show.de.piolin.radio;

import android.net.Uri;

/**
 * Tidies the URIs that the web pages hand to other apps.
 */
public class IntentFactory {

    /**
     * The URI with its scheme in lower case, as intent filters match it. The option bits are the
     * ones each caller passes for its kind of link (tel/sms/market, mailto/geo, youtube); none of
     * them changes the result here.
     */
    public static Uri buildUri(Uri uri, int options) {
        return uri.normalizeScheme();
    }

    /**
     * The URI to give an external browser or viewer: the scheme in lower case, and http:// in
     * front of an address written without a scheme.
     */
    public static Uri buildExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri.normalizeScheme();
    }
}
