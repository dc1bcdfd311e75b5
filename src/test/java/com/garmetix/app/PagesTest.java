/*
 * Robolectric tests of the map, chat, ledger and photo tabs (indices 1 to 4) as MainActivity hosts
 * them against the test server. The two WebView tabs are checked through their shadows: the loaded
 * URL, the session cookie in CookieManager, and the client callbacks for page end, geolocation
 * prompts and JavaScript dialogs. The chat and photo tests press buttons and then wait until the
 * server's lists and the on-screen lists agree. They also cover leaving the tab or recreating the
 * activity while an answer or the camera is pending. Guest logins check that tabs needing a trip
 * refuse to act.
 */
package com.garmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garmetix.app.ui.ChatFragment;
import com.garmetix.app.ui.FinanceFragment;
import com.garmetix.app.ui.MapFragment;
import com.garmetix.app.ui.PhotoFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class PagesTest extends AppTestBase {

    @Test
    public void mapLoadsTheTripsLivePageWithTheSessionAndReloadsWhenItEndsOnLogin() {
        WebView web = openTab("laowang", 1, MapFragment.class).requireView().findViewById(R.id.webMap);
        // The page loads only after the trip is known, so the URL is awaited. t may be any digits,
        // and trip_id must be the seed trip's 7.
        String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.matches("https://map\\.example/live_map\\.php\\?app=1&t=\\d+&trip_id=7"));
        // The login's session cookie must be present in CookieManager for the map host before the
        // page talks to the server.
        assertTrue(CookieManager.getInstance().getCookie("https://map.example").startsWith("SJZD="));

        // Reporting a finished load of login.php makes the map's WebViewClient load the live page
        // again. The blank page first makes sure that the reload is what the wait sees.
        web.loadUrl("about:blank");
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://map.example/login.php");
        waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("live_map.php"));

        // Only the map's own origin is granted location, and a prompt from any other origin is
        // denied.
        Map<String, Boolean> answers = new HashMap<>();
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> answers.put(origin, allow);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://map.example", cb);
        shadowOf(web).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://other.example", cb);
        assertEquals(Boolean.TRUE, answers.get("https://map.example"));
        assertEquals(Boolean.FALSE, answers.get("https://other.example"));
    }

    @Test
    public void ledgerLoadsWithTheFinanceRightAndItsPagePromptsGoThroughTheApp() throws Exception {
        FinanceFragment finance = openTab("laowang", 3, FinanceFragment.class);
        WebView web = finance.requireView().findViewById(R.id.webMap);
        String url = waitFor(() -> shadowOf(web).getLastLoadedUrl());
        assertTrue(url, url.matches("https://ledger\\.example/index\\.php\\?t=\\d+"));
        assertTrue(CookieManager.getInstance().getCookie("https://ledger.example").startsWith("SJZD="));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        Map<String, Boolean> answers = new HashMap<>();
        // Denied at first, then the page asks for the place: the app's location permission answers it.
        answerPermissions(finance.requireActivity(), false);
        assertEquals("未开启定位权限，记账无法自动定位（可手填或地图选点）", ShadowToast.getTextOfLatestToast());
        chrome.onGeolocationPermissionsShowPrompt("https://ledger.example", (origin, allow, retain) -> answers.put(origin, allow));
        // While the app's location permission is still missing, the page's prompt is left
        // unanswered rather than denied. Granting the permission later answers it with true.
        assertTrue(answers.isEmpty());
        answerPermissions(finance.requireActivity(), true);
        assertEquals(Boolean.TRUE, answers.get("https://ledger.example"));

        boolean[] confirmed = new boolean[1];
        // The page's alert becomes a native dialog, and its positive button confirms the JsResult,
        // which the callback records through getResult.
        chrome.onJsAlert(web, url, "已记一笔", new JsResult(r -> confirmed[0] = r.getResult()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> confirmed[0]);
        // A confirm shows the page's message, and the negative button cancels the result instead
        // of confirming it.
        JsResult question = new JsResult(r -> { });
        chrome.onJsConfirm(web, url, "删除这笔？", question);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除这笔？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> shadowOf(question).wasCancelled());
    }

    @Test
    public void ledgerWithoutTheRightShowsTheUnauthorisedPageAndWithoutATripAToast() throws Exception {
        JSONObject mom = member(1);
        // Opening the right first makes the ledger tab appear for this login, and the test waits
        // for the tab to become visible before taking the right away in the seed.
        mom.put("can_finance", true);
        MainActivity main = start("xiaoli", "road2026");
        View tab = tab(main.getWindow().getDecorView(), 3);
        waitFor(() -> tab.getVisibility() == View.VISIBLE);
        // The owner closes it before she opens the ledger.
        mom.put("can_finance", false);
        // The tap asks the server again and gets can_finance false. The result is a toast, a local
        // refusal page loaded into the WebView, and SessionStore updated.
        tab.performClick();
        waitFor(() -> "未授权财务，请联系车主开通".equals(ShadowToast.getTextOfLatestToast()));
        WebView web = main.findViewById(R.id.webMap);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("未授权财务"));
        assertFalse(SessionStore.canFinance());

        ApiClient.clearSession();
        // For a guest the toast is checked right after the tab opens, with no waitFor.
        openTab("guest", 3, FinanceFragment.class);
        assertEquals("请先加入行程", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ledgerLeftBeforeTheServerAnswersKeepsItsRefusalAndSaysNothing() throws Exception {
        MainActivity main = start("laowang", "road2026");
        waitText(main.getWindow().getDecorView(), R.id.memberList, "doudou");
        // Switching from tab 3 straight to tab 5 means the ledger's answer arrives after the
        // ledger was left. That first answer, carrying can_finance false, must still reach
        // SessionStore.
        member(0).put("can_finance", false);
        tapNow(main, 3);
        tapNow(main, 5);
        waitFor(() -> !SessionStore.canFinance());
        // Once the server has no sessions, every later request gets a 401. settle then lets the
        // late answer run, and the test only requires that this does not throw.
        server.sessions.clear();
        tapNow(main, 3);
        tapNow(main, 5);
        settle();
    }

    @Test
    public void chatSendsTrimmedMessagesShowsOthersOnTheNextPollAndStopsWhenLeft() throws Exception {
        ChatFragment chat = openTab("laowang", 2, ChatFragment.class);
        View page = chat.requireView();
        RecyclerView list = page.findViewById(R.id.chatList);
        TextView input = page.findViewById(R.id.chatInput);
        // A blank message is not sent, so after the real send both the list and the server hold
        // exactly one message.
        input.setText("   ");
        page.findViewById(R.id.btnSend).performClick();
        input.setText("  出发啦  ");
        page.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, server.chat.size());
        // The input is cleared after a send, and the body is stored trimmed, as the row below
        // shows.
        assertEquals("", input.getText().toString());
        // RecyclerView creates no child rows until it is measured and laid out, so the test does
        // both by hand before reading rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View row = list.getChildAt(0);
        assertTrue(text(row, R.id.chatMeta).matches("我 · \\d\\d:\\d\\d"));
        assertEquals("出发啦", text(row, R.id.chatBody));

        // A message written straight into the server's chat can only reach the list through the
        // tab's polling.
        server.chatSend(2, "到服务区了");
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        list.layout(0, 0, 480, 800);
        assertTrue(text(list.getChildAt(1), R.id.chatMeta).startsWith("妈妈 · "));

        // Two quick sends pull twice from the same id before either answer lands: each message shows once.
        input.setText("走吧");
        page.findViewById(R.id.btnSend).performClick();
        input.setText("等等我");
        page.findViewById(R.id.btnSend).performClick();
        // Checks the server's chat every 20 ms, at most 100 times, until both sends are stored,
        // then sleeps so both answers can come back.
        for (int i = 0; i < 100 && server.chat.size() < 4; i++) Thread.sleep(20);
        Thread.sleep(200);
        waitFor(() -> list.getAdapter().getItemCount() >= 4);
        settle();
        // The count is taken after settle, so a late duplicate would already be in the list.
        assertEquals(4, list.getAdapter().getItemCount());

        // Sent, then left before the answer: its pull still lands in the list, then polling stops.
        MainActivity main = (MainActivity) chat.requireActivity();
        input.setText("我先下线");
        page.findViewById(R.id.btnSend).performClick();
        tapNow(main, 0);
        // The pull that the last send started still adds the fifth message after tab 0 is shown.
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        server.chatSend(2, "没人看了");
        // Advancing the looper 4 s and then letting other threads run for 300 ms gives any poll
        // timer a chance to fire. The unchanged count shows polling stopped when the tab was left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void chatWithoutATripSendsNothing() {
        View page = openTab("guest", 2, ChatFragment.class).requireView();
        assertEquals("请先加入行程再聊天", ShadowToast.getTextOfLatestToast());
        ((TextView) page.findViewById(R.id.chatInput)).setText("有人吗");
        page.findViewById(R.id.btnSend).performClick();
        // The send is refused with its own toast, and the server's chat stays empty.
        assertEquals("请先加入行程", ShadowToast.getTextOfLatestToast());
        assertTrue(server.chat.isEmpty());
    }

    @Test
    public void photoAsksForTheCameraThenUploadsTheCaptureWithItsPlace() throws Exception {
        PhotoFragment photo = openTab("laowang", 4, PhotoFragment.class);
        Activity main = photo.requireActivity();
        View page = photo.requireView();
        assertEquals("还没有照片", waitText(page, R.id.photoList, "还没有照片"));

        page.findViewById(R.id.btnTakePhoto).performClick();
        // The first tap only asks for CAMERA. Granting it in the shadow and delivering the
        // permission result is what opens the camera.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermissions(main, true);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled capture sets the status text and uploads nothing.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals("未拍摄", text(page, R.id.photoStatus));

        page.findViewById(R.id.btnTakePhoto).performClick();
        camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri comes from the app's FileProvider authority. The test writes the capture
        // into the cache-dir file named by the Uri's last path segment, and the upload that
        // follows reads it from there.
        assertEquals("com.garmetix.app.fileprovider", uri.getAuthority());
        try (OutputStream out = new FileOutputStream(new File(main.getCacheDir(), uri.getLastPathSegment()))) {
            out.write(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        waitText(page, R.id.photoStatus, "上传成功");
        // Seven bytes were written, and the server counts the file part's bytes, so file_size must
        // be 7.
        assertEquals(7, server.photos.get(0).getInt("size"));
        String listed = waitText(page, R.id.photoList, "位置");
        // Each list line holds the server's file name and taken_at time, then on a second line the
        // place sent with the upload, which is 0.0, 0.0 here.
        assertTrue(listed, listed.matches("· sjzd_\\d+\\.jpg \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n  位置 0\\.0, 0\\.0"));

        // The screen turns while the camera is open: the new page uploads the capture.
        page.findViewById(R.id.btnTakePhoto).performClick();
        int request = shadowOf(main).getNextStartedActivityForResult().requestCode;
        // The shadow's private controller field is read by reflection so the activity can be
        // recreated, as a screen turn would.
        ActivityController<?> screen = ReflectionHelpers.getField(shadowOf(main), "controller");
        screen.recreate();
        ((MainActivity) screen.get()).getActivityResultRegistry().dispatchResult(request, Activity.RESULT_OK, null);
        waitFor(() -> server.photos.size() == 2);
    }

    @Test
    public void photoWithoutATripKeepsTheCameraClosed() {
        PhotoFragment photo = openTab("guest", 4, PhotoFragment.class);
        photo.requireView().findViewById(R.id.btnTakePhoto).performClick();
        assertEquals("请先加入行程", text(photo.requireView(), R.id.photoStatus));
        // A guest's tap neither starts the camera nor asks for the permission.
        assertNull(shadowOf(photo.requireActivity()).getNextStartedActivity());
        assertNull(shadowOf(photo.requireActivity()).getLastRequestedPermission());
    }
}
