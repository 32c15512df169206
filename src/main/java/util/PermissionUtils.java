package util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Hands the answer to a runtime permission request on to the screen's callback when every
 * permission asked for was granted.
 */
public class PermissionUtils {

    public interface PermissionCallback {
        void onResult(int requestCode);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,
            int[] grantResults, PermissionCallback callback) {
        if (grantResults == null || grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        callback.onResult(requestCode);
    }
}
