package de.solnenor.keepiton;

public final class R {
    public static final class array {
        public static final int screen_modes=0x7f080000;
        public static final int screen_modes_values=0x7f080001;
        public static final int theme=0x7f080002;
        public static final int theme_values=0x7f080003;
        public static final int timeout=0x7f080004;
        public static final int timeout_values=0x7f080005;
        public static final int widget_language=0x7f080006;
        public static final int widget_language_values=0x7f080007;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int widget_margin=0x7f070000;
    }
    public static final class drawable {
        public static final int blank=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int ic_launcher_round=0x7f020002;
        public static final int ic_lock_power_off_alpha=0x7f020003;
        public static final int ic_menu_save=0x7f020004;
        public static final int ic_notification=0x7f020005;
        public static final int ic_settings=0x7f020006;
        public static final int ic_torch=0x7f020007;
        public static final int ic_widget=0x7f020008;
        public static final int preview=0x7f020009;
        public static final int torch=0x7f02000a;
    }
    public static final class id {
        public static final int led_off=0x7f0a0007;
        public static final int led_on=0x7f0a0006;
        public static final int menuSave=0x7f0a0009;
        public static final int menuStart=0x7f0a0008;
        public static final int permission_button=0x7f0a0002;
        public static final int permission_intro=0x7f0a0001;
        public static final int toggle=0x7f0a0004;
        public static final int torch=0x7f0a0003;
        public static final int torch_off=0x7f0a0005;
        public static final int widget=0x7f0a0000;
    }
    public static final class layout {
        public static final int request_permissions=0x7f030000;
        public static final int torch=0x7f030001;
        public static final int widget=0x7f030002;
    }
    public static final class menu {
        public static final int menu=0x7f090000;
    }
    public static final class string {
        public static final int app_name=0x7f050048;
        public static final int autostart=0x7f050000;
        public static final int autostartSummary=0x7f050001;
        public static final int bluetooth=0x7f050002;
        public static final int bluetoothSummary=0x7f050003;
        public static final int closeAfterStart=0x7f050004;
        public static final int closeAfterStartSummary=0x7f050005;
        public static final int contact=0x7f050006;
        public static final int contactSummary=0x7f050007;
        public static final int disable=0x7f050008;
        public static final int disableOnLowBattery=0x7f050009;
        public static final int disableOnLowBatterySummary=0x7f05000a;
        public static final int disableOnScreenOff=0x7f05000b;
        public static final int disableOnScreenOffSummary=0x7f05000c;
        public static final int disableOnStart=0x7f05000d;
        public static final int disableOnStartSummary=0x7f05000e;
        public static final int donate=0x7f05000f;
        public static final int donateSummary=0x7f050010;
        public static final int enableOnStart=0x7f050011;
        public static final int enableOnStartSummary=0x7f050012;
        public static final int flashlight=0x7f050013;
        public static final int headset=0x7f050014;
        public static final int headsetSummary=0x7f050015;
        public static final int menuSave=0x7f050016;
        public static final int noIcon=0x7f050017;
        public static final int noIconSummary=0x7f050018;
        public static final int permission_button=0x7f050019;
        public static final int permission_intro=0x7f05001a;
        public static final int privacy=0x7f05001b;
        public static final int rateWidgt=0x7f05001c;
        public static final int rateWidgtSummary=0x7f05001d;
        public static final int screenMode=0x7f05001e;
        public static final int screenModeBright=0x7f05001f;
        public static final int screenModeDim=0x7f050020;
        public static final int settings=0x7f050021;
        public static final int settingsLanguage=0x7f050022;
        public static final int settingsLanguageBulgarian=0x7f05004b;
        public static final int settingsLanguageCroatian=0x7f05004c;
        public static final int settingsLanguageDefault=0x7f050023;
        public static final int settingsLanguageEnglish=0x7f05004d;
        public static final int settingsLanguageFrench=0x7f05004e;
        public static final int settingsLanguageGerman=0x7f05004f;
        public static final int settingsLanguageItalian=0x7f050050;
        public static final int settingsLanguagePersian=0x7f050051;
        public static final int settingsLanguagePolish=0x7f050052;
        public static final int settingsLanguagePortugueseBrazil=0x7f050053;
        public static final int settingsLanguageRussian=0x7f050054;
        public static final int settingsLanguageSerbian=0x7f050055;
        public static final int settingsLanguageSimplifiedChinese=0x7f050056;
        public static final int settingsLanguageSpanish=0x7f050057;
        public static final int settingsLanguageSwedish=0x7f050058;
        public static final int settingsLanguageTraditionalChinese=0x7f050059;
        public static final int settingsLanguageTurkish=0x7f05005a;
        public static final int showNotification=0x7f050024;
        public static final int showNotificationAlways=0x7f050049;
        public static final int showNotificationAlwaysSummary=0x7f05004a;
        public static final int showNotificationSummary=0x7f050025;
        public static final int showToast=0x7f050026;
        public static final int showToastSummary=0x7f050027;
        public static final int start=0x7f050028;
        public static final int stop=0x7f050029;
        public static final int theme=0x7f05002a;
        public static final int themeDark=0x7f05002b;
        public static final int themeLight=0x7f05002c;
        public static final int timeout=0x7f05002d;
        public static final int timeout0=0x7f05002e;
        public static final int timeout1=0x7f05002f;
        public static final int timeout10=0x7f050030;
        public static final int timeout120=0x7f050031;
        public static final int timeout15=0x7f050032;
        public static final int timeout180=0x7f050033;
        public static final int timeout240=0x7f050034;
        public static final int timeout30=0x7f050035;
        public static final int timeout300=0x7f050036;
        public static final int timeout360=0x7f050037;
        public static final int timeout420=0x7f050038;
        public static final int timeout45=0x7f050039;
        public static final int timeout480=0x7f05003a;
        public static final int timeout5=0x7f05003b;
        public static final int timeout540=0x7f05003c;
        public static final int timeout60=0x7f05003d;
        public static final int timeout600=0x7f05003e;
        public static final int toastDisable=0x7f05003f;
        public static final int toastEnable=0x7f050040;
        public static final int turnOffWifi=0x7f050041;
        public static final int turnOffWifiSummary=0x7f050042;
        public static final int usbCharging=0x7f050043;
        public static final int usbChargingSummary=0x7f050044;
        public static final int usbData=0x7f050045;
        public static final int usbDataSummary=0x7f050046;
        public static final int version=0x7f050047;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppBaseThemeDark=0x7f060001;
        public static final int AppTheme=0x7f060002;
        public static final int AppThemeDark=0x7f060003;
    }
    public static final class xml {
        public static final int backup_descriptor=0x7f040000;
        public static final int settings=0x7f040001;
        public static final int shortcuts=0x7f040002;
        public static final int torch=0x7f040003;
        public static final int widget=0x7f040004;
    }
}
