package com.garmetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Supplier;

import server.TripServer;

/** Each test gets a fresh trip server stand-in from stubs/seed.json and drives the app from its start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected TripServer server;

    @Before
    public void startServer() throws Exception {
        server = new TripServer(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/seed.json")), StandardCharsets.UTF_8)));
        System.setProperty("sjzd.api", "http://127.0.0.1:" + server.start(0) + "/");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the launcher as Android would; with a user, types the form, taps 登录 and starts what follows. */
    static MainActivity start(String user, String pass) {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // Drops what earlier screens started, such as a permission dialog.
        }
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        if (user != null) {
            ((TextView) login.findViewById(R.id.loginUser)).setText(user);
            ((TextView) login.findViewById(R.id.loginPass)).setText(pass);
            login.findViewById(R.id.btnLogin).performClick();
        }
        Intent next = waitFor(() -> shadowOf(login).getNextStartedActivity());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Logs in, waits for Home to show the trip, and opens the tab at this index of the main screen. */
    static <F extends Fragment> F openTab(String user, int tab, Class<F> type) {
        MainActivity main = start(user, "road2026");
        TextView members = main.findViewById(R.id.memberList);
        waitFor(() -> members.length() > 0);
        tab(main.getWindow().getDecorView(), tab).performClick();
        return waitFor(() -> {
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.content);
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
    }

    /** The main screen's tab at this index. */
    static View tab(View root, int index) {
        return ((ViewGroup) root.findViewById(R.id.tabs)).getChildAt(index);
    }

    /** Taps the main screen's tab and lets the fragment manager swap the page at once, before any answer it waits for. */
    static void tapNow(MainActivity main, int index) {
        tab(main.getWindow().getDecorView(), index).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Runs the main looper for a while, so that answers still on their way arrive and their callbacks run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The seed trip's member at this index, as the stand-in holds it now. */
    JSONObject member(int index) throws JSONException {
        return server.seed.getJSONObject("trip").getJSONArray("members").getJSONObject(index);
    }

    /** Answers the activity's last permission dialog as the system would, all granted or all denied. */
    static void answerPermissions(Activity a, boolean granted) {
        String[] names = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[names.length];
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Runs the main looper, its clock going with real time, until the supplier gives something other than null or false. */
    static <T> T waitFor(Supplier<T> what) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = what.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    /** The text of the view with this id. */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits until the view's text contains the expected words, and returns the whole text. */
    static String waitText(View root, int id, String expected) {
        TextView t = root.findViewById(id);
        waitFor(() -> t.getText().toString().contains(expected));
        return t.getText().toString();
    }
}
