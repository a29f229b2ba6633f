/*
 * Static helpers used across the app. They build `PendingIntent`s for stopping the screen service,
 * opening settings and sending toggle or torch broadcasts, and they check whether the app's
 * services or accessibility service are active. They also pick the app's UI locale and ask each
 * home-screen widget type to refresh. From Android 8 the broadcast intents are resolved to one
 * concrete receiver through `toExplicitIntent`, because that platform version no longer delivers
 * most implicit broadcasts to receivers declared in the manifest. Every `PendingIntent` uses
 * request code 0 and takes its flags from `ScreenOn.getPendingIntentFlags`.
 */
package app.util;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import de.solnenor.keepiton.service.CurrentAppAccessibilityService;
import de.solnenor.keepiton.service.Screen;
import de.solnenor.keepiton.service.Torch;
import de.solnenor.keepiton.service.TorchFront;
import de.solnenor.keepiton.settings.SettingsActivity;
import de.solnenor.keepiton.widget.ScreenOn;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

abstract public class AppUtils {

    /**
     * Asks `PackageManager` which broadcast receivers match the intent and turns the intent into
     * one aimed at a single component.
     */
    private static Intent toExplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(implicitIntent, 0);

        ResolveInfo resolveInfo = null;
        if (resolveInfoList.size() > 0) {
            resolveInfo = resolveInfoList.get(0); // Target only the first
        }
        // With no matching receiver, the original implicit intent is returned unchanged.
        if (resolveInfo == null) {
            return implicitIntent;
        }
        // The copy keeps the action, data and extras; only the component is added.
        Intent explicitIntent = new Intent(implicitIntent);
        ComponentName component = new ComponentName(
                resolveInfo.activityInfo.applicationInfo.packageName,
                resolveInfo.activityInfo.name);
        explicitIntent.setComponent(component);
        return explicitIntent;
    }

    /**
     * Starts the `Screen` service with the stop extra set to true; the service reads that extra to
     * decide to stop.
     */
    public static PendingIntent stopServicePendingIntent(Context context) {
        Intent intent = new Intent(context, Screen.class)
                .putExtra("com.example.keepiton.STOP_SERVICE", true);
        // Extras do not count when Android matches `PendingIntent`s, so the target class plus
        // request code 0 identify this one.
        return PendingIntent.getService(context, 0, intent, ScreenOn.getPendingIntentFlags());
    }

    public static PendingIntent settingsPendingIntent(Context context) {
        Intent intent = new Intent(context, SettingsActivity.class)
                .putExtra("settings", true);
        return PendingIntent.getActivity(context, 0, intent, ScreenOn.getPendingIntentFlags());
    }

    /**
     * Returns a language code such as "de" by one of three routes, chosen by API level: system
     * resources from Android 8 up, the JVM default locale from 7.1 up to 8, and reflection below
     * 7.1.
     */
    public static String getSystemLanguage() {
        String result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = Resources.getSystem().getConfiguration().locale.getLanguage();
        } else {
            // Use of hidden API for Android API < 25.
            result = Locale.ENGLISH.getLanguage();
            // The dangling `else` binds to this `if`, so the reflection runs only below 7.1 and
            // levels 7.1 up to 8 take `Locale.getDefault`.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) try {
                Class<?> amnClass = Class.forName("android.app.ActivityManagerNative");
                Method getDefaultM = amnClass.getMethod("getDefault");
                getDefaultM.setAccessible(true);
                // `getDefault` is static, so `invoke` ignores the receiver argument passed here.
                Object amn = getDefaultM.invoke(amnClass);
                Method getConfigurationM = amnClass.getMethod("getConfiguration");
                getConfigurationM.setAccessible(true);
                Configuration config = (Configuration) getConfigurationM.invoke(amn);
                result = config.locale.getLanguage();
            } catch (Exception ignored) {
            }
            else {
                result = Locale.getDefault().getLanguage();
            }
        }

        return result;
    }

    /**
     * The action is the same on every version; only Android 8 and later pin it to the first
     * matching receiver.
     */
    public static PendingIntent toggleBroadcastIntent(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent("com.example.keepiton.TOGGLE");
            intent = toExplicitIntent(context, intent);
        } else {
            intent = new Intent("com.example.keepiton.TOGGLE");
        }
        return PendingIntent.getBroadcast(context, 0, intent, ScreenOn.getPendingIntentFlags());
    }

    public static PendingIntent torchFrontBroadcastIntent(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent("de.solnenor.keepiton.TORCHFRONT");
            intent = toExplicitIntent(context, intent);
        } else {
            intent = new Intent("de.solnenor.keepiton.TORCHFRONT");
        }
        return PendingIntent.getBroadcast(context, 0, intent, ScreenOn.getPendingIntentFlags());
    }

    public static PendingIntent torchBroadcastIntent(Context context) {
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent("com.example.keepiton.TORCH");
            intent = toExplicitIntent(context, intent);
        } else {
            intent = new Intent("com.example.keepiton.TORCH");
        }
        return PendingIntent.getBroadcast(context, 0, intent, ScreenOn.getPendingIntentFlags());
    }


    /**
     * Builds "package/canonical.Class" for the app's accessibility service and matches it,
     * ignoring case, against the colon-separated system list. For example, "x/y.Z:pkg/pkg.Svc"
     * splits into "x/y.Z" and "pkg/pkg.Svc". The list is checked only when accessibility as a
     * whole is on.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        final String service = context.getPackageName() + "/" + CurrentAppAccessibilityService.class.getCanonicalName();
        int accessibilityEnabled = 0;
        try {
            // `getInt` throws when the setting is absent; the value then stays 0 and the method
            // returns false.
            accessibilityEnabled = Settings.Secure.getInt(context.getApplicationContext().getContentResolver(),
                    Settings.Secure.ACCESSIBILITY_ENABLED);
        } catch (Exception ignored) {
        }

        try {
            TextUtils.SimpleStringSplitter colonSplitter = new TextUtils.SimpleStringSplitter(':');

            // Only the value 1 means accessibility is switched on; any other value skips the list.
            if (accessibilityEnabled == 1) {
                String settingValue = Settings.Secure.getString(context.getApplicationContext().getContentResolver(),
                        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
                if (settingValue != null) {
                    colonSplitter.setString(settingValue);
                    while (colonSplitter.hasNext()) {
                        String accessabilityService = colonSplitter.next();

                        if (accessabilityService.equalsIgnoreCase(service)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    /**
     * Scans `ActivityManager`'s running-service list for the `Screen` class name;
     * `Integer.MAX_VALUE` places no cap on how many entries come back.
     */
    public static boolean isScreenServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Screen.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as `isScreenServiceRunning`, for the `TorchFront` service.
     */
    public static boolean isTorchFrontServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (TorchFront.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as `isScreenServiceRunning`, for the `Torch` service.
     */
    public static boolean isTorchServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (Torch.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void broadcastExplicit(Context context, Intent broadcastIntent) {
        // Sends the broadcast explicitly to every matching receiver.
        final PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryBroadcastReceivers(broadcastIntent, 0);

        // One copy is sent per receiver; if nothing matches, nothing is sent.
        for (ResolveInfo resolveInfo : resolveInfos) {
            Intent explicitIntent = new Intent(broadcastIntent);
            explicitIntent.setComponent(new ComponentName(
                    resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name));
            context.sendBroadcast(explicitIntent);
        }
    }

    /**
     * Tags that are neither 2 nor 5 characters long are replaced by the system language. A
     * 2-letter tag such as "en" becomes `new Locale("en")` and also the JVM default.
     * Five-character tags are matched, ignoring case, against "zh_TW", "zh_CN" and "pt_BR" only.
     * Any other tag, such as "de_DE", leaves the configuration's locale null.
     */
    public static void setAppLocale(Context context, String languageTag) {
        Locale appLocale;

        if (languageTag.length() != 2 && languageTag.length() != 5) {
            languageTag = getSystemLanguage();
        }

        if (languageTag.length() == 2) {
            appLocale = new Locale(languageTag);
            Locale.setDefault(appLocale);
        } else if (languageTag.equalsIgnoreCase(Locale.TRADITIONAL_CHINESE.toString())) {
            appLocale = Locale.TRADITIONAL_CHINESE;
        } else if (languageTag.equalsIgnoreCase(Locale.SIMPLIFIED_CHINESE.toString())) {
            appLocale = Locale.SIMPLIFIED_CHINESE;
        } else if (languageTag.equalsIgnoreCase("pt_BR")) {
            appLocale = new Locale("pt", "BR");
        } else
            appLocale = null;

        // A fresh `Configuration` carries only the locale, and passing null metrics supplies no
        // new display metrics.
        Configuration config = new Configuration();
        config.locale = appLocale;

        context.getResources().updateConfiguration(config, null);
    }

    /**
     * Collects the ids of every placed `TorchFront` widget and sends `ACTION_APPWIDGET_UPDATE`
     * directly to that provider, so its `onUpdate` runs for those ids. With no widgets placed, the
     * id array is empty.
     */
    public static void updateTorchFrontWidget(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisAppWidget = new ComponentName(context.getPackageName(), de.solnenor.keepiton.widget.TorchFront.class.getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        Intent updateIntent = new Intent(context, de.solnenor.keepiton.widget.TorchFront.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Same refresh as `updateTorchFrontWidget`, aimed at the `Torch` widget provider.
     */
    public static void updateTorchWidget(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisAppWidget = new ComponentName(context.getPackageName(), de.solnenor.keepiton.widget.Torch.class.getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        Intent updateIntent = new Intent(context, de.solnenor.keepiton.widget.Torch.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }

    /**
     * Same refresh as `updateTorchFrontWidget`, aimed at the `ScreenOn` widget provider.
     */
    public static void updateScreenOnWidget(Context context) {
        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        final ComponentName thisAppWidget = new ComponentName(context.getPackageName(), ScreenOn.class.getName());
        final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

        Intent updateIntent = new Intent(context, ScreenOn.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        context.sendBroadcast(updateIntent);
    }
}
