// Replacement for the rebus permission-utils PermissionManager (not served by any registry).
// ask() calls back true at once when every permission is already granted; otherwise it asks
// through ActivityCompat.requestPermissions, and handleResult (from onRequestPermissionsResult)
// calls back with whether all were granted. askagain is taken but not acted on.
package rebus.permissionutils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionManager {
    private static final int REQUEST_CODE = 23;
    private static PermissionManager pending;
    private final Activity activity;
    private String[] permissions = new String[0];
    private SimpleCallback callback;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager with(Activity activity) {
        return new PermissionManager(activity);
    }

    public PermissionManager permission(PermissionEnum... permissions) {
        this.permissions = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            this.permissions[i] = permissions[i].getPermission();
        }
        return this;
    }

    public PermissionManager askagain(boolean askAgain) {
        return this;
    }

    public PermissionManager callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    public void ask() {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                pending = this;
                ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
                return;
            }
        }
        callback.result(true);
    }

    public static void handleResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        boolean allGranted = grantResults.length > 0;
        for (int result : grantResults) {
            allGranted &= result == PackageManager.PERMISSION_GRANTED;
        }
        SimpleCallback callback = pending.callback;
        pending = null;
        callback.result(allGranted);
    }
}
