/*
 * An activity that shows a WebView and chooses its first page in this order: a bundled asset page
 * named by an intent extra, then saved WebView state, then a default URL from resources. It sets
 * up storage, zoom, downloads and geolocation, and routes clicked links to dialer, viewer or
 * external apps, or back into the WebView. PageViewClient and the options menu share the loading
 * flag and refreshItem, so the refresh icon shows progress even if the menu is built mid-load.
 * ChromeViewClient parks a pending geolocation request in geoCallback and geoOrigin, and
 * onRequestPermissionsResult answers it under request code 1.
 */
package com.mivorio.dev638528.app656216;

import android.Manifest;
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
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website406204 extends MivorioActivity {

    /**
     * Holds -1 until onCreate resolves it, so a value set before onCreate is kept.
     */
    int pageIndex = -1;
    private static ThemeHelper navHelper = new ThemeHelper();
    WebView webView;
    private int lastRequestCode = -1;
    /**
     * When true, any non-asset link is handed to another app; when false, links load inside this
     * WebView.
     */
    private boolean externalLinks = false;
    /**
     * True from onPageStarted until onPageFinished, so a menu created during a load can still show
     * the progress view.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting and every geolocation prompt; when false, each
     * prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with geoOrigin, keeps the WebView's geolocation request open while the runtime
     * permission dialog is up; both are cleared once answered in onRequestPermissionsResult.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name and calls it reflectively; if the
     * method is missing or throws, nothing happens and no error reaches the caller.
     */
    private void invokeWebViewMethod(String name) {
        if (webView != null) {
            try {
                WebView.class.getMethod(name).invoke(webView);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            }
        }
    }

    /**
     * Rejects a page if any path segment, split again on forward and back slashes and stripped of
     * tabs, newlines and carriage returns, equals "..". Uri.getPathSegments decodes segments, so
     * an encoded slash is caught too: "/docs/..\\x.html" yields parts "..", "x.html" and returns
     * false, while "/docs/index.html" returns true.
     */
    private static boolean staysInAssetFolder(String page) {
        for (String segment : Uri.parse(page).getPathSegments()) {
            for (String part : segment.split("[/\\\\]")) {
                if (part.replaceAll("[\\t\\n\\r]", "").equals("..")) {
                    return false;
                }
            }
        }
        return true;
    }

    MenuItem refreshItem;

    /**
     * Does nothing before onCreateOptionsMenu has stored refreshItem, which is why that method
     * checks loading itself.
     */
    protected final void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
        }
    }
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return Website406204.navHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (pageIndex == -1) {
            pageIndex = ActivityLabels.resolveIndex(Website406204.this);
        }
        setToolbarTitle(R.string.Website406204_activity_title);
        // The sync manager must exist before onResume, onPause and onPageFinished call
        // CookieSyncManager.getInstance().
        CookieSyncManager.createInstance(this);
        webView = this.findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeViewClient());
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new PageViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web SQL databases go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom still works when zoomEnabled is true; only the on-screen zoom buttons are
        // hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
        webView.setDownloadListener(new DownloadListener() {
            // Hands the download URL with its MIME type to any app that can view it; if no
            // activity matches, LinkHelper.openExternal gets the bare URL instead.
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent("android.intent.action.VIEW");
                Uri uri = Uri.parse(url);
                intent.setDataAndType(uri, mimetype);
                try {
                    Website406204.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LinkHelper.openExternal(webView.getContext(), url);
                }
            }
        });
        // getStringExtra returns null when the extra is absent, so the check below tests for null
        // as well as "".
        String navigationPage = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            navigationPage = intent.getStringExtra("com.mivorio.dev638528.app656216.NAVIGATION_PAGE");
        }
        if (navigationPage != null && !navigationPage.equals("") && staysInAssetFolder(navigationPage)) {
            String assetPage = "file:///android_asset/Website406204" + navigationPage;
            webView.loadUrl(assetPage);
        } else if (bundle != null) {
            // Saved state is used only when no asset page was requested, so an explicit page
            // always wins over a restored history.
            webView.restoreState(bundle);
        } else {
            webView.loadUrl(this.getString(R.string.Website406204_webview_content));
        }
        AdLoader.load(this,
                this.findViewById(R.id.contentAdLayout),
                AdConfig.Placement.CONTENT
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can swap this item between its icon and the progress view.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            showRefreshProgress();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            // Back steps through WebView history first and only leaves the
            // activity when there is nothing left to go back to.
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                    webView.goBack();
                    handled = true;
                } else {
                    handled = super.onKeyDown(keyCode, event);
                }
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Reloading triggers onPageStarted, which switches the icon to progress.
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses WebView activity together with the activity, and stops cookie syncing until
        // onResume restarts it.
        invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 1 matches the requestPermissions calls in ChromeViewClient.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (geoCallback != null && geoOrigin != null) {
                    boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    // The last argument false means WebView does not remember the answer, so the
                    // page's next request prompts again.
                    geoCallback.invoke(geoOrigin, granted, false);
                    // Clearing the pending request sends any later code-1 result to the default
                    // handling.
                    geoCallback = null;
                    geoOrigin = null;
                    break;
                }
                // No pending geolocation request: falls through to the default handling
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Pairs with restoreState in onCreate, which is used only when no asset page was given in
        // the intent.
        webView.saveState(bundle);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected void setContentView() {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }

    private final class ChromeViewClient extends WebChromeClient {
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the page's estimate: an estimated 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(2L * estimatedDatabaseSize);
        }

        /**
         * Answers at once when geolocation is off or the permission is already held; otherwise
         * stores the request and asks for the runtime permission, first showing a rationale dialog
         * if the system suggests one.
         */
        public final void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // Check if the Location permission has already been granted
            if (ContextCompat.checkSelfPermission(Website406204.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                geoCallback = callback;
                // Stored before any dialog or request so onRequestPermissionsResult and the dialog
                // listeners can answer the same request later.
                geoOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website406204.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Show an explanation to the user *asynchronously* -- don't block
                    // this thread waiting for the user's response! After the user
                    // sees the explanation, try again to request the permission.
                    String rationale = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Same request code 1 as the direct request, so the result
                                    // reaches the pending geoCallback.
                                    ActivityCompat.requestPermissions(Website406204.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Declining the rationale denies the page without asking the
                                    // system.
                                    geoCallback.invoke(geoOrigin, false, false);
                                    break;
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Dismissing the dialog by back or outside touch counts as a denial
                            // too.
                            geoCallback.invoke(geoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website406204.this)
                            .setMessage(rationale)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create().show();
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions(Website406204.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                }
            } else {
                // Permission has already been granted
                callback.invoke(origin, true, false);
            }
        }
    }

    private final class PageViewClient extends WebViewClient {
        /**
         * Most recent URL this client routed; an about:blank navigation reloads it instead. It
         * starts as "".
         */
        String lastUrl = "";

        public final void onLoadResource(WebView view, String url) {
        }

        public final void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) {
                // The action view goes back to the normal refresh icon.
                MenuItemCompat.setActionView(refreshItem, null); // will change from progress to normal icon when finished loading
            }
            // Pushes cookies set by the finished page to persistent storage.
            CookieSyncManager.getInstance().sync();
        }

        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            showRefreshProgress();
        }

        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the navigation was handled here. Non-empty URLs go first to LinkHelper
         * for special http links, then to the dialer for tel, then to a VIEW intent for mailto,
         * geo, market and vnd.youtube. Other links then follow the externalLinks rule. If an
         * intent cannot start, the URL loads in this WebView, except for tel, which shows a toast.
         */
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = false;
            if (url != null && !url.equals("")) {
                // Handle special intents first:
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
                    scheme = uri.getScheme();
                }
                if (LinkHelper.isHttpLink(url)) {
                    if (LinkHelper.handleSpecial(Website406204.this, url)) {
                        return true;
                    }
                }
                if (scheme != null) {
                    // DIAL only opens the dialer with the number filled in; true is returned even
                    // on failure so the WebView never tries to load a tel URL.
                    if (scheme.equals("tel")) {
                        try {
                            Intent intent = new Intent("android.intent.action.DIAL", Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    }
                    if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                    if (scheme.equals("vnd.youtube")) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                            lastUrl = url;
                            return true;
                        } catch (Exception e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }
            // Asset URLs stay in the WebView; anything else goes to another app, and if no app can
            // open it, it loads here instead.
            if (externalLinks) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            LinkHelper.openExternal(view.getContext(), url);
                            lastUrl = url;
                            handled = true;
                        } catch (ActivityNotFoundException e) {
                            view.loadUrl(url);
                            lastUrl = url;
                            handled = true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        handled = true;
                    }
                } catch (Exception e) {
                    view.loadUrl(url);
                    lastUrl = url;
                    handled = true;
                }
            } else if (!url.equals("file:///android_asset/webkit/")) {
                // about:blank is replaced by the last routed URL, so before any link was routed it
                // loads "".
                if (!url.equals("about:blank")) {
                    view.loadUrl(url);
                    lastUrl = url;
                } else {
                    view.loadUrl(lastUrl);
                }
                // Every other link is loaded here explicitly and reported as handled, which keeps
                // navigation inside this WebView.
                handled = true;
            }
            return handled;

        }
    }
}
