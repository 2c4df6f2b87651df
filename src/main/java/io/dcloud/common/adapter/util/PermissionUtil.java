/*
 * Checks runtime permissions and, for those not yet held, asks the user through a Fragment without
 * UI that reports back to the caller's Request. A type is first mapped to its Android permission
 * names. If none are missing, onGranted runs at once on the caller's thread; otherwise the
 * fragment is added and asks in onCreate.
 */
package io.dcloud.common.adapter.util;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/** Runtime permissions: calls onGranted at once when held, else asks through a headless Fragment. */
public class PermissionUtil {

    public interface Request {
        void onGranted(String permission);

        void onDenied(String permission);
    }

    /**
     * @param type "STORAGE" (needs no runtime permission from Android 13 on: apps use their own folders) or the
     *             last part of an android.permission name, e.g. "CAMERA"
     */
    public static void usePermission(Activity activity, boolean showRationale, String type, Request request) {
        String[] wanted;
        if ("STORAGE".equals(type)) {
            // From Android 13 on, STORAGE maps to an empty list, so nothing is missing and
            // onGranted runs at once.
            wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new String[0]
                    : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            // For example "CAMERA" becomes "android.permission.CAMERA".
            wanted = new String[]{"android.permission." + type};
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String p : wanted) {
            if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (missing.isEmpty()) {
            request.onGranted(type);
            return;
        }
        RequestFragment fragment = new RequestFragment();
        Bundle args = new Bundle();
        args.putStringArray("permissions", missing.toArray(new String[0]));
        args.putString("type", type);
        fragment.setArguments(args);
        // The callback lives only in a field, not in the Bundle, so a fragment the system
        // recreates has no callback and reports nothing.
        fragment.request = request;
        // The tag includes the type, e.g. "permission_CAMERA".
        activity.getFragmentManager().beginTransaction().add(fragment, "permission_" + type).commitAllowingStateLoss();
    }

    public static class RequestFragment extends Fragment {
        Request request;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Asking only on a fresh create keeps a recreated fragment from asking a second time.
            if (savedInstanceState == null) {
                requestPermissions(getArguments().getStringArray("permissions"), 1);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // An empty result, as when the request is cancelled, counts as denied; otherwise every
            // permission must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            String type = getArguments().getString("type");
            if (request != null) {
                if (granted) {
                    request.onGranted(type);
                } else {
                    request.onDenied(type);
                }
            }
            // The fragment removes itself after one answer, so each call asks only once.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
