/*
 * Loads the trip's finance web page in a WebView after the server confirms the user may see it,
 * and gives the page what it needs from the app: cookies copied from ApiClient, browser
 * geolocation backed by Android location permission, and native alert and confirm dialogs. Each
 * resume asks the server for the trip again, stores its can_finance value in SessionStore, and
 * then either loads the page with a fresh timestamp or shows a static notice. A geolocation prompt
 * that still needs permission stores its callback and origin in fields until the permission result
 * arrives.
 */
package com.garmetix.app.ui;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.garmetix.app.ApiClient;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;

import org.json.JSONObject;

public class FinanceFragment extends Fragment {
    private WebView web;
    /**
     * Hold the one geolocation prompt waiting on the permission dialog; both are cleared once it
     * is answered.
     */
    private android.webkit.GeolocationPermissions.Callback pendingGeoCallback;
    private String pendingGeoOrigin;

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created.
     */
    private final ActivityResultLauncher<String[]> locPermLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                // Counts as granted if either fine or coarse location was allowed; a denied or
                // dismissed dialog leaves ok false.
                boolean ok = false;
                for (Boolean v : result.values()) {
                    if (v != null && v) {
                        ok = true;
                    }
                }
                // The same launcher serves the startup request; when no page prompt is waiting,
                // only the toast below applies.
                if (pendingGeoCallback != null) {
                    String origin = pendingGeoOrigin != null ? pendingGeoOrigin : "https://ledger.example";
                    // retain is false, so the answer covers only this request and the page asks
                    // again next time.
                    pendingGeoCallback.invoke(origin, ok, false);
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                }
                if (!ok && isAdded()) {
                    Toast.makeText(requireContext(), "未开启定位权限，记账无法自动定位（可手填或地图选点）", Toast.LENGTH_LONG).show();
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        web = view.findViewById(R.id.webMap);
        // Cookies, third-party ones included, must be accepted for the session cookies copied from
        // ApiClient to reach the page.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setGeolocationEnabled(true);
        // The page may not load http content into an https page.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
                // With permission already granted, the page's request is allowed at once without
                // any dialog.
                if (hasLocationPermission()) {
                    callback.invoke(origin, true, false);
                    return;
                }
                pendingGeoOrigin = origin;
                pendingGeoCallback = callback;
                locPermLauncher.launch(new String[]{
                        android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION
                });
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                if (!isAdded()) {
                    // A detached fragment cannot show a dialog, so the alert is confirmed at once
                    // and the page's script does not stay blocked waiting for it.
                    result.confirm();
                    return true;
                }
                new AlertDialog.Builder(requireContext())
                        .setMessage(message)
                        .setPositiveButton("确定", (d, w) -> result.confirm())
                        .setCancelable(false)
                        .setOnDismissListener(d -> result.confirm())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                if (!isAdded()) {
                    // With no screen to ask on, the page's confirm gets false.
                    result.cancel();
                    return true;
                }
                new AlertDialog.Builder(requireContext())
                        .setMessage(message)
                        .setPositiveButton("确定", (d, w) -> result.confirm())
                        .setNegativeButton("取消", (d, w) -> result.cancel())
                        .setOnCancelListener(d -> result.cancel())
                        .show();
                return true;
            }
        });
        // Asks for location once on creation, so a later page prompt usually finds permission
        // already granted.
        if (!hasLocationPermission()) {
            locPermLauncher.launch(new String[]{
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION
            });
        }
        openFinance();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after the first onViewCreated, so the first display sends the
        // trip request twice; later resumes recheck access and reload the page.
        if (web != null) openFinance();
    }

    private boolean hasLocationPermission() {
        // Checking needs a context, so a detached fragment reports no permission.
        if (!isAdded()) {
            return false;
        }
        return ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    private void openFinance() {
        // requireContext assumes the fragment is attached, which holds for the calls from
        // onViewCreated and onResume.
        if (SessionStore.tripId() <= 0) {
            Toast.makeText(requireContext(), "请先加入行程", Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.getApi("trip", null, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONObject trip = data.optJSONObject("trip");
                boolean ok = trip != null && trip.optBoolean("can_finance", false);
                SessionStore.setCanFinance(ok);
                // Copies the API session into the WebView cookie store and writes it out, so the
                // page request carries the same login.
                ApiClient.syncCookiesToWebView();
                CookieManager.getInstance().flush();
                if (!ok) {
                    // A page left before the answer has no context for the toast.
                    if (isAdded()) Toast.makeText(requireContext(), "未授权财务，请联系车主开通", Toast.LENGTH_LONG).show();
                    // Replaces any finance page already shown with a static notice, so withdrawn
                    // access also hides a page loaded earlier.
                    web.loadDataWithBaseURL(null,
                            "<html><body style='font-family:sans-serif;padding:24px;background:#e7eef2'>" +
                                    "<h3>未授权财务</h3><p>请联系车主在「账户权限管理」为你开通财务权限。</p></body></html>",
                            "text/html", "utf-8", null);
                    return;
                }
                // Cookies are copied once more right before the load, 150 ms later. The t
                // parameter differs on every load, so caches do not return an earlier copy of the
                // page.
                web.postDelayed(() -> {
                    ApiClient.syncCookiesToWebView();
                    web.loadUrl("https://ledger.example/index.php?t=" + System.currentTimeMillis());
                }, 150);
            }

            @Override
            public void onErr(String message, int code) {
                if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
