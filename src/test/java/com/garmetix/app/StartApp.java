/*
 * Runs the launcher flow once under Robolectric and prints the visible texts of each screen.
 * LoginActivity is built first; if it starts an activity itself, or a typed login succeeds,
 * MainActivity is built from the Intent it started. settle idles the main looper between short
 * sleeps so network callbacks land before anything is printed.
 */
package com.garmetix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric is its host here. Starts the launcher as Android would and prints
 * the texts on screen; given -Dsjzd.user and -Dsjzd.pass it types them into the login form, taps
 * 登录 and prints the screen that follows. The plain test run leaves it out (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A stored login makes LoginActivity start the next activity during setup. Null means the
        // form is showing.
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            print(login);
            String user = System.getProperty("sjzd.user");
            // Without the user property only the form is printed.
            if (user == null) return;
            ((TextView) login.findViewById(R.id.loginUser)).setText(user);
            ((TextView) login.findViewById(R.id.loginPass)).setText(System.getProperty("sjzd.pass", ""));
            login.findViewById(R.id.btnLogin).performClick();
            settle();
            next = shadowOf(login).getNextStartedActivity();
        }
        // Still null after the tap means the login was refused or never answered, so the form and
        // its tip are printed instead.
        if (next == null) {
            print(login);
            return;
        }
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        print(main);
    }

    /** Lets the network answers arrive and their callbacks run. */
    private static void settle() throws InterruptedException {
        // 60 rounds of 25 ms give answers about 1.5 s to arrive, and each round idles the looper
        // so callbacks posted in the meantime run.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    private static void print(Activity a) {
        System.out.println("==== " + a.getClass().getSimpleName() + " 「" + a.getTitle() + "」");
        print(a.getWindow().getDecorView());
    }

    private static void print(View v) {
        // A hidden view is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            // Buttons print in brackets. Other text views print their text, or their hint in angle
            // brackets when the text is empty, so empty form fields still show.
            if (v instanceof Button) System.out.println("[" + t + "]");
            else if (t.length() > 0) System.out.println(t);
            else if (hint != null) System.out.println("<" + hint + ">");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
