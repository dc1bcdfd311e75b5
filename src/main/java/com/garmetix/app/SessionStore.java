/*
 * Keeps the signed-in user, the current trip with the user's roles in it, and a tracking flag in
 * one private SharedPreferences file behind static methods. init must run before any other call,
 * because every method uses the static sp and fails with a NullPointerException while it is unset.
 * Writes use apply, so they return before reaching disk, but later reads in the process see the
 * new values at once. Getters fall back to false, 0 or an empty string for keys never written, so
 * callers test tripId() > 0 instead of checking for null.
 */
package com.garmetix.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public final class SessionStore {
    private static final String PREFS = "sjzd_session";
    /**
     * Built from the application context, so it outlives whichever component called init.
     */
    private static SharedPreferences sp;

    private SessionStore() {}

    public static void init(Context ctx) {
        sp = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * logged_in is set even when user is null; the user fields then keep their earlier values. A
     * user without an id stores 0.
     */
    public static void saveLogin(JSONObject user) {
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("logged_in", true);
        if (user != null) {
            e.putInt("uid", user.optInt("id", 0));
            e.putString("username", user.optString("username", ""));
            e.putString("display_name", user.optString("display_name", ""));
        }
        e.apply();
    }

    /**
     * Null strings are stored as empty strings, the same value the getters return for a missing
     * key, so readers cannot tell an unset name from an empty one.
     */
    public static void saveTrip(int tripId, String name, String inviteCode, boolean isOwner, boolean isTracker, boolean canFinance, String trackUserName) {
        sp.edit()
                .putInt("trip_id", tripId)
                .putString("trip_name", name == null ? "" : name)
                .putString("invite_code", inviteCode == null ? "" : inviteCode)
                .putBoolean("is_owner", isOwner)
                .putBoolean("is_tracker", isTracker)
                .putBoolean("can_finance", canFinance)
                .putString("track_user_name", trackUserName != null ? trackUserName : "")
                .apply();
    }

    /**
     * Removes only the trip keys; the login fields and the tracking flag stay.
     */
    public static void clearTrip() {
        sp.edit()
                .remove("trip_id")
                .remove("trip_name")
                .remove("invite_code")
                .remove("is_owner")
                .remove("is_tracker")
                .remove("can_finance")
                .remove("track_user_name")
                .apply();
    }

    public static void setCanFinance(boolean on) {
        sp.edit().putBoolean("can_finance", on).apply();
    }

    public static boolean canFinance() {
        return sp.getBoolean("can_finance", false);
    }

    public static boolean isTracker() {
        return sp.getBoolean("is_tracker", false);
    }

    public static String trackUserName() {
        return sp.getString("track_user_name", "");
    }

    /**
     * Wipes every key, login and tracking included, so isLoggedIn() then returns false.
     */
    public static void clear() {
        sp.edit().clear().apply();
    }

    public static boolean isLoggedIn() {
        return sp.getBoolean("logged_in", false);
    }

    public static int tripId() {
        return sp.getInt("trip_id", 0);
    }

    public static String tripName() {
        return sp.getString("trip_name", "");
    }

    public static String inviteCode() {
        return sp.getString("invite_code", "");
    }

    public static boolean isOwner() {
        return sp.getBoolean("is_owner", false);
    }

    public static String displayName() {
        return sp.getString("display_name", "");
    }

    public static String username() {
        return sp.getString("username", "");
    }

    public static void setTracking(boolean on) {
        sp.edit().putBoolean("tracking", on).apply();
    }

    public static boolean isTracking() {
        return sp.getBoolean("tracking", false);
    }
}
