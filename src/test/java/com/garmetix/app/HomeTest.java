package com.garmetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

public class HomeTest extends AppTestBase {

    @Test
    public void familyMemberSeesTheOtherSideRecordingAndLosesAStaleRecording() throws Exception {
        server.seed.getJSONObject("trip").put("tracking", true);
        SessionStore.setTracking(true);
        View home = start("xiaoli", "road2026").getWindow().getDecorView();
        // This device is no longer the tracker: its recording is stopped, and the server's flag shows.
        assertEquals("全员查看：老王 的轨迹 · 对方记录中", waitText(home, R.id.trackStatus, "对方记录中"));
        assertEquals("已自动加入行程 · 无需口令", text(home, R.id.tripHint));
        assertEquals(View.GONE, home.findViewById(R.id.btnToggleTrack).getVisibility());
        assertEquals(TrackService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertFalse(SessionStore.isTracking());
    }

    @Test
    public void aStaleRecordingIsStoppedAlsoWhenHomeIsLeftBeforeTheTripArrives() {
        MainActivity main = start("xiaoli", "road2026");
        waitText(main.getWindow().getDecorView(), R.id.memberList, "doudou");
        SessionStore.setTracking(true);
        tapNow(main, 0);
        tapNow(main, 5);
        waitFor(() -> !SessionStore.isTracking());
        assertEquals(TrackService.ACTION_STOP, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void userInNoTripSeesTheTripInPreparationAndTheStoredTripIsCleared() {
        SessionStore.saveTrip(7, "旧行程", "", true, true, true, "老王");
        View home = start("guest", "road2026").getWindow().getDecorView();
        waitText(home, R.id.tripTitle, "行程准备中");
        assertEquals(0, SessionStore.tripId());
        assertEquals("进入轨迹页后会自动准备行程", waitText(home, R.id.memberList, "自动准备行程"));
    }

    @Test
    public void ownerOpensAndClosesAFamilyMembersFinanceRightAndHerTabFollows() throws Exception {
        MainActivity main = start("laowang", "road2026");
        View home = main.getWindow().getDecorView();
        TextView members = home.findViewById(R.id.memberList);
        waitText(home, R.id.memberList, "妈妈 · 财务未开");
        // He goes to 我的 before the answer comes: the right is opened all the same.
        pickInFinanceDialog(home, "开通 妈妈 的财务");
        tapNow(main, 5);
        waitFor(() -> members.getText().toString().contains("妈妈 · 财务已开"));
        assertTrue(member(1).getBoolean("can_finance"));

        ApiClient.clearSession();
        View family = start("xiaoli", "road2026").getWindow().getDecorView();
        View financeTab = tab(family, 3);
        waitFor(() -> financeTab.getVisibility() == View.VISIBLE);

        ApiClient.clearSession();
        home = start("laowang", "road2026").getWindow().getDecorView();
        waitText(home, R.id.memberList, "妈妈 · 财务已开");
        pickInFinanceDialog(home, "关闭 妈妈 的财务");
        waitText(home, R.id.memberList, "妈妈 · 财务未开");

        ApiClient.clearSession();
        family = start("xiaoli", "road2026").getWindow().getDecorView();
        waitText(family, R.id.tripTitle, "川西环线自驾");
        assertEquals(View.GONE, tab(family, 3).getVisibility());
    }

    private static void pickInFinanceDialog(View home, String label) {
        home.findViewById(R.id.memberList).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, dialog.getListView().getAdapter().getItem(0));
        dialog.getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void trackerStartsAndStopsTrackingOnceLocationIsAllowed() throws Exception {
        MainActivity main = start("laowang", "road2026");
        View home = main.getWindow().getDecorView();
        TextView button = home.findViewById(R.id.btnToggleTrack);
        waitFor(() -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        answerPermissions(main, false);
        assertEquals("需要定位权限才能跟踪", waitText(home, R.id.homeTip, "定位权限"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        button.performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackService.ACTION_START, start.getAction());
        ServiceController<TrackService> service = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals("停止跟踪", button.getText().toString());
        JSONObject trip = server.seed.getJSONObject("trip");
        waitFor(() -> trip.optBoolean("tracking"));

        button.performClick();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(TrackService.ACTION_STOP, stop.getAction());
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("开始跟踪", button.getText().toString());
        waitFor(() -> !trip.optBoolean("tracking"));
    }

    @Test
    public void eachFixReachesTheServerWithItsSpeedAndNoneWithoutATrip() throws Exception {
        View home = start("laowang", "road2026").getWindow().getDecorView();
        waitText(home, R.id.tripTitle, "川西环线自驾");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), TrackService.class).setAction(TrackService.ACTION_START);
        TrackService service = Robolectric.buildService(TrackService.class, start).create().startCommand(0, 1).get();
        LocationCallback callback = ReflectionHelpers.getField(service, "callback");

        // No speed of its own: 20 m in 2 s from the previous fix is 36 km/h; a gap of 0.4 s gives none.
        JSONObject first = fix(callback, 1, fix(30.0, 0, null, 12f, 90f));
        assertEquals(0.0, first.getDouble("speed_kmh"), 0);
        assertEquals(30.0, first.getDouble("lat"), 0);
        assertEquals(12.0, first.getDouble("accuracy"), 0);
        assertEquals(90.0, first.getDouble("heading"), 0);
        assertEquals(1_000_000L, first.getLong("recorded_at"));
        JSONObject second = fix(callback, 2, fix(30.00018042, 2000, null, null, null));
        assertEquals(36.0, second.getDouble("speed_kmh"), 0.2);
        assertTrue(second.isNull("accuracy"));
        assertTrue(second.isNull("heading"));
        assertEquals(0.0, fix(callback, 3, fix(30.00036084, 2400, null, null, null)).getDouble("speed_kmh"), 0);
        assertEquals(18.0, fix(callback, 4, fix(30.0004, 4400, 5f, null, null)).getDouble("speed_kmh"), 0);

        SessionStore.clearTrip();
        callback.onLocationResult(LocationResult.create(Collections.singletonList(fix(30.001, 6400, null, null, null))));
        Thread.sleep(300);
        assertEquals(4, server.points.size());
    }

    private static Location fix(double lat, long afterMillis, Float speed, Float accuracy, Float heading) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(104.0);
        l.setTime(1_000_000L + afterMillis);
        if (speed != null) l.setSpeed(speed);
        if (accuracy != null) l.setAccuracy(accuracy);
        if (heading != null) l.setBearing(heading);
        return l;
    }

    /** Hands the fix to TrackService as the device would and returns the point that reached the server. */
    private JSONObject fix(LocationCallback callback, int count, Location l) {
        callback.onLocationResult(LocationResult.create(Collections.singletonList(l)));
        waitFor(() -> server.points.size() == count);
        return server.points.get(count - 1);
    }
}
