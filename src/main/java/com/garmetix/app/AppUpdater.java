package com.garmetix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.pm.PackageInfoCompat;

import org.json.JSONObject;

/** Asks the server for the newest version and offers a newer one for download. */
public final class AppUpdater {

    private AppUpdater() {}

    public static String currentVersionName(Context ctx) {
        try {
            return info(ctx).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "?";
        }
    }

    /** manual is true for a tap: an up-to-date answer or a failed check is said too. */
    public static void check(Activity activity, boolean manual) {
        ApiClient.getApi("app_version", null, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                long current;
                try {
                    current = PackageInfoCompat.getLongVersionCode(info(activity));
                } catch (PackageManager.NameNotFoundException e) {
                    current = 0;
                }
                if (data.optLong("version_code") > current) {
                    Uri url = Uri.parse(data.optString("url"));
                    new AlertDialog.Builder(activity)
                            .setTitle("发现新版本 v" + data.optString("version_name"))
                            .setPositiveButton("下载", (d, w) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, url)))
                            .setNegativeButton("稍后", null)
                            .show();
                } else if (manual) {
                    Toast.makeText(activity, "已是最新版本", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onErr(String message, int code) {
                if (manual) Toast.makeText(activity, "检查更新失败：" + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static PackageInfo info(Context ctx) throws PackageManager.NameNotFoundException {
        return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
    }
}
