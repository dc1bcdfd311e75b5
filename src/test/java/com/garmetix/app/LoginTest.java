/*
 * Robolectric tests of signing in. Each test drives LoginActivity or MainActivity through the
 * AppTestBase helpers against the test server, then reads the screen, SessionStore and the next
 * activity that was started. Together they cover a form login that lands on the home trip, the
 * form's own empty-field check, the server's refusal text on a bad password, and a stored login
 * that skips the form until ApiClient.clearSession drops it.
 */
package com.garmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends AppTestBase {

    @Test
    public void loginOpensHomeWithTheSeedTrip() {
        View home = start("laowang", "road2026").getWindow().getDecorView();
        waitText(home, R.id.tripTitle, "川西环线自驾");
        assertEquals("· 车主 老王「轨迹」 · 财务已开\n· 家人 妈妈 · 财务未开\n· 家人 doudou · 财务未开\n\n（点上方成员可开通/关闭财务权限）",
                waitText(home, R.id.memberList, "doudou"));
    }

    @Test
    public void formRefusesAnEmptyFieldAndShowsTheServersWordOnAWrongPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView tip = login.findViewById(R.id.loginTip);
        ((TextView) login.findViewById(R.id.loginUser)).setText("laowang");
        // Only the user name is filled in. The tip is read right after the click with no wait, so
        // the form sets it itself rather than waiting on a server answer.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals("请填写账号和密码", tip.getText().toString());

        ((TextView) login.findViewById(R.id.loginPass)).setText("wrong-pass");
        login.findViewById(R.id.btnLogin).performClick();
        waitText(login.getWindow().getDecorView(), R.id.loginTip, "账号或密码错误");
        assertFalse(SessionStore.isLoggedIn());
        // No activity was started, so a refused login stays on the form and nothing is stored.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void storedLoginSkipsTheFormAndKeepsTheSessionUntilLoggedOut() {
        start("laowang", "road2026");
        // A later start: the stored login and its cookie reach the server without the form.
        waitText(start(null, null).getWindow().getDecorView(), R.id.tripTitle, "川西环线自驾");

        // Once the session is cleared, MainActivity sends its user straight back to LoginActivity
        // while it is still being set up.
        ApiClient.clearSession();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
