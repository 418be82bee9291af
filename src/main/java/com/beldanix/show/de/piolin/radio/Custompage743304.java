/*
 * Hosts one web page in a WebView inside a toolbar activity, sending tapped links for dialing,
 * mail, maps, the app store and other apps outside the view, and offering a retry dialog when the
 * current page fails to load. onCreate configures the view and picks the first URL from a
 * navigation extra, saved state or a string resource. PageWebViewClient then tracks the current
 * URL and the loading flag, which drive the refresh spinner in the options menu. PageChromeClient
 * answers location prompts, parking the page's callback in fields until onRequestPermissionsResult
 * delivers the outcome under request code 1. Lifecycle callbacks pause and resume the view and
 * cookie syncing, and they keep the resumed flag that gates the offline dialog.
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

/**
 * Activity showing a single configured web page, with its own link routing, location-permission
 * flow and refresh menu on top of the shared base activity.
 */
public class Custompage743304 extends AndromoActivity {
    //the page's web view; set to null once its render process is gone.
    WebView webView;

    /**
     * Options-menu refresh item; stays null until onCreateOptionsMenu runs, so every spinner
     * update checks it first.
     */
    MenuItem refreshItem;

    /**
     * -1 marks the color as not yet chosen; onCreate replaces it with the result of
     * AppLabels.getDefaultId.
     */
    int themeColor = -1;

    //the last page started (other than about:blank), used for refresh and the offline dialog
    private String currentUrl;
    private int savedIndex = -1;

    //when set, links the web view does not load itself are handed to external activities.
    private boolean handleExternalSchemes = true;

    /**
     * Set in onPageStarted and cleared in onPageFinished; onCreateOptionsMenu reads it so that a
     * menu built in the middle of a load still shows the spinner.
     */
    private boolean pageLoading = false;

    /**
     * False here, so onCreate leaves geolocation off in the settings and PageChromeClient denies
     * each location prompt at once.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives four settings in onCreate: built-in zoom, zoom support, overview mode and wide
     * viewport.
     */
    private boolean zoomEnabled = true;

    /**
     * Pending location prompt, held while the rationale dialog or the system permission request is
     * open; onRequestPermissionsResult answers it and then clears both fields.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;

    /**
     * True between onResume and onPause; showOfflineDialog builds its dialog only while it is
     * true.
     */
    private boolean resumed;

    //Event to start the spinning animation at the top of the screen
    protected final void startRefreshSpinner() {
        // Does nothing before the menu exists; onCreateOptionsMenu calls this again if a page is
        // still loading.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    //permissions requested when a page asks for the device location
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Parent Checker to determine whether the parent activity can be reached                         //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    private static ParentChecker parentChecker = new ParentChecker();

    //invokes the given no-argument method on the web view by reflection if it's present, ignoring failures
    private void invokeWebViewMethod(String method) {
        // The field is null after the render process has gone, so the call is skipped then.
        if (webView != null) {
            try {
                // getMethod finds only public methods; the empty catch blocks turn a missing,
                // inaccessible or throwing method into a silent no-op.
                java.lang.reflect.Method m = WebView.class.getMethod(method);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    final class PageChromeClient extends WebChromeClient {
        /**
         * Grants twice the estimated size the page asked for, e.g. an estimate of 5 MB gives a 10
         * MB quota.
         */
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Each answer passes remember=false, so the same origin is prompted again next time.
            if (!geolocationEnabled) {
                callback.invoke(origin, false/*allow*/, false /*remember*/);
                return;
            }

            // Location is allowed only when both the fine and the coarse permission are already
            // granted.
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage743304.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Custompage743304.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true /*allow*/, false /*remember*/);
            } else {
                // Stored because the dialog listeners and onRequestPermissionsResult must answer
                // the page later, after asynchronous steps.
                geolocationCallback = callback;
                geolocationOrigin = origin;

                // A rationale dialog comes first if the system wants one for either permission.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage743304.this, "android.permission.ACCESS_FINE_LOCATION") ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Custompage743304.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Request code 1 is the code onRequestPermissionsResult checks
                                    // before it answers the stored callback.
                                    ActivityCompat.requestPermissions(Custompage743304.this, locationPermissions, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel denies location directly, without asking the system.
                                    geolocationCallback.invoke(geolocationOrigin, false/*allow*/, false/*remember*/);
                                    break;
                            }
                        }
                    };
                    // Dismissing the dialog with Back or a tap outside also denies, so the page
                    // always gets an answer.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            geolocationCallback.invoke(geolocationOrigin, false/*allow*/, false/*remember*/);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Custompage743304.this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
                } else {
                    ActivityCompat.requestPermissions(Custompage743304.this, locationPermissions, 1);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Web View client. Routes links to external apps and handles load errors                        //
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    final class PageWebViewClient extends WebViewClient {
        /**
         * Last URL that was handled, launched or let through; the about:blank branch of
         * handleUrlOverride uses it to relaunch an app or reload the page.
         */
        String lastUrl = "";

        //launches an external activity for the given URI, showing a toast if no app can handle it.
        private boolean startExternalActivity(Uri data, String scheme) {
            // Recorded before the attempt, so a failed launch still becomes the last URL.
            lastUrl = data.toString();
            try {
                // Any exception from building or starting the intent ends in the toast and a false
                // result.
                Intent i = ExternalLinks.buildSchemeIntent(data, scheme);
                startActivity(i);
                return true;
            }
            catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        //implements standard "start activity with intent" action and shows a toast with the provided message if the intent fails.
        private boolean startIntentWithToast(String action, Uri uri, int errorMsgId) {
            // Recorded before the attempt, as in startExternalActivity.
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            } catch (Exception e) {
                // Passing 0 as the message id suppresses the toast.
                if (errorMsgId != 0)
                    Toast.makeText(getApplicationContext(), errorMsgId, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        private void showOfflineDialog(final WebView webView, String url) {
            if (currentUrl != null && currentUrl.equals(url)) {
                //Load blank over the top of the URL that's failing... this will get rid of the "page not available" render
                webView.loadUrl("about:blank");

                // Avoids showing a dialog on a paused or finishing activity; the blank page is
                // still loaded in that case.
                if (resumed && !isFinishing()) {
                    android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(Custompage743304.this);

                    dlgBuilder.setTitle("No Internet connection");
                    dlgBuilder.setMessage("Please check your connection and try again.");

                    dlgBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // onPageStarted never stores about:blank in currentUrl, so Retry
                            // reloads the page that failed.
                            if (currentUrl != null)
                                webView.loadUrl(currentUrl);
                        }
                    });

                    dlgBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    dlgBuilder.create().show();
                }
            }
        }

        //checks the passed in URL for schemes that should be handled by other apps and launches them,
        //or returns false indicating that the web view should handle the URL normally.
        private boolean handleUrlOverride(WebView view, Uri uri) {
            // Returns true when the link is consumed here and false when the web view should load
            // it. The order of checks matters: app URIs, tel, sms (only when handleExternalSchemes
            // is off), mailto, geo, market and video links, then the general external branch.
            String uriScheme = uri.getScheme();
            String originalUrl = uri.toString();

            // App URIs are consumed even when opening them fails; only a toast reports the
            // failure.
            if (UriUtils.isAppUri(uri)) {
                if (!ExternalLinks.openAppUri(Custompage743304.this, uri))
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();

                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(uriScheme)) {
                // tel links open the dialer with the number filled in rather than placing a call.
                startIntentWithToast(Intent.ACTION_DIAL, IntentFactory.buildUri(UriUtils.toDialUri(uri), 5432), R.string.dialer_not_available);
                return true;
            } else if (!handleExternalSchemes && (("sms".equals(uriScheme) || "smsto".equals(uriScheme)))) {
                startExternalActivity(IntentFactory.buildUri(uri, 5432), uriScheme);
                return true;
            } else if ("mailto".equals(uriScheme)) {
                startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(uriScheme)) {
                startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(uriScheme)) {
                startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(uriScheme)) {
                startIntentWithToast(Intent.ACTION_VIEW, IntentFactory.buildUri(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            } else if (handleExternalSchemes) {
                Uri finalUri = null;

                String finalUrl = null;

                try {
                    //URLs the web view loads itself
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        // Recorded so the about:blank branch can reload this URL later.
                        lastUrl = originalUrl;
                        return false;
                    }

                    // Any other URL is converted and opened outside; a missing handler gives a
                    // toast but still returns true, so the web view never loads it.
                    finalUri = IntentFactory.buildExternalUri(uri);
                    finalUrl = finalUri.toString();

                    try {
                        ExternalLinks.openUrl(view.getContext(), finalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = finalUrl;
                    return true;
                } catch (Exception e) {
                    String errorMsg = null;
                    if (UriUtils.shouldLoadInWebView(uri)) {
                        errorMsg = getString(R.string.failed_to_open_url, UriUtils.formatDisplayUrl(UriUtils.getDisplayUrl(uri)));
                    } else if (finalUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(finalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = finalUrl;
                        return true;
                    } else {
                        errorMsg = getString(R.string.failed_to_open_url, UriUtils.getDisplayUrl(uri));
                    }

                    if (errorMsg != null)
                        Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
                    lastUrl = originalUrl;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(originalUrl)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(originalUrl)) {
                //after an external launch the web view may end up on about:blank;
                //relaunch the last URL if it was an external one, otherwise load it again
                final Uri lastLaunchUri = Uri.parse(lastUrl);

                boolean launchLastUrl = false;
                if (lastLaunchUri != null) {
                    final String lastLaunchScheme = lastLaunchUri.getScheme();

                    // Matches the schemes routed to other apps above, plus the app's own scheme.
                    launchLastUrl =
                            "andromo".equals(lastLaunchScheme) ||
                                    "tel".equals(lastLaunchScheme) ||
                                    "mailto".equals(lastLaunchScheme) ||
                                    "geo".equals(lastLaunchScheme) ||
                                    "market".equals(lastLaunchScheme) ||
                                    "vnd.youtube".equals(lastLaunchScheme) ||
                                    "sms".equals(lastLaunchScheme) ||
                                    "smsto".equals(lastLaunchScheme)
                    ;
                }

                // Running handleUrlOverride again reopens the external app; otherwise the view
                // reloads lastUrl. Either way true is returned, so the blank page itself is not
                // loaded.
                if (launchLastUrl)
                    handleUrlOverride(view, lastLaunchUri);
                else
                    view.loadUrl(lastUrl);

                return true;
            } else {
                // Any other URL is recorded and loaded by the web view.
                lastUrl = originalUrl;
                return false;
            }
        }

        //shows the offline dialog when the current page fails to load.
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The older callback passes the failing URL directly; showOfflineDialog compares it
            // with currentUrl.
            showOfflineDialog(view, failingUrl);
        }

        @TargetApi(24)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError webResourceError) {
            int errorCode = webResourceError.getErrorCode();

            // Converts the request URL to a string so it can be compared with currentUrl.
            showOfflineDialog(view, request.getUrl().toString());
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead view and nulls the field; returning true tells the system the
            // crash was handled, and the menu, key and lifecycle handlers check the field for
            // null.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Only defers to the base class.
            super.onLoadResource(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Returns the base class response, which is null by default, so the view fetches the
            // resource itself.
            WebResourceResponse response = super.shouldInterceptRequest(view, url);
            return response;
        }

        @TargetApi(24)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Newer overload; the request already carries a parsed Uri.
            Uri url = request.getUrl();
            return handleUrlOverride(view, url);
        }

        /**
         * Older overload; both overloads end in handleUrlOverride.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading and recorded as lastUrl.
            if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                return handleUrlOverride(view, uri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and puts back the plain refresh icon by removing the
            // progress action view.
            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);

            // Flushes cookies to storage after every finished page.
            CookieSyncManager.getInstance().sync();

            // The blank page loaded by the offline dialog is dropped from history, so Back does
            // not land on it.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank is skipped so that currentUrl keeps the real page for Retry and the
            // refresh item.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            startRefreshSpinner();
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Custompage743304_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    protected String getActivityTypeForAnalytics() { return "Custom Page"; }

    @Override
    protected void setContentView() { setContentView(R.layout.webview_main); }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only replaces the default color while it is still the -1 marker.
        if (themeColor == -1)
            themeColor = AppLabels.getDefaultId(this);

        setToolbarTitle(R.string.Custompage743304_activity_title);

        // The sync manager must exist before onResume calls startSync and onPageFinished calls
        // sync.
        CookieSyncManager.createInstance(this);

        // wv and webView refer to the same view.
        WebView wv = webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new PageChromeClient());

        if (geolocationEnabled)
            webView.getSettings().setGeolocationEnabled(true);

        //handles link routing and page errors
        webView.setWebViewClient(new PageWebViewClient());
        // JavaScript, pop-up windows, databases and DOM storage are all enabled for page content.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptFileSchemeCookies(true);

        // Mixed-content mode and third-party cookies are set only on API 21 and later, where these
        // calls exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are turned on for any API level above 7.
        if (Build.VERSION.SDK_INT > 7)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);

        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom stays available without the on-screen zoom buttons.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        //fit pages to the screen width when zoom is enabled
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads go to an app that can view the URL with its MIME type; if none exists, the URL
        // is opened through ExternalLinks instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException anfe) {
                    ExternalLinks.openUrl(webView.getContext(), url);
                }
            }
        });

        //See if we got load directives from the menu drawer.
        String navigationPage = "";
        // Load order: navigation extra, then saved state, then the default URL from resources.
        Intent callingIntent = getIntent();
        if (callingIntent != null)
            navigationPage = callingIntent.getStringExtra("com.beldanix.show.de.piolin.radio.NAVIGATION_PAGE");

        //If we were provided a navigation page, use it.
        if (navigationPage != null && !navigationPage.equals(""))
            wv.loadUrl("file:///android_asset/Custompage743304" + navigationPage);
            //otherwise, rebuild state from bundle or reload default
        else if (savedInstanceState != null)
            webView.restoreState(savedInstanceState);
        else
            webView.loadUrl(getString(R.string.Custompage743304_webview_content));

        // Shows the content banner; onDelayedAdLoad requests it again later.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can swap its action view while loading.
        refreshItem = menu.findItem(R.id.refresh);
        // Catches up if a page began loading before the menu existed.
        if (pageLoading)
            startRefreshSpinner();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the web view's own history and falls back to the activity only when
        // there is none.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Prefers currentUrl to reload(), so a refresh after the offline blank page brings
                // back the real page.
                if (currentUrl != null)
                    webView.loadUrl(currentUrl);
                else
                    webView.reload();
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Calls the web view's onPause by name; missing or failing calls are ignored.
        invokeWebViewMethod("onPause");

        // Stops cookie syncing and clears resumed, which blocks the offline dialog until the next
        // resume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers a pending location prompt for request code 1; every other result goes to
        // the base class.
        if (requestCode == 1 && geolocationCallback != null && geolocationOrigin != null) {
            //granted only if there are results and all of them were granted
            boolean approved = grantResults.length > 0;
            if (grantResults.length > 0) {
                // e.g. results [GRANTED, DENIED] stop at the second entry and deny location.
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        approved = false;
                        break;
                    }
                }
            }
            geolocationCallback.invoke(geolocationOrigin, approved /*allow*/, false/*remember*/);
            // Cleared so that a later result cannot answer the same prompt twice.
            geolocationCallback = null;
            geolocationOrigin = null;
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Calls the web view's onResume by name, matching the call in onPause.
        invokeWebViewMethod("onResume");

        // Restarts cookie syncing and sets resumed, which lets the offline dialog appear again.
        CookieSyncManager.getInstance().startSync();
        resumed= true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the view's history so onCreate can restore it when no navigation extra is given.
        if (webView != null)
            webView.saveState(outState);
    }

    public void onStart() {
        super.onStart();
    }

    public void onStop() {
        super.onStop();
    }
}
