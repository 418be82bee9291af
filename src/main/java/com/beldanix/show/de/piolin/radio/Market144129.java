/*
 * Opens the store page named by the Market144129_sublink string resource, in the Amazon store, an
 * alternate store or Google Play, depending on which store ExternalLinks reports.
 */
package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.widget.Toast;

public class Market144129 {

    public void runIntent(Context context) {

        String marketId = context.getApplicationContext().getResources().getString(R.string.Market144129_sublink);
        if (ExternalLinks.isAmazonStore()) {
            marketId = ExternalLinks.getAmazonId(marketId);
            // An empty Amazon id opens nothing and shows a toast instead.
            if (marketId.length() > 0) {
                ExternalLinks.openUri(context, "amzn://apps/" + marketId, "http://www.amazon.com/gp/mas/dl/" + marketId);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (ExternalLinks.isAlternateStore()) {
            String uri = ExternalLinks.resolveAlternateId(context, marketId);
            // A null or empty alternate address does nothing, without showing any message.
            if (uri != null && !uri.equals("")) {
                ExternalLinks.openUri(context, uri, uri);
            }
        } else {
            String storeUri;
            if (marketId.startsWith("details?") || marketId.startsWith("developer?")) {
                storeUri = "http://play.google.com/store/apps/" + marketId;
            } else if (marketId.startsWith("dev?")) {
                storeUri = "https://play.google.com/store/apps/" + marketId;
            } else {
                storeUri = "http://play.google.com/store/" + marketId;
            }
            ExternalLinks.openUri(context, "market://" + marketId, storeUri);
        }
    }

}
