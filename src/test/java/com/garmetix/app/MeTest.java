/*
 * Robolectric tests of the 我的 tab (MeFragment, tab 5) and what it opens: the profile texts, the
 * nickname and password dialogs, the finance permission list, the update check, logout, and
 * answers that arrive after the tab was left. Each test opens the tab through AppTestBase and
 * drives its buttons or dialogs. It then checks toasts, view texts, SessionStore, and the test
 * server's seed objects or session map. The private helpers fill a dialog's EditTexts in layout
 * order and flatten a view tree into one text, so dialog contents can be searched.
 */
package com.garmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garmetix.app.ui.MeFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class MeTest extends AppTestBase {

    @Test
    public void profileShowsTheUserTheTripAndTheVersion() {
        View me = openTab("doudou", 5, MeFragment.class).requireView();
        assertEquals("doudou", text(me, R.id.meName));
        assertEquals("账号：doudou", text(me, R.id.meUsername));
        assertEquals("当前行程：川西环线自驾", text(me, R.id.meTrip));
        assertEquals("自驾账本 v1.0.0", text(me, R.id.meVersion));
    }

    @Test
    public void nicknameIsSavedOnTheServerAndABlankOneRefused() throws Exception {
        View me = openTab("laowang", 5, MeFragment.class).requireView();
        // A name made only of spaces counts as blank. The refusal toast is read at once, with no
        // wait, so the blank check happens before any request.
        save(me, R.id.btnEditName, "   ");
        assertEquals("请填写昵称", ShadowToast.getTextOfLatestToast());
        save(me, R.id.btnEditName, "王师傅");
        waitText(me, R.id.meName, "王师傅");
        // The server writes the new name into the seed's user object in place, so the seed shows
        // it directly; index 0 of users is the logged-in account here.
        assertEquals("王师傅", server.seed.getJSONArray("users").getJSONObject(0).getString("display_name"));
        assertEquals("王师傅", SessionStore.displayName());
    }

    @Test
    public void passwordChangeIsCheckedThenSavedAndOnlyTheNewOneLogsIn() {
        View me = openTab("laowang", 5, MeFragment.class).requireView();
        // The first three saves are stopped by the dialog's own checks, each read at once from the
        // latest toast: an empty current password, a new one under 6 characters, and a repeat that
        // does not match.
        save(me, R.id.btnChangePwd, "", "newpass1", "newpass1");
        assertEquals("请填写当前密码和新密码", ShadowToast.getTextOfLatestToast());
        save(me, R.id.btnChangePwd, "road2026", "short", "short");
        assertEquals("新密码至少 6 位", ShadowToast.getTextOfLatestToast());
        save(me, R.id.btnChangePwd, "road2026", "newpass1", "newpass2");
        assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
        // A wrong current password passes the local checks and is refused by the server's
        // change_password, so its toast arrives later and is awaited.
        save(me, R.id.btnChangePwd, "wrong-pass", "newpass1", "newpass1");
        waitFor(() -> "当前密码不正确".equals(ShadowToast.getTextOfLatestToast()));
        save(me, R.id.btnChangePwd, "road2026", "newpass1", "newpass1");
        waitFor(() -> "密码已更新".equals(ShadowToast.getTextOfLatestToast()));

        // After the session is cleared, the old password must fail at the form and the new one
        // must log in, which shows the server kept the change.
        ApiClient.clearSession();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginUser)).setText("laowang");
        ((TextView) login.findViewById(R.id.loginPass)).setText("road2026");
        login.findViewById(R.id.btnLogin).performClick();
        waitText(login.getWindow().getDecorView(), R.id.loginTip, "账号或密码错误");
        waitText(start("laowang", "newpass1").getWindow().getDecorView(), R.id.tripTitle, "川西环线自驾");
    }

    @Test
    public void accountPermissionsLetTheOwnerChangeAFinanceRightAndShowOthersTheList() throws Exception {
        // member(1) is fetched before the change and still shows it afterwards, so it is the same
        // object that the server edits.
        JSONObject mom = member(1);
        ListView list = openPermissions("laowang");
        // Row 1 is the second member. The owner's tap asks the server to flip that member's
        // finance right, and the row text changes only after the answer arrives.
        list.performItemClick(null, 1, 1);
        waitFor(() -> "家人 妈妈 · 财务已开".equals(list.getAdapter().getItem(1)));
        assertTrue(mom.getBoolean("can_finance"));

        ApiClient.clearSession();
        ListView familyList = openPermissions("xiaoli");
        assertEquals("仅车主可修改财务权限", text(familyList.getRootView(), R.id.permHint));
        // A non-owner's tap on row 2 leaves both the row text and the seed unchanged when checked
        // right afterwards. The server's member_finance would answer 403 to a non-owner in any
        // case.
        familyList.performItemClick(null, 2, 2);
        assertEquals("家人 doudou · 财务未开", familyList.getAdapter().getItem(2));
        assertFalse(member(2).getBoolean("can_finance"));
    }

    /**
     * Taps the permissions button, takes the Intent the Me tab started, and builds
     * PermissionsActivity from it. It returns only after the list adapter holds all three members.
     */
    private ListView openPermissions(String user) {
        MeFragment me = openTab(user, 5, MeFragment.class);
        me.requireView().findViewById(R.id.btnPermissions).performClick();
        Intent next = shadowOf(me.requireActivity()).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(PermissionsActivity.class, next).setup().get().findViewById(R.id.permList);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    @Test
    public void updateCheckSaysUpToDateThenOffersANewerVersionAlsoAtStart() throws Exception {
        View me = openTab("laowang", 5, MeFragment.class).requireView();
        // While the seed's app_version matches the app, opening the tab raises no dialog, and the
        // manual check ends in a toast.
        assertNull(ShadowDialog.getLatestDialog());
        me.findViewById(R.id.btnCheckUpdate).performClick();
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));

        // The server returns the seed's app_version object as it is, so raising version_code to 2
        // in place makes the next check find a newer version.
        server.seed.getJSONObject("app_version").put("version_code", 2).put("version_name", "1.1.0");
        me.findViewById(R.id.btnCheckUpdate).performClick();
        AlertDialog offer = waitFor(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        assertTrue(texts(offer.getWindow().getDecorView()).contains("发现新版本 v1.1.0"));
        // The download intent is looked for on the application's shadow rather than the
        // activity's. It must be ACTION_VIEW on the address taken from the seed.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent download = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://map.example/download/sjzd.apk", download.getDataString());

        // After the offer is dismissed, a fresh start must show a different dialog, so the newer
        // version is also offered at app start.
        offer.dismiss();
        start(null, null);
        waitFor(() -> ShadowDialog.getLatestDialog() != offer && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void logoutLeavesForTheLoginFormAlsoWhenTheServerIsGone() {
        // The loop runs once with the server up and once after stop(). Logout must end in the same
        // place both times, and only the first run can remove the session on the server.
        for (boolean serverUp : new boolean[]{true, false}) {
            MeFragment me = openTab("laowang", 5, MeFragment.class);
            if (!serverUp) server.stop();
            me.requireView().findViewById(R.id.btnLogout).performClick();
            // ACTION_STOP reaches TrackService as part of the tap itself, before any server answer
            // is awaited.
            assertEquals(TrackService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
            Intent login = waitFor(() -> shadowOf(me.requireActivity()).getNextStartedActivity());
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // NEW_TASK together with CLEAR_TASK makes the login form replace the whole back stack.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
            assertFalse(SessionStore.isLoggedIn());
            // sessions becomes empty only when the server received the logout. With the server
            // stopped the entry stays, yet the client is logged out all the same.
            assertEquals(serverUp, server.sessions.isEmpty());
            LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // A fresh LoginActivity starts nothing and shows the user field, so no stored login
            // survived the logout.
            assertNull(shadowOf(next).getNextStartedActivity());
            assertEquals(View.VISIBLE, next.findViewById(R.id.loginUser).getVisibility());
        }
    }

    @Test
    public void answersThatComeAfterMeWasLeftStillSaveTheNameAndLogOut() throws Exception {
        MainActivity main = (MainActivity) openTab("laowang", 5, MeFragment.class).requireActivity();
        View screen = main.getWindow().getDecorView();
        // The stand-in answers no one while the test holds it, so each answer comes after 我的 was left.
        synchronized (server) {
            save(screen, R.id.btnEditName, "王师傅");
            tapNow(main, 0);
        }
        // Once the monitor is released, the held answer still stores the name in SessionStore,
        // even though the Me view is no longer shown.
        waitFor(() -> "王师傅".equals(SessionStore.displayName()));
        tapNow(main, 5);
        synchronized (server) {
            save(screen, R.id.btnChangePwd, "road2026", "newpass1", "newpass1");
            tapNow(main, 0);
        }
        // settle lets the held password answer land while tab 0 is showing. The test only requires
        // that this does not throw.
        settle();
        tapNow(main, 5);
        // Logout is tapped and the tab is left at once, so the login intent is started after the
        // fragment is gone. It is therefore found on the application's shadow.
        screen.findViewById(R.id.btnLogout).performClick();
        tapNow(main, 0);
        Intent login = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(SessionStore.isLoggedIn());
    }

    /** Opens the button's dialog, types the values into its fields in order and taps 保存; the answer comes later. */
    private static void save(View page, int button, String... values) {
        page.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), fields);
        // Values go to the fields in the order collect found them. More values than fields throws
        // IndexOutOfBoundsException, and fewer values leave the remaining fields untouched.
        for (int i = 0; i < values.length; i++) fields.get(i).setText(values[i]);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the tap posted, so a local refusal's toast is ready
        // when this returns. Server answers still need waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the tree depth first in child-index order and appends every EditText, which fixes the
     * order in which save fills the fields.
     */
    private static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Joins the text of every TextView in the tree, buttons included, parent before children, each
     * followed by a newline. A dialog's title and message can then be searched with contains.
     */
    private static String texts(View v) {
        StringBuilder sb = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "\n" : "");
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
