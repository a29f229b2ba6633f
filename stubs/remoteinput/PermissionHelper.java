/*
 * Stand-in for the permission helper of an outside library that no registry serves: hands on to
 * Activity.requestPermissions.
 */
package remoteinput;

import android.app.Activity;

public class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
