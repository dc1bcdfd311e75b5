/*
 * Lets the user photograph something for the current trip, upload it with the last known location,
 * and see the trip's photos as a text list. A photo needs a trip id above zero and camera
 * permission; launchCamera creates a cache file, hands the camera a FileProvider URI for it, and
 * the TakePicture result either uploads the file or deletes it. fetchLocation fills lastLat and
 * lastLng in the background when fine location is granted, and upload sends whatever they hold.
 * Each successful upload reloads the list.
 */
package com.garmetix.app.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import com.garmetix.app.ApiClient;
import com.garmetix.app.R;
import com.garmetix.app.SessionStore;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 照片记录 — 拍摄后上传并附带最后已知位置 */
public class PhotoFragment extends Fragment {

    private TextView photoStatus;
    private TextView photoList;
    /**
     * The file is kept in a field, and in the saved state for a page recreated while the camera is
     * open, because the TakePicture result gives only a success flag, not the file.
     */
    private Uri cameraUri;
    /**
     * Restored in onViewCreated from the "cameraFile" path that onSaveInstanceState writes.
     */
    private File cameraFile;
    /**
     * Zero until a location lookup succeeds; upload sends these as they stand.
     */
    private double lastLat = 0;
    private double lastLng = 0;

    /**
     * Launchers are registered as field initializers, because registerForActivityResult must be
     * called before the fragment is started; a grant opens the camera, a refusal shows a toast.
     */
    private final ActivityResultLauncher<String> camPerm =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), ok -> {
                if (ok) launchCamera();
                else Toast.makeText(requireContext(), "需要相机权限", Toast.LENGTH_SHORT).show();
            });

    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), ok -> {
                // On a cancelled or failed capture the empty temp file is removed and the status
                // reads not taken.
                if (ok && cameraFile != null) {
                    upload(cameraFile);
                } else {
                    if (cameraFile != null) cameraFile.delete();
                    photoStatus.setText("未拍摄");
                }
            });

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_photo, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        photoStatus = view.findViewById(R.id.photoStatus);
        photoList = view.findViewById(R.id.photoList);
        String saved = savedInstanceState == null ? null : savedInstanceState.getString("cameraFile");
        if (saved != null) cameraFile = new File(saved);
        view.findViewById(R.id.btnTakePhoto).setOnClickListener(v -> {
            // Without a joined trip the camera is never opened.
            if (SessionStore.tripId() <= 0) {
                photoStatus.setText("请先加入行程");
                return;
            }
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                camPerm.launch(Manifest.permission.CAMERA);
            } else launchCamera();
        });
        loadPhotos();
        // Location is read here and again on each camera launch, so coordinates stay as fresh as
        // the last fix.
        fetchLocation();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) outState.putString("cameraFile", cameraFile.getPath());
    }

    /** 尝试获取最后位置，用于照片 GPS 记录 */
    private void fetchLocation() {
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        // Tasks.await blocks the thread and cannot run on the main thread, so the lookup runs on
        // its own executor, which is shut down so its thread ends after the lookup.
        ExecutorService lookup = Executors.newSingleThreadExecutor();
        lookup.execute(() -> {
            try {
                FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(requireContext());
                // getLastLocation can give null when no fix is cached; the earlier values are then
                // kept.
                Location loc = Tasks.await(client.getLastLocation());
                if (loc != null) {
                    lastLat = loc.getLatitude();
                    lastLng = loc.getLongitude();
                }
            } catch (Exception ignored) {}
        });
        lookup.shutdown();
    }

    private void launchCamera() {
        try {
            // A uniquely named file in the cache directory, so every shot gets its own file.
            cameraFile = File.createTempFile("sjzd_", ".jpg", requireContext().getCacheDir());
            // The camera app receives a content URI under the package name plus ".fileprovider"
            // authority, not a raw file path.
            cameraUri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", cameraFile);
            fetchLocation();
            takePicture.launch(cameraUri);
        } catch (Exception e) {
            photoStatus.setText(e.getMessage());
        }
    }

    private void upload(File file) {
        photoStatus.setText("上传中…");
        // Sends the file with the current trip id and the stored coordinates.
        ApiClient.uploadPhoto(file, SessionStore.tripId(), lastLat, lastLng, "", new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                // The upload has read the file, so the cached copy goes either way.
                file.delete();
                photoStatus.setText("上传成功");
                loadPhotos();
            }

            @Override
            public void onErr(String message, int code) {
                // The file is deleted on failure too, so a failed photo cannot be retried from it.
                file.delete();
                photoStatus.setText(message);
            }
        });
    }

    private void loadPhotos() {
        int tid = SessionStore.tripId();
        // No trip means no request; the list just shows a none label.
        if (tid <= 0) {
            photoList.setText("暂无");
            return;
        }
        // The extra query is appended with a leading "&", for example "&trip_id=7".
        ApiClient.getApi("photo_list", "&trip_id=" + tid, new ApiClient.Callback() {
            @Override
            public void onOk(JSONObject data) {
                JSONArray items = data.optJSONArray("items");
                // A missing or empty items array shows the no-photos text.
                if (items == null || items.length() == 0) {
                    photoList.setText("还没有照片");
                    return;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject p = items.optJSONObject(i);
                    // Entries that are not JSON objects are skipped.
                    if (p == null) continue;
                    sb.append("· ").append(p.optString("name")).append(" ")
                            .append(p.optString("taken_at")).append('\n');
                    // A location line is added only when lat is present and not null;
                    // {"name":"a.jpg","taken_at":"t","lat":1.5,"lng":2.5} gives "· a.jpg t" then "
                    // 位置 1.5, 2.5".
                    if (p.has("lat") && !p.isNull("lat")) {
                        sb.append("  位置 ").append(p.optDouble("lat")).append(", ")
                                .append(p.optDouble("lng")).append('\n');
                    }
                }
                // trim drops the trailing newline of the last entry.
                photoList.setText(sb.toString().trim());
            }

            @Override
            public void onErr(String message, int code) {
                photoList.setText(message);
            }
        });
    }
}
