package com.garmetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** The launcher: a stored login goes straight to MainActivity, else account and password. */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SessionStore.isLoggedIn()) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_login);
        EditText user = findViewById(R.id.loginUser);
        EditText pass = findViewById(R.id.loginPass);
        TextView tip = findViewById(R.id.loginTip);
        Button btn = findViewById(R.id.btnLogin);
        btn.setOnClickListener(v -> {
            String u = user.getText() == null ? "" : user.getText().toString().trim();
            String p = pass.getText() == null ? "" : pass.getText().toString();
            if (u.isEmpty() || p.isEmpty()) {
                tip.setText("请填写账号和密码");
                return;
            }
            btn.setEnabled(false);
            tip.setText("登录中…");
            try {
                JSONObject body = new JSONObject();
                body.put("username", u);
                body.put("password", p);
                ApiClient.postAuth("login", body, new ApiClient.Callback() {
                    @Override
                    public void onOk(JSONObject data) {
                        SessionStore.saveLogin(data.optJSONObject("user"));
                        openMain();
                    }

                    @Override
                    public void onErr(String message, int code) {
                        btn.setEnabled(true);
                        tip.setText(message);
                    }
                });
            } catch (Exception e) {
                btn.setEnabled(true);
                tip.setText(e.getMessage());
            }
        });
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
