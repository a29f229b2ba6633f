/*
 * Follows the camera permission flow. With CAMERA not granted, creating the Torch service opens
 * RequestPermissionActivity; its button requests CAMERA, and the activity finishes only when the
 * result grants it.
 */
package de.solnenor.keepiton.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import de.solnenor.keepiton.AppTest;
import de.solnenor.keepiton.R;
import de.solnenor.keepiton.service.Torch;

public class RequestPermissionActivityTest extends AppTest {

    @Test
    public void torchOpensItAndOnlyACameraGrantClosesIt() {
        // With CAMERA not granted, the torch asks for it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions = new String[0];
        Robolectric.buildService(Torch.class).create();
        // Instead of lighting the torch, creating Torch starts the permission activity.
        assertEquals(RequestPermissionActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        RequestPermissionActivity screen = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
        screen.findViewById(R.id.permission_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The results delivered below must carry the same request code, 815, that the button sent.
        assertEquals(815, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        String[] camera = {Manifest.permission.CAMERA};
        screen.onRequestPermissionsResult(815, camera, new int[]{PackageManager.PERMISSION_DENIED});
        // A denial leaves the activity open so the user can try again.
        assertFalse(screen.isFinishing());
        screen.onRequestPermissionsResult(815, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(screen.isFinishing());
    }
}
