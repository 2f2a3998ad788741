// Stand-in for pl.tajchert:nammu's Nammu (library not served): asks runtime permissions through ActivityCompat and reports to a PermissionCallback.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class Nammu {

    // FragmentActivity accepts only request codes in the lower 16 bits.
    private static final int FIRST_REQUEST_CODE = 0x7A00;

    private static Context context;
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = FIRST_REQUEST_CODE;

    public static void init(Context context) {
        Nammu.context = context.getApplicationContext();
    }

    /**
     * Calls back at once when every permission is already held; otherwise asks the system, which
     * answers through the activity's onRequestPermissionsResult and so onRequestPermissionsResult here.
     */
    public static synchronized void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        Context checker = context != null ? context : activity;
        boolean granted = true;
        for (String permission : permissions) {
            granted &= ContextCompat.checkSelfPermission(checker, permission) == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
            return;
        }
        int requestCode = nextRequestCode++;
        if (nextRequestCode > 0xFFFF) {
            nextRequestCode = FIRST_REQUEST_CODE;
        }
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pending.get(requestCode);
        if (callback == null) {
            return;
        }
        pending.remove(requestCode);
        // An empty result means the request was cancelled, which counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
