/*
 * Shows the signed-in user's page: display name, account and current trip read from SessionStore,
 * with buttons to rename, change the password, open the permissions screen, check for updates and
 * log out. bindProfile fills the three text views, both when the view is built and on each later
 * resume, so changes made elsewhere show on return. The rename and password dialogs check input
 * locally, then post to ApiClient's authenticated endpoints and report results as toasts. Logout
 * stops tracking, posts a logout request, and on either outcome calls leave to clear the session
 * and open the login screen.
 */
package com.garmetix.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.garmetix.app.ApiClient;
import com.garmetix.app.AppUpdater;
import com.garmetix.app.LoginActivity;
import com.garmetix.app.PermissionsActivity;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;
import com.garmetix.app.SjzdApp;
import com.garmetix.app.TrackService;

import org.json.JSONObject;

/** 我的 */
public class MeFragment extends Fragment {

    /**
     * Bound in onViewCreated and null before it; onResume checks nameView for that reason.
     */
    private TextView nameView;
    private TextView userView;
    private TextView tripView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_me, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        nameView = view.findViewById(R.id.meName);
        userView = view.findViewById(R.id.meUsername);
        tripView = view.findViewById(R.id.meTrip);
        TextView ver = view.findViewById(R.id.meVersion);

        bindProfile();
        // The version label is built from AppUpdater's current version name for this context.
        ver.setText("自驾账本 v" + AppUpdater.currentVersionName(requireContext()));

        view.findViewById(R.id.btnEditName).setOnClickListener(v -> showEditName());
        view.findViewById(R.id.btnChangePwd).setOnClickListener(v -> showChangePassword());
        view.findViewById(R.id.btnPermissions).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), PermissionsActivity.class)));
        view.findViewById(R.id.btnCheckUpdate).setOnClickListener(v ->
                AppUpdater.check(requireActivity(), true));
        view.findViewById(R.id.btnLogout).setOnClickListener(v -> {
            // Tracking stops before the logout request, so no more tracking runs under the session
            // being ended.
            TrackService.stop(requireContext());
            // No body is sent, and both callbacks call leave, so a failed request, such as one
            // made offline, still logs the user out on the device.
            ApiClient.postAuth("logout", null, new ApiClient.Callback() {
                @Override public void onOk(JSONObject data) { leave(); }
                @Override public void onErr(String message, int code) { leave(); }
            });
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first resume can come before any views are found; after that, each resume refreshes
        // values changed while the page was away.
        if (nameView != null) bindProfile();
    }

    private void bindProfile() {
        String dn = SessionStore.displayName();
        String un = SessionStore.username();
        // Falls back from display name to username to a not-signed-in label; with an empty display
        // name and username "alice" the title shows "alice".
        nameView.setText(dn.isEmpty() ? (un.isEmpty() ? "未登录" : un) : dn);
        userView.setText(un.isEmpty() ? "账号：—" : "账号：" + un);
        String t = SessionStore.tripName();
        // An empty trip name shows a no-current-trip line instead of a labelled name.
        tripView.setText(t.isEmpty() ? "当前无行程" : "当前行程：" + t);
    }

    private void showEditName() {
        EditText input = new EditText(requireContext());
        input.setHint("昵称");
        input.setText(SessionStore.displayName());
        // Puts the cursor after the prefilled name so typing appends to it.
        input.setSelection(input.getText().length());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setPadding(48, 36, 48, 36);

        new AlertDialog.Builder(requireContext())
                .setTitle("修改昵称")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // The name is trimmed, so a value of only spaces is rejected like an empty
                    // one; the dialog still closes, as AlertDialog's buttons dismiss it by
                    // default.
                    String name = input.getText() == null ? "" : input.getText().toString().trim();
                    if (name.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写昵称", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // JSONObject.put declares a checked JSONException, hence the try around
                    // building the body.
                    try {
                        JSONObject body = new JSONObject();
                        body.put("display_name", name);
                        ApiClient.postAuth("update_profile", body, new ApiClient.Callback() {
                            @Override
                            public void onOk(JSONObject data) {
                                // The reply's user object replaces the stored login data, and
                                // bindProfile then shows the new name.
                                SessionStore.saveLogin(data.optJSONObject("user"));
                                bindProfile();
                                // A page left before the answer has no context for the toast.
                                if (isAdded()) Toast.makeText(requireContext(), "昵称已更新", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onErr(String message, int code) {
                                if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void showChangePassword() {
        LinearLayout box = new LinearLayout(requireContext());
        box.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels; at density 2.0 that is 32 px at the sides and 16 px on top.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        EditText oldPwd = new EditText(requireContext());
        oldPwd.setHint("当前密码");
        oldPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(oldPwd);
        EditText newPwd = new EditText(requireContext());
        newPwd.setHint("新密码（至少 6 位）");
        newPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(newPwd);
        EditText newPwd2 = new EditText(requireContext());
        newPwd2.setHint("确认新密码");
        newPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(newPwd2);

        new AlertDialog.Builder(requireContext())
                .setTitle("修改密码")
                .setView(box)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (d, w) -> {
                    // Passwords are not trimmed, unlike the nickname, so spaces count as
                    // characters.
                    String old = textOf(oldPwd);
                    String n1 = textOf(newPwd);
                    String n2 = textOf(newPwd2);
                    // Checks run in order: both fields filled, then length, then match; "abc12" is
                    // rejected for length (5 < 6) before the confirmation is compared.
                    if (old.isEmpty() || n1.isEmpty()) {
                        Toast.makeText(requireContext(), "请填写当前密码和新密码", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (n1.length() < 6) {
                        Toast.makeText(requireContext(), "新密码至少 6 位", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An empty confirmation with a filled new password ends here as a mismatch.
                    if (!n1.equals(n2)) {
                        Toast.makeText(requireContext(), "两次新密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    try {
                        JSONObject body = new JSONObject();
                        body.put("old_password", old);
                        body.put("new_password", n1);
                        ApiClient.postAuth("change_password", body, new ApiClient.Callback() {
                            @Override
                            public void onOk(JSONObject data) {
                                // Success only shows a toast; the stored session is left as it is.
                                if (isAdded()) Toast.makeText(requireContext(), "密码已更新", Toast.LENGTH_SHORT).show();
                            }

                            @Override
                            public void onErr(String message, int code) {
                                if (isAdded()) Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } catch (Exception e) {
                        Toast.makeText(requireContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private static String textOf(EditText e) {
        // A null Editable reads as an empty string, so the checks above never see null.
        return e.getText() == null ? "" : e.getText().toString();
    }

    private void leave() {
        // The session is cleared before the login screen starts. NEW_TASK with CLEAR_TASK removes
        // the current task, so Back cannot return to this screen. The application starts it, as
        // this page may be gone by the time the answer comes.
        ApiClient.clearSession();
        Intent i = new Intent(SjzdApp.get(), LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SjzdApp.get().startActivity(i);
    }
}
