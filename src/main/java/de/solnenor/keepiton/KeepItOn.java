/*
 * Static helpers shared by the rest of the app: intent action names and flags, PendingIntents that
 * start the screen service, fire the toggle and torch broadcasts or open settings, switches that
 * turn the three broadcast receivers on and off in the package manager, checks for whether the
 * screen or torch service is running, a language override and widget refresh broadcasts. Nothing
 * here holds state; every method works through the Context it is given. The receiver switches pair
 * with their is…Enabled checks, and updateLanguage relies on getSystemLocale when no usable code
 * is stored.
 */
package de.solnenor.keepiton;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;

import de.solnenor.keepiton.receiver.LowBatteryReceiver;
import de.solnenor.keepiton.receiver.UsbChargingReceiver;
import de.solnenor.keepiton.receiver.UsbUmsReceiver;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.service.Torch;
import de.solnenor.keepiton.settings.SettingsActivity;
import de.solnenor.keepiton.widget.ScreenOn;

import java.lang.reflect.Method;
import java.util.Locale;

public class KeepItOn {
	
	/**
	 * Shared keys: the action strings are the broadcast actions and intent extras that the
	 * services, receivers and widgets exchange.
	 */
	public static final String LOG_TAG = "keepiton";
	public static final String SETTINGS = "settings";
	public static final String STOP_SERVICE = "com.example.keepiton.STOP_SERVICE";
	public static final String TOGGLE = "com.example.keepiton.TOGGLE";
	public static final String SERVICE_STARTED = "com.example.keepiton.SERVICE_STARTED";
	public static final String SERVICE_STARTED_USB = "com.example.keepiton.SERVICE_STARTED_USB";
	public static final String REFRESH = "com.example.keepiton.REFRESH";
	public static final String NO_TOAST = "com.example.keepiton.NO_TOAST";
	public static final String TORCH = "com.example.keepiton.TORCH";
	public static final String DONATE_APP = "de.solnenor.donate";
	public static final int NOTIFICATION_ID = 1;
	public static final String EMAIL = "developer@example.com";
	public static final String PRIVACY_POLICY = "https://apps.example/screenon_privacy.html";


	/**
	 * The intent carries STOP_SERVICE=true, so firing it delivers a stop request to the Screen
	 * service instead of starting it normally. FLAG_UPDATE_CURRENT refreshes the extras of an
	 * existing matching PendingIntent.
	 */
	public static PendingIntent getPendingIntent (Context c) {
		return PendingIntent.getService(c, 0, new Intent(c, Screen.class).putExtra(KeepItOn.STOP_SERVICE, true), PendingIntent.FLAG_UPDATE_CURRENT);
    }

	/**
	 * An implicit broadcast with only the TOGGLE action, so any receiver registered for that
	 * action handles it.
	 */
	public static PendingIntent getTogglePendingIntent (Context c) {
		return PendingIntent.getBroadcast(c, 0, new Intent(KeepItOn.TOGGLE), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	public static PendingIntent getTorchPendingIntent (Context c) {
		return PendingIntent.getBroadcast(c, 0, new Intent(KeepItOn.TORCH), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public static PendingIntent getSettingsPendingIntent (Context c) {
		return PendingIntent.getActivity(c, 0, new Intent(c, SettingsActivity.class).putExtra(KeepItOn.SETTINGS, true), PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	/**
	 * Returns the package manager's stored setting, which may be COMPONENT_ENABLED_STATE_DEFAULT
	 * when the component was never switched.
	 */
	private static int getComponentEnabledState(Context context, Class<?> cls) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context, cls);
		return pm.getComponentEnabledSetting(compName);
	}
	
	private static void setComponentEnabledState(Context context, Class<?> cls, int state) {
		PackageManager pm = context.getPackageManager();
		ComponentName compName = new ComponentName(context, cls);
		// DONT_KILL_APP keeps the app process alive while the receiver is switched.
		pm.setComponentEnabledSetting(compName, state, PackageManager.DONT_KILL_APP);	
	}
	
	public static void enableUsbDataReceiver(Context context) {
		setComponentEnabledState(context, UsbUmsReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	public static void disableUsbDataReceiver(Context context) {
		setComponentEnabledState(context, UsbUmsReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);		
	}
	
	/**
	 * Only an explicit ENABLED setting counts. A receiver still in the DEFAULT state reports
	 * false, whatever its manifest says.
	 */
	public static boolean isUsbDataReceiverEnabled(Context context) {
		return (getComponentEnabledState(context, UsbUmsReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}
	
	public static void enableUsbChargingReceiver(Context context) {
		setComponentEnabledState(context, UsbChargingReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);		
	}
	
	public static void disableUsbChargingReceiver(Context context) {
		setComponentEnabledState(context, UsbChargingReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);		
	}
	
	public static boolean isUsbChargingReceiverEnabled(Context context) {
		return (getComponentEnabledState(context, UsbChargingReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void enableLowBatteryReceiver(Context context) {
		setComponentEnabledState(context, LowBatteryReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static void disableLowBatteryReceiver(Context context) {
		setComponentEnabledState(context, LowBatteryReceiver.class, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
	}

	public static boolean isLowBatteryReceiverEnabled(Context context) {
		return (getComponentEnabledState(context, LowBatteryReceiver.class) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
	}

	public static boolean isServiceRunning(Context context) {
		boolean result = false;

		// Scans every running service the system reports and matches by fully qualified class
		// name. The loop stops at the first match.
		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
			if (Screen.class.getName().equals(service.service.getClassName())) {
				result = true;
				break;
		}

		return result;
	}
	
	public static boolean isTorchServiceRunning(Context context) {
		boolean result = false;

		for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
			if (Torch.class.getName().equals(service.service.getClassName())) {
				result = true;
				break;
		}

		return result;
	}

	/**
	 * lang must be non-null. Its length chooses the case: 2 letters means a plain language, 5
	 * means language_COUNTRY, and any other length, such as an empty string, falls back to the
	 * system language.
	 */
	public static void updateLanguage(Context context, String lang) {
		Locale locale = null;

		// fallback to phone settings (default option)
		if (lang.length() != 2 && lang.length() != 5)
			lang = getSystemLocale();

		// app language setting
		if (lang.length() == 2) {
			// Only plain language codes also change the JVM default locale. For example "de" gives
			// new Locale("de") for both the default locale and the resources.
			locale = new Locale(lang);
			Locale.setDefault(locale);
		}
		// exceptions for some languages with complex ISO 639x/ISO 3166 codes
		else {
			// Matching ignores case, so "zh_tw" matches TRADITIONAL_CHINESE ("zh_TW"). A 5-letter
			// code other than these three leaves locale null.
			if (lang.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.toString()))
				locale = Locale.TRADITIONAL_CHINESE;
			else if (lang.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString()))
				locale = Locale.SIMPLIFIED_CHINESE;
			else if (lang.equalsIgnoreCase("pt_BR"))
				locale = new Locale("pt", "BR");
		}

		// A fresh Configuration is pushed into the context's resources with only the locale set.
		// Strings loaded afterwards follow the new language.
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config, null);
	}

	/**
	 * Returns only a language code, with no country part, so a system set to zh_TW yields "zh".
	 * That result takes the 2-letter branch of updateLanguage.
	 */
	private static String getSystemLocale() {
		// The system resources' language is the result whenever the reflective lookup below
		// throws, since the catch leaves this value untouched.
		String locale = Resources.getSystem().getConfiguration().locale.getLanguage();

		// read the system configuration through the hidden ActivityManagerNative
		try {
			Object objIActMag;

			Class<?> clsActMagNative = Class.forName("android.app.ActivityManagerNative");
			Method mtdActMagNative$getDefault = clsActMagNative.getMethod("getDefault");
			mtdActMagNative$getDefault.setAccessible(true);
			// getDefault is static, so the receiver passed to invoke is ignored. The result is the
			// system activity manager object.
			objIActMag = mtdActMagNative$getDefault.invoke(clsActMagNative);

			Method mtdIActMag$getConfiguration = clsActMagNative.getMethod("getConfiguration");
			mtdIActMag$getConfiguration.setAccessible(true);

			Configuration config = (Configuration) mtdIActMag$getConfiguration.invoke(objIActMag);
			// Replaces the fallback only after every reflective step succeeds. Any exception is
			// swallowed by the empty catch.
			locale = config.locale.getLanguage();
		}
		catch (Exception e) {}

		return locale;
	}

	/**
	 * Sends ACTION_APPWIDGET_UPDATE directly to the ScreenOn provider with the ids of all its
	 * placed widgets, so each instance redraws. With none placed, the ids array is empty.
	 */
	public static void updateWidget(Context context) {
		AppWidgetManager appmanager = AppWidgetManager.getInstance(context);
		ComponentName cmpName = new ComponentName(context, ScreenOn.class);
		Intent intent = new Intent(context, ScreenOn.class);

		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appmanager.getAppWidgetIds(cmpName));
		context.sendBroadcast(intent);
	}

	/**
	 * Works like updateWidget, but targets the torch widget provider, which shares its simple name
	 * with the Torch service.
	 */
	public static void updateTorchWidget(Context context) {
		AppWidgetManager appmanager = AppWidgetManager.getInstance(context);
		ComponentName cmpName = new ComponentName(context, de.solnenor.keepiton.widget.Torch.class);
		Intent intent = new Intent(context, de.solnenor.keepiton.widget.Torch.class);

		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appmanager.getAppWidgetIds(cmpName));
		context.sendBroadcast(intent);
	}
}
