/*
 * Hosts a WebView showing the live map page for the current trip, with the app's session cookies
 * and geolocation enabled only for the map host. ensureTripThenLoad refreshes the stored trip and
 * navigation, then loadMap builds the page URL. waitSizeThenLoad holds the load until the WebView
 * has a real size, checking every 50 ms up to 20 times. loadedOnce stops repeat loads unless
 * forced, and is reset when the view is destroyed or the page lands on the login page while the
 * app session exists. After each page finishes, a resize script is injected at once and again
 * after 300, 1000 and 2500 ms.
 */
package com.garmetix.app.ui;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garmetix.app.ApiClient;
import com.garmetix.app.MainActivity;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;

import org.json.JSONObject;

public class MapFragment extends Fragment {

    /**
     * Null after onDestroyView; every method and delayed callback checks it before use.
     */
    private WebView web;
    /**
     * Set just before loadUrl in waitSizeThenLoad, not when loading finishes.
     */
    private boolean loadedOnce = false;

    /**
     * Kept as one Runnable instance because removeCallbacks matches by instance; a new lambda per
     * postDelayed could not be cancelled in onDestroyView.
     */
    private final Runnable resizeJs = this::injectResize;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        web = view.findViewById(R.id.webMap);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Cookies, including third-party ones, are accepted so the session cookies that ApiClient
        // copies into the WebView are sent with the page.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setGeolocationEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setAllowFileAccess(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Location is granted only to the https map origin and is not remembered, so each
                // new prompt is checked again.
                callback.invoke(origin, isMapOrigin(origin), false);
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false keeps every navigation inside this WebView.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Landing on the login page while the app session exists triggers a forced reload,
                // which syncs the cookies again before loading.
                if (url != null && url.contains("login.php") && SessionStore.isLoggedIn()) {
                    loadedOnce = false;
                    ensureTripThenLoad(true);
                    return;
                }
                // Repeated resize calls let the map adjust to its final size if layout settles
                // after the page has loaded.
                injectResize();
                if (view != null) {
                    view.postDelayed(resizeJs, 300);
                    view.postDelayed(resizeJs, 1000);
                    view.postDelayed(resizeJs, 2500);
                }
            }
        });

        ensureTripThenLoad(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (web != null) {
            web.onResume();
            // The first resume after view creation may load the page; later resumes only resize
            // the map.
            if (!loadedOnce) {
                ensureTripThenLoad(false);
            } else {
                injectResize();
            }
        }
    }

    @Override
    public void onPause() {
        if (web != null) {
            web.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (web != null) {
            web.removeCallbacks(resizeJs);
            // Loading a blank page and stopping before destroy halts scripts and network activity;
            // web is then nulled so pending callbacks return early.
            web.loadUrl("about:blank");
            web.stopLoading();
            web.destroy();
            web = null;
        }
        loadedOnce = false;
        super.onDestroyView();
    }

    private static boolean isMapOrigin(String origin) {
        if (origin == null) {
            return false;
        }
        Uri u = Uri.parse(origin);
        // Only an exact, case-insensitive host match over https passes; for example, an http
        // origin or a subdomain is refused.
        return "https".equalsIgnoreCase(u.getScheme()) && "map.example".equalsIgnoreCase(u.getHost());
    }

    private void injectResize() {
        if (web == null) {
            return;
        }
        // Calls the page's resize hook if it exists, otherwise invalidateSize on its map object;
        // errors are swallowed inside the script, and the 1/0 result is ignored.
        web.evaluateJavascript(
                "(function(){try{if(window.sjzdMapResize)window.sjzdMapResize();"
                        + "else if(window._sjzdMap)window._sjzdMap.invalidateSize(true);return 1;}"
                        + "catch(e){return 0;}})()",
                null);
    }

    /**
     * The map loads on both success and error, so a failed trip request still shows the page with
     * whatever trip id is already stored.
     */
    private void ensureTripThenLoad(final boolean force) {
        ApiClient.getApi("trip", null, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONObject trip = data.optJSONObject("trip");
                if (trip != null) {
                    SessionStore.saveTrip(
                            trip.optInt("id", 0),
                            trip.optString("name", "行程"),
                            "",
                            trip.optBoolean("is_owner", false),
                            trip.optBoolean("is_tracker", false),
                            trip.optBoolean("can_finance", false),
                            trip.optString("track_user_name", "指定人")
                    );
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).applyNavByPermission();
                }
                loadMap(force);
            }

            @Override
            public void onErr(String message, int code) {
                loadMap(force);
            }
        });
    }

    private void loadMap(boolean force) {
        if (web == null) {
            return;
        }
        if (loadedOnce && !force) {
            return;
        }
        ApiClient.syncCookiesToWebView();
        CookieManager.getInstance().flush();
        int tid = SessionStore.tripId();
        // The timestamp makes every request URL distinct; trip_id is added only when a trip is
        // stored.
        final String url = "https://map.example/live_map.php?app=1&t=" + System.currentTimeMillis()
                + (tid > 0 ? "&trip_id=" + tid : "");
        // Posted so the size check runs from the UI thread's queue rather than inside the current
        // call.
        web.post(() -> waitSizeThenLoad(url, force, 0));
    }

    /** 等 WebView 有实际尺寸后再 loadUrl，最多重试 20 次 */
    private void waitSizeThenLoad(final String url, final boolean force, final int attempt) {
        if (web == null) {
            return;
        }
        // Checked again on every retry, since a load may have happened while this one was waiting.
        if (loadedOnce && !force) {
            return;
        }
        int w = web.getWidth();
        int h = web.getHeight();
        // The page loads at the first non-zero size, or after 20 retries (about one second at 50
        // ms each) even if the size is still zero.
        if ((w > 0 && h > 0) || attempt >= 20) {
            // Cookies are synced again here because time may have passed since loadMap.
            ApiClient.syncCookiesToWebView();
            CookieManager.getInstance().flush();
            loadedOnce = true;
            web.loadUrl(url);
            return;
        }
        web.postDelayed(() -> waitSizeThenLoad(url, force, attempt + 1), 50);
    }
}
