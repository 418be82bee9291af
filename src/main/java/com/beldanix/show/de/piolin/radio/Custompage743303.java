/*
 * Shows one configured web page in a WebView and routes links with non-web schemes such as tel,
 * mailto, geo, market or YouTube to other apps through intents. onCreate sets up JavaScript, DOM
 * storage, cookies and zoom, then loads one of three things: a bundled asset page named in the
 * launching intent, the saved browser state, or the home URL from resources. The
 * CustomWebViewClient tracks the current and last URL and toggles a progress view on the refresh
 * menu item between page start and finish. On a load error for the current page it swaps in
 * about:blank and offers a retry dialog. The CustomWebChromeClient answers geolocation prompts
 * and, when runtime permission is needed, parks the callback in shared fields that
 * onRequestPermissionsResult completes.
 */
package com.beldanix.show.de.piolin.radio;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage743303 extends AndromoActivity {
    /**
     * Assigned in onCreateOptionsMenu and null until the menu exists, so every use checks for null
     * first.
     */
    MenuItem refreshItem;
    WebView webView;
    /**
     * The last URL whose load started, excluding about:blank, so it still holds the failed page
     * after an error swaps in the blank page. Refresh and Retry reload it.
     */
    private String currentUrl;
    /**
     * True only between onResume and onPause, so the connection-error dialog is never shown while
     * the activity is paused.
     */
    private boolean resumed;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means no theme was chosen, and onCreate then replaces it with the default id.
     */
    int themeResource = -1;
    private int pendingRequestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch and, like any other URI not matched by
     * an earlier scheme check, go through the general external-link path in shouldOverrideUri.
     */
    private boolean openExternalSchemes = true;
    /**
     * Set between onPageStarted and onPageFinished, so a menu built mid-load can still show the
     * progress view.
     */
    private boolean pageLoading = false;
    /**
     * While false, the WebView setting stays off and every geolocation prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it. If
     * webView is null, for example after the render process is gone, nothing happens, and a
     * missing method or a failed call is silently ignored.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(webView);
            } catch (NoSuchMethodException noSuchMethodException) {
            } catch (IllegalAccessException illegalAccessException) {
            } catch (InvocationTargetException invocationTargetException) {
            }
        }
    }



    /**
     * Replaces the refresh icon with the progress layout; onPageFinished restores it by clearing
     * the action view.
     */
    protected final void showLoadingIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage743303_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Custom Page";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Both clients must be attached before any loadUrl or restoreState below, so that the first
     * navigation already goes through the custom routing and progress handling.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (themeResource == -1) {
            themeResource = AppLabels.getDefaultId(this);
        }

        setToolbarTitle(R.string.Custompage743303_activity_title);

        // Creates the cookie sync singleton that onPause, onResume and onPageFinished later fetch
        // with getInstance.
        CookieSyncManager.createInstance(this);
        webView = (WebView)this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new CustomWebChromeClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new CustomWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the app's private databases directory from the package name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);
        // From API 21 on, mixed content is allowed in compatibility mode and third-party cookies
        // are accepted for this WebView.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom follows zoomEnabled, but the on-screen zoom buttons are always hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        // Opens a download with an app registered for its URL and MIME type. If none exists, it
        // falls back to opening the URL as an external link.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        String newUrl = null;

        // Check for a local webpage passed in the intent
        Intent intent = this.getIntent();
        if (intent != null) {
            newUrl = intent.getStringExtra("com.beldanix.show.de.piolin.radio.NAVIGATION_PAGE");
        }

        if ((newUrl != null) && (!newUrl.equals(""))) {
            newUrl = "file:///android_asset/Custompage743303" + newUrl;
            webView.loadUrl(newUrl);
        }
        else if (savedInstanceState != null) {
            // Restore the browser state
            webView.restoreState(savedInstanceState);

        } else {
            // Load the home page
            newUrl = getString(R.string.Custompage743303_webview_content);
            webView.loadUrl(newUrl);
        }


        // The banner is requested here and again in onDelayedAdLoad, both times into the same
        // container.
        LinearLayout contentAdLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        this.refreshItem = menu.findItem(R.id.refresh);

        // If a page started loading before the menu existed, the progress view is applied now.
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = ((LinearLayout)findViewById(R.id.contentAdLayout));
        AdManager.loadBanner(this, contentAdLayout, AdConfig.AdPlacement.CONTENT);
    }

    public void onDestroy() {
        super.onDestroy();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history, and only when there is none left does it fall
        // through to the default back handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                if (webView != null) {
                    // Reloads currentUrl rather than calling reload, because after an error the
                    // WebView shows about:blank while currentUrl still holds the failed page.
                    // reload is used only when no page has started yet.
                    if (currentUrl != null) {
                        webView.loadUrl(currentUrl);
                    } else {
                        webView.reload();
                    }
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onPause() {
        super.onPause();
        // Pauses the WebView's own processing through reflection and stops cookie syncing while
        // the activity is in the background.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    /**
     * Both location permissions are requested together under request code 1, which
     * onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = { android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Set by onGeolocationPermissionsShowPrompt when a runtime request is needed, and consumed and
     * cleared by onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only request code 1 while a geolocation prompt is pending; every other result
        // goes to the superclass.
        if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {

            boolean permitted = true;

            // result of permission request
            if (grantResults.length > 0) {
                for (int requestResult : grantResults) {
                    if (requestResult != PackageManager.PERMISSION_GRANTED) {
                        permitted = false;
                        break;
                    }
                }
            } else {
                permitted = false;
            }

            // The final false means WebView does not remember the decision, so the page will ask
            // again next time.
            pendingGeoCallback.invoke(pendingGeoOrigin, permitted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onResume() {
        super.onResume();
        // Mirrors onPause by resuming the WebView and cookie syncing.
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    // Saves the browser state
    public void onSaveInstanceState(Bundle outState) {
        // Stores the WebView history in the same bundle that onCreate restores when no asset page
        // is passed in the intent.
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Grows the web database quota and answers page requests for location.
     */
    final class CustomWebChromeClient extends WebChromeClient {
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the size the page asked for. For example, an estimated 5 MB yields a 10
            // MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        /**
         * Denies outright when geolocation is disabled, and allows at once when both location
         * permissions are already held. Otherwise it stores the callback and asks the user.
         */
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

            boolean alert = true;
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                alert = false;
            }
            else if ((ContextCompat.checkSelfPermission(Custompage743303.this,
                    android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(Custompage743303.this,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
                alert = false;
            }
            if (alert) {
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;

                // If the system suggests a rationale for either permission, an explanation dialog
                // comes first; OK leads to the runtime request, while Cancel or dismissing the
                // dialog denies the page.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage743303.this,
                        android.Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage743303.this,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            switch (id) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Custompage743303.this,
                                            locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    String message = getString(R.string.location_permission_request);

                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    (new android.support.v7.app.AlertDialog.Builder(Custompage743303.this))
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, handler)
                            .setNegativeButton(android.R.string.cancel, handler)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Custompage743303.this, locationPermissions, 1);

                    // response received asynchronously - see onRequestPermissionsResult
                }
            }
        }
    }


    final class CustomWebViewClient extends WebViewClient {
        /**
         * The URL this client last routed, whether it was loaded in the WebView or handed to
         * another app. A later about:blank navigation replays it.
         */
        String lastUrl = "";

        /**
         * Acts only when the failing URL is the page in currentUrl, so a failed sub-resource does
         * nothing. The page is blanked, and the dialog is shown only if the activity is resumed
         * and not finishing.
         */
        private void showConnectionError(final WebView view, String url) {
            if ((currentUrl != null) && (currentUrl.equals(url))) {
                view.loadUrl("about:blank");

                if (resumed && (!isFinishing())) {
                    android.support.v7.app.AlertDialog.Builder alertBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage743303.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (currentUrl != null) {
                                // Retry loads currentUrl again, which onPageStarted did not
                                // overwrite with about:blank.
                                view.loadUrl(currentUrl);
                            }
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and removes the progress view, then flushes cookies to
            // storage.
            pageLoading = false;

            if (refreshItem != null) {
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
            }

            CookieSyncManager.getInstance().sync();

            // Clearing history once the blank error page finishes means canGoBack is false, so the
            // back key leaves the activity instead of returning to the failed page.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the page that failed.
            if (!url.equals("about:blank")) {
                currentUrl = url;
            }
            pageLoading = true;

            showLoadingIndicator();
        }

        /**
         * The API 24 and older error overloads both pass the failing URL to showConnectionError.
         */
        @TargetApi(24) // only used on API24+
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            int errorCode = error.getErrorCode();
            String url = request.getUrl().toString();
            showConnectionError(view, url);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * Returning true tells the system the crash was handled, so the app process is not killed.
         * The dead WebView is destroyed and nulled, and the activity's other uses of webView check
         * for null.
         */
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // A render process was stopped, destroy the web view
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the URI was handled here, so the WebView does not load it, and false
         * to let the WebView load it. The checks run in a fixed order: app URIs, then tel, sms,
         * mailto, geo, market and YouTube schemes, then the general external path, and finally the
         * asset and about:blank special cases.
         */
        private boolean shouldOverrideUri(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // App URIs are tried first. A failure only shows a toast, and the URI is still
            // recorded and consumed.
            if (UriUtils.isAppUri(uri)) {
                boolean success = ExternalLinks.openAppUri(Custompage743303.this, uri);
                if (!success) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            if ("tel".equals(scheme)) {
                // tel links are turned into a dial URI and opened with ACTION_DIAL, so the dialer
                // opens without placing the call.
                Uri tidyUri = UriUtils.toDialUri(uri);
                launchIntentOrToast(Intent.ACTION_DIAL, IntentFactory.buildUri(tidyUri, 5432), R.string.dialer_not_available);
                return true;
            }
            if ((!openExternalSchemes) && (("sms".equals(scheme)) || ("smsto".equals(scheme)))) {
                Uri tidyUri = IntentFactory.buildUri(uri, 5432);
                launchExternalUri(tidyUri, scheme);
                return true;
            }
            if ("mailto".equals(scheme)) {
                // Tidy the Uri
                Uri tidyUri = IntentFactory.buildUri(uri, 5418);
                launchIntentOrToast(Intent.ACTION_VIEW, tidyUri, R.string.no_email_clients_configured);
                return true;
            }
            if ("geo".equals(scheme)) {
                // Tidy the Uri
                Uri tidyUri = IntentFactory.buildUri(uri, 5418);
                launchIntentOrToast(Intent.ACTION_VIEW, tidyUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            if ("market".equals(scheme)) {
                // Tidy the Uri
                Uri tidyUri = IntentFactory.buildUri(uri, 5432);
                launchIntentOrToast(Intent.ACTION_VIEW, tidyUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            if ("vnd.youtube".equals(scheme)) {
                // Tidy the Uri
                Uri tidyUri = IntentFactory.buildUri(uri, 5383);
                launchIntentOrToast(Intent.ACTION_VIEW, tidyUri, R.string.no_app_found_to_open_url);
                return true;
            }

            // URIs that the WebView can show are loaded in place. Any other URI is tidied and
            // opened outside the app, and an exception while building or opening it falls through
            // to the toasts below.
            if (openExternalSchemes) {
                if (UriUtils.shouldLoadInWebView(uri)) {
                    lastUrl = urlString;
                    return false;
                }

                Uri normalizedUri = null;
                String normalizedUrlString = null;
                try {
                    // Tidy the URI for common url types
                    normalizedUri = IntentFactory.buildExternalUri(uri);
                    normalizedUrlString = normalizedUri.toString();

                    try {
                        // Open as URL
                        ExternalLinks.openUrl(view.getContext(), normalizedUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = normalizedUrlString;
                    return true;
                } catch (Exception e) {
                    // Just fall through to handle below
                }

                // Chooses which URI to name in the failure toast. All three branches consume the
                // navigation, and only the case with a built normalized URI records that URI in
                // lastUrl.
                if (UriUtils.shouldLoadInWebView(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                } else if (normalizedUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(normalizedUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = normalizedUrlString;
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlString;
                return true;
            }

            // The exact asset root is loaded by the WebView and is not recorded in lastUrl.
            if ("file:///android_asset/webkit/".equals(urlString)) {

                // Ignore requests for the installed webpage
                return false;

            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // A navigation to about:blank replays lastUrl. If that URL had one of the schemes
                // handled above, for example a mailto link, it is dispatched through
                // shouldOverrideUri again; otherwise the WebView loads it.
                Uri last = Uri.parse(lastUrl);

                boolean knownScheme = false;
                if (last != null) {
                    String lastScheme = last.getScheme();
                    if (("andromo".equals(lastScheme)) ||
                            ("tel".equals(lastScheme)) ||
                            ("mailto".equals(lastScheme)) ||
                            ("geo".equals(lastScheme)) ||
                            ("market".equals(lastScheme)) ||
                            ("vnd.youtube".equals(lastScheme)) ||
                            ("sms".equals(lastScheme)) ||
                            ("smsto".equals(lastScheme))) {
                        knownScheme = true;
                    }
                }

                if (knownScheme) {
                    shouldOverrideUri(view, last);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // Any remaining URL is recorded and left to the WebView.
            lastUrl = urlString;
            return false;
        }

        /**
         * Both shouldOverrideUrlLoading overloads share shouldOverrideUri, so routing is the same
         * on every API level.
         */
        @TargetApi(24) // only used on API24+
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return shouldOverrideUri(view, uri);
        }

        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            // A null or empty URL is consumed without any navigation and is stored in lastUrl as
            // it stands.
            if ((urlString == null) || (urlString.equals(""))) {
                lastUrl = urlString;
                return true;
            }

            Uri uri = Uri.parse(urlString);
            return shouldOverrideUri(view, uri);
        }

        /**
         * Records the URI in lastUrl before launching, so it is replayable even if no app handles
         * it. A resourceId of 0 suppresses the toast, and the result tells whether an activity was
         * started.
         */
        private boolean launchIntentOrToast(String action, Uri uri, int resourceId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                if (resourceId != 0) {
                    Toast.makeText(getApplicationContext(), resourceId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Like launchIntentOrToast, but ExternalLinks builds the intent from the scheme, and a
         * failure always shows the generic no-app toast.
         */
        private boolean launchExternalUri(Uri uri, String scheme) {
            lastUrl = uri.toString();

            try {
                Intent intent = ExternalLinks.buildSchemeIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }
}
