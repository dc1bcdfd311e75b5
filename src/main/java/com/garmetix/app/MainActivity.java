package com.garmetix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.garmetix.app.ui.ChatFragment;
import com.garmetix.app.ui.FinanceFragment;
import com.garmetix.app.ui.HomeFragment;
import com.garmetix.app.ui.MapFragment;
import com.garmetix.app.ui.MeFragment;
import com.garmetix.app.ui.PhotoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the six screens behind a tab bar, Home first. A tab shows a new fragment in place of the
 * last one, so the one left is paused and its view destroyed.
 */
public class MainActivity extends AppCompatActivity {
    private static final String[] TABS = {"首页", "轨迹", "聊天", "财务", "照片", "我的"};
    private static final int FINANCE = 3;
    private final List<TextView> tabs = new ArrayList<>();
    private int current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!SessionStore.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        LinearLayout bar = findViewById(R.id.tabs);
        for (int i = 0; i < TABS.length; i++) {
            final int index = i;
            TextView tab = new TextView(this);
            tab.setText(TABS[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(0, 28, 0, 28);
            tab.setOnClickListener(v -> show(index));
            bar.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs.add(tab);
        }
        applyNavByPermission();
        if (savedInstanceState == null) {
            show(0);
            AppUpdater.check(this, false);
        } else {
            mark(savedInstanceState.getInt("tab"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("tab", current);
    }

    /** The Finance tab shows only while SessionStore grants the finance right. */
    public void applyNavByPermission() {
        tabs.get(FINANCE).setVisibility(SessionStore.canFinance() ? View.VISIBLE : View.GONE);
    }

    private void show(int index) {
        Fragment f;
        switch (index) {
            case 1: f = new MapFragment(); break;
            case 2: f = new ChatFragment(); break;
            case FINANCE: f = new FinanceFragment(); break;
            case 4: f = new PhotoFragment(); break;
            case 5: f = new MeFragment(); break;
            default: f = new HomeFragment();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content, f).commit();
        mark(index);
    }

    private void mark(int index) {
        current = index;
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setTextColor(getColor(i == index ? R.color.primary : R.color.tab_idle));
        }
    }
}
