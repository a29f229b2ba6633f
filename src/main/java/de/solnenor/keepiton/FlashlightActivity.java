/*
 * Serves two launch paths with no visible screen. Started with ACTION_CREATE_SHORTCUT, it returns
 * a shortcut result that relaunches this activity under the flashlight label and launcher icon.
 * Any other start sends the TORCH broadcast and closes at once.
 */
package de.solnenor.keepiton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FlashlightActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // The result intent is filled and set before finish so the caller receives it, and the
            // return keeps this path from also sending the TORCH broadcast.
            if (Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {

                Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher);

                Intent resultIntent = new Intent();
                Intent launchIntent = new Intent(getApplicationContext(), FlashlightActivity.class);

                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launchIntent);
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.flashlight));
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

                setResult(RESULT_OK, resultIntent);

                finish();
                return;

            }
        }

        sendBroadcast(new Intent("com.example.keepiton.TORCH"));
        finish();

    }

}
