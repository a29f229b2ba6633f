package de.solnenor.keepiton;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import app.adapter.AppListAdapter;
import de.solnenor.keepiton.settings.SettingsStore;

/**
 * Lists the launchable apps. A row's switch keeps or drops its package in the SettingsStore app
 * list, which CurrentAppAccessibilityService reads.
 */
public class SelectAppsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(new SettingsStore(getApplicationContext()).getTheme() == 1 ? R.style.AppBaseThemeDark : R.style.AppBaseTheme);
        super.onCreate(savedInstanceState);
        Intent launchable = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        setListAdapter(new AppListAdapter(this, getPackageManager().queryIntentActivities(launchable, 0)));
    }
}
