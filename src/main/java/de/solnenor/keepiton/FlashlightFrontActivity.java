/*
 * Serves as both a launcher shortcut provider and a one-tap torch toggle. A shortcut-creation
 * request gets back a shortcut that points to this activity. Any other launch broadcasts the
 * toggle action and finishes without setting a layout.
 */
package de.solnenor.keepiton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FlashlightFrontActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null && Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
			Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(
					getApplicationContext(), R.drawable.ic_launcher);
			
			Intent replyIntent = new Intent();
			replyIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(
					getApplicationContext(), FlashlightFrontActivity.class));
			replyIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.flashlightFront));
			replyIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
			
			setResult(RESULT_OK, replyIntent);
			finish();
			return;
		}

		// The widget provider's onReceive toggles the torch service when it sees this exact action
		// string.
		sendBroadcast(new Intent("de.solnenor.keepiton.TORCHFRONT"));
		finish();
	}
}
