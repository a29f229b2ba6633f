/*
 * Sends the TOGGLE broadcast and closes without showing anything. From Android O the send goes
 * through AppUtils.broadcastExplicit; earlier releases use a plain sendBroadcast.
 */
package de.solnenor.keepiton;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.util.AppUtils;

public class KeepItOnActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppUtils.broadcastExplicit(getApplicationContext(), new Intent("com.example.keepiton.TOGGLE"));
        } else {
            sendBroadcast(new Intent("com.example.keepiton.TOGGLE"));
        }
        finish();
        super.onCreate(savedInstanceState);

    }

}
