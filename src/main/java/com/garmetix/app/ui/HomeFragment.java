/*
 * Shows the current trip, its members and, for the designated tracker, a button that starts or
 * stops location recording. refresh fetches the trip, stores it in SessionStore, updates the texts
 * and button, asks MainActivity to re-apply navigation, then calls loadMembers. For the owner,
 * tapping the member list opens a dialog that toggles one family member's finance permission and
 * reloads the list. Toggling tracking checks the stored trip and role, then either stops recording
 * or asks for permissions before starting TrackService. Each change in tracking is also reported
 * to the server. SessionStore holds the trip id, roles and local tracking flag that all of these
 * paths read.
 */
package com.garmetix.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.garmetix.app.ApiClient;
import com.garmetix.app.MainActivity;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;
import com.garmetix.app.SjzdApp;
import com.garmetix.app.TrackService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    /**
     * Bound in onViewCreated; the network callbacks below write to them when each answer arrives.
     */
    private TextView tripTitle, tripHint, trackStatus, memberList, homeTip;
    private MaterialButton btnToggleTrack;

    /**
     * Registered while the field is initialised, because registerForActivityResult must be called
     * before the fragment is created; results go to onPerms.
     */
    private final ActivityResultLauncher<String[]> permLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    this::onPerms);

    /**
     * Set by toggleTrack before asking for permissions, read by onPerms, and cleared in
     * startTracking, so a permission result starts tracking only after a start request.
     */
    private boolean pendingStartTrack = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        tripTitle = view.findViewById(R.id.tripTitle);
        tripHint = view.findViewById(R.id.tripHint);
        trackStatus = view.findViewById(R.id.trackStatus);
        memberList = view.findViewById(R.id.memberList);
        homeTip = view.findViewById(R.id.homeTip);
        btnToggleTrack = view.findViewById(R.id.btnToggleTrack);

        btnToggleTrack.setOnClickListener(v -> toggleTrack());
        // The first refresh; onResume repeats it so that role or trip changes made elsewhere show
        // when the page is returned to.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    /**
     * Reads the "trip" answer and either resets the page to its no-trip state or saves the trip's
     * id, roles and tracker name to SessionStore. Both cases then update navigation and the member
     * list, so those always use the freshly stored values.
     */
    private void refresh() {
        ApiClient.getApi("trip", null, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONObject trip = data.optJSONObject("trip");
                if (trip == null) {
                    tripTitle.setText("行程准备中");
                    tripHint.setText("登录后自动进入，无需邀请口令");
                    SessionStore.clearTrip();
                } else {
                    // A missing id falls back to 0, which loadMembers and toggleTrack treat as
                    // having no trip (id <= 0).
                    int id = trip.optInt("id", 0);
                    String name = trip.optString("name", "行程");
                    boolean owner = trip.optBoolean("is_owner", false);
                    boolean tracker = trip.optBoolean("is_tracker", false);
                    boolean canFin = trip.optBoolean("can_finance", false);
                    String trackerName = trip.optString("track_user_name", "指定人");
                    SessionStore.saveTrip(id, name, "", owner, tracker, canFin, trackerName);
                    tripTitle.setText(name);
                    tripHint.setText(owner ? "你是车主 · 可给家人开通财务权限" : "已自动加入行程 · 无需口令");
                    // The local recording flag wins over the server's "tracking" flag. For
                    // example, local true adds the "recording" suffix; local false with server
                    // true adds the "other side recording" suffix; both false add nothing.
                    trackStatus.setText("全员查看：" + trackerName + " 的轨迹"
                            + (SessionStore.isTracking() ? " · 正在记录"
                            : (trip.optBoolean("tracking", false) ? " · 对方记录中" : "")));

                    // Only the tracker sees the button, and its label follows the local flag, so a
                    // restarted page shows "stop" while a recording is still running.
                    if (tracker) {
                        btnToggleTrack.setVisibility(View.VISIBLE);
                        btnToggleTrack.setText(SessionStore.isTracking() ? "停止跟踪" : "开始跟踪");
                    } else {
                        btnToggleTrack.setVisibility(View.GONE);
                        // A device that is no longer the tracker but still records locally has its
                        // service stopped, so recording cannot outlive the role. The application
                        // stops it, as this page may be gone by the time the answer comes.
                        if (SessionStore.isTracking()) {
                            TrackService.stop(SjzdApp.get());
                            SessionStore.setTracking(false);
                        }
                    }
                }
                // Runs after the trip has been saved or cleared, so navigation reflects the
                // permissions just stored.
                notifyNavPermission();
                loadMembers();
            }

            @Override
            public void onErr(String message, int code) {
                homeTip.setText(message);
            }
        });
    }

    private void notifyNavPermission() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).applyNavByPermission();
        }
    }

    /**
     * With no stored trip (id <= 0) it shows a placeholder and makes no request. Otherwise it
     * lists each member's role, name, tracker mark and finance state, one per line.
     */
    private void loadMembers() {
        int tid = SessionStore.tripId();
        if (tid <= 0) {
            memberList.setText("进入轨迹页后会自动准备行程");
            return;
        }
        // The trip id is sent as an extra query fragment, e.g. trip 7 gives "&trip_id=7".
        ApiClient.getApi("members", "&trip_id=" + tid, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                if (items == null || items.length() == 0) {
                    memberList.setText("暂无成员");
                    return;
                }
                boolean amOwner = SessionStore.isOwner();
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    // Entries that are not JSON objects are skipped rather than failing the whole
                    // list.
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) {
                        continue;
                    }
                    // Any role other than "owner" is shown as family.
                    String role = "owner".equals(m.optString("role")) ? "车主" : "家人";
                    // The name falls back from nickname to display_name to username; optString
                    // returns "" for a missing key, so each empty result moves to the next field.
                    String nick = m.optString("nickname");
                    if (nick.isEmpty()) {
                        nick = m.optString("display_name");
                    }
                    if (nick.isEmpty()) {
                        nick = m.optString("username");
                    }
                    boolean fin = m.optBoolean("can_finance", false);
                    boolean isTracker = m.optBoolean("is_tracker", false);
                    sb.append("· ").append(role).append(" ").append(nick);
                    if (isTracker) {
                        sb.append("「轨迹」");
                    }
                    sb.append(fin ? " · 财务已开" : " · 财务未开");
                    sb.append('\n');
                }
                // Only the owner sees the hint, matching the click guard below.
                if (amOwner) {
                    sb.append("\n（点上方成员可开通/关闭财务权限）");
                }
                // Trimming drops the trailing newline left by the last entry.
                memberList.setText(sb.toString().trim());
                // The listener captures this response's items and amOwner, and is replaced on
                // every successful load, so the dialog always uses the latest list.
                memberList.setOnClickListener(v -> {
                    if (!amOwner) {
                        return;
                    }
                    pickFinanceToggle(items);
                });
            }

            @Override
            public void onErr(String message, int code) {
                memberList.setText(message);
            }
        });
    }

    /**
     * Builds three parallel lists in dialog order: a label, the user id and the state to request.
     * Owners are skipped, so only family members can be toggled. The requested state is the
     * inverse of the current one: a member with can_finance true gets a "close" label and
     * on=false.
     */
    private void pickFinanceToggle(JSONArray items) {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Boolean> ons = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject m = items.optJSONObject(i);
            if (m == null || "owner".equals(m.optString("role"))) {
                continue;
            }
            String nick = m.optString("nickname");
            if (nick.isEmpty()) {
                nick = m.optString("display_name");
            }
            if (nick.isEmpty()) {
                nick = m.optString("username");
            }
            boolean fin = m.optBoolean("can_finance", false);
            labels.add((fin ? "关闭 " : "开通 ") + nick + " 的财务");
            // optInt gives 0 when user_id is missing.
            ids.add(m.optInt("user_id"));
            ons.add(!fin);
        }
        // A trip with only the owner, or no valid entries, produces a toast instead of an empty
        // dialog.
        if (labels.isEmpty()) {
            Toast.makeText(requireContext(), "暂无可授权家人", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle("财务授权")
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // The catch covers the JSONException that put can throw while the body is
                    // built.
                    try {
                        JSONObject body = new JSONObject();
                        body.put("trip_id", SessionStore.tripId());
                        body.put("user_id", ids.get(which));
                        body.put("on", ons.get(which));
                        ApiClient.postApi("member_finance", body, new ApiClient.Callback() {
                            @Override
                            public void onOk(JSONObject data) {
                                // A page left before the answer has no context for the toast.
                                if (isAdded()) Toast.makeText(requireContext(), "已更新财务权限",
                                        Toast.LENGTH_SHORT).show();
                                // Reloading shows the new finance state and rebuilds the captured
                                // list for the next tap.
                                loadMembers();
                            }

                            @Override
                            public void onErr(String message, int code) {
                                homeTip.setText(message);
                            }
                        });
                    } catch (Exception e) {
                        homeTip.setText(e.getMessage());
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Checks run in order: trip first, then role, then the current local flag. Stopping needs no
     * permission, so only the start path goes through requestTrackPerms.
     */
    private void toggleTrack() {
        if (SessionStore.tripId() <= 0) {
            homeTip.setText("请先打开轨迹页，系统会自动准备行程");
            return;
        }
        if (!SessionStore.isTracker()) {
            homeTip.setText("仅指定人可开始跟踪");
            return;
        }
        // Stopping the service, clearing the flag, telling the server and relabelling all happen
        // together, so a later refresh sees a consistent state.
        if (SessionStore.isTracking()) {
            TrackService.stop(requireContext());
            SessionStore.setTracking(false);
            setTrackingRemote(false);
            btnToggleTrack.setText("开始跟踪");
            return;
        }
        pendingStartTrack = true;
        requestTrackPerms();
    }

    /**
     * Collects only the permissions not yet granted. Notification permission is requested only on
     * API 33 (TIRAMISU) and later, where it is a runtime permission. If nothing is missing,
     * tracking starts directly without launching the request.
     */
    private void requestTrackPerms() {
        List<String> need = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(requireContext(),
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            need.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (need.isEmpty()) {
            startTracking();
        } else {
            permLauncher.launch(need.toArray(new String[0]));
        }
    }

    /**
     * Any denied or missing value in the result blocks the start; an empty result map leaves ok
     * true.
     */
    private void onPerms(Map<String, Boolean> result) {
        boolean ok = true;
        for (Boolean v : result.values()) {
            if (v == null || !v) {
                ok = false;
            }
        }
        if (!ok) {
            homeTip.setText("需要定位权限才能跟踪");
            return;
        }
        // Without a pending start request, a granted result does nothing.
        if (pendingStartTrack) {
            startTracking();
        }
    }

    /**
     * Clears the pending flag first so a later permission result cannot start tracking a second
     * time.
     */
    private void startTracking() {
        pendingStartTrack = false;
        TrackService.start(requireContext());
        SessionStore.setTracking(true);
        setTrackingRemote(true);
        btnToggleTrack.setText("停止跟踪");
    }

    /**
     * The server is told the new state; success needs no UI change, while errors, including
     * failures while building the JSON body, go to homeTip.
     */
    private void setTrackingRemote(boolean on) {
        try {
            JSONObject body = new JSONObject();
            body.put("trip_id", SessionStore.tripId());
            body.put("on", on);
            ApiClient.postApi("tracking", body, new ApiClient.Callback() {
                @Override
                public void onOk(JSONObject data) {
                }

                @Override
                public void onErr(String message, int code) {
                    homeTip.setText(message);
                }
            });
        } catch (Exception e) {
            homeTip.setText(e.getMessage());
        }
    }
}
