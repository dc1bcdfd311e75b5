package com.garmetix.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户权限管理: the trip's members and their finance right. The owner's tap on a family member
 * opens or closes it; everyone else sees the list only.
 */
public class PermissionsActivity extends AppCompatActivity {
    private TextView hint;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        hint = findViewById(R.id.permHint);
        list = findViewById(R.id.permList);
        load();
    }

    private void load() {
        int tid = SessionStore.tripId();
        if (tid <= 0) {
            hint.setText("请先加入行程");
            return;
        }
        hint.setText(SessionStore.isOwner() ? "点家人可开通/关闭财务权限" : "仅车主可修改财务权限");
        ApiClient.getApi("members", "&trip_id=" + tid, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                List<JSONObject> members = new ArrayList<>();
                List<String> rows = new ArrayList<>();
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject m = items.optJSONObject(i);
                    if (m == null) continue;
                    String nick = m.optString("nickname");
                    if (nick.isEmpty()) nick = m.optString("display_name");
                    if (nick.isEmpty()) nick = m.optString("username");
                    rows.add(("owner".equals(m.optString("role")) ? "车主 " : "家人 ") + nick
                            + (m.optBoolean("can_finance", false) ? " · 财务已开" : " · 财务未开"));
                    members.add(m);
                }
                list.setAdapter(new ArrayAdapter<>(PermissionsActivity.this, android.R.layout.simple_list_item_1, rows));
                list.setOnItemClickListener((parent, view, position, id) -> toggle(members.get(position)));
            }

            @Override
            public void onErr(String message, int code) {
                hint.setText(message);
            }
        });
    }

    private void toggle(JSONObject m) {
        if (!SessionStore.isOwner() || "owner".equals(m.optString("role"))) return;
        try {
            JSONObject body = new JSONObject();
            body.put("trip_id", SessionStore.tripId());
            body.put("user_id", m.optInt("user_id"));
            body.put("on", !m.optBoolean("can_finance", false));
            ApiClient.postApi("member_finance", body, new ApiClient.Callback() {
                @Override
                public void onOk(JSONObject data) {
                    Toast.makeText(PermissionsActivity.this, "已更新财务权限", Toast.LENGTH_SHORT).show();
                    load();
                }

                @Override
                public void onErr(String message, int code) {
                    hint.setText(message);
                }
            });
        } catch (Exception e) {
            hint.setText(e.getMessage());
        }
    }
}
