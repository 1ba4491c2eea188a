// Stand-in for support-v4's android.support.v4.app.ActivityCompat. It replaces the 19.1.0 class of the
// same name (compiled classes come before the jar) with the newer requestPermissions the project calls;
// checkSelfPermission comes from ContextCompat, as in the support library. No 19.1.0 class calls it.
package android.support.v4.app;

import android.app.Activity;
import android.support.v4.content.ContextCompat;

public class ActivityCompat extends ContextCompat {

    /**
     * Asks the user for the permissions; the answer arrives in the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
