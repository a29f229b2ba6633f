/*
 * Applies the saved theme, shows a screen whose button asks the user for camera permission, and
 * closes that screen as soon as the camera permission comes back granted.
 */
package de.solnenor.keepiton.settings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import android.support.v4.app.ActivityCompat;

import de.solnenor.keepiton.R;

public class RequestPermissionActivity extends Activity {

    private void requestCameraPermission(View view) {
        // The request code 815 must match the check in onRequestPermissionsResult, or the result
        // is ignored.
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 815);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SettingsStore settingsStore = new SettingsStore(getApplicationContext());
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(settingsStore.getTheme() == Settings.THEME_DARK ? R.style.AppBaseThemeDark : R.style.AppBaseTheme);
        setContentView(R.layout.request_permissions);
        findViewById(R.id.permission_button).setOnClickListener((view) -> requestCameraPermission(view));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied result leaves the screen open, so the user can press the button again.
        if (requestCode == 815) {
            for (int i = 0; i < permissions.length; i++) {
                final String permission = permissions[i];
                final int grantResult = grantResults[i];
                if (permission.equals(android.Manifest.permission.CAMERA)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        finish();
                    }
                }
            }
        }
    }
}
