/*
 * Collects the preference file names and keys, intent actions and extras, integer request, result
 * and menu codes, and profile and mode indices that other classes of the app share, so the sender
 * and receiver of each value use one definition. Most values are compile-time constants. The
 * server and broker settings are read from system properties, each with a built-in default, once
 * when the class is initialized. Some action and key strings begin with a dot and are suffixes,
 * not full names. Several keys end in an underscore, the shape of a prefix to which a per-entry
 * suffix is added.
 */
package me.fenvoza.library.core;

import android.view.Menu;

/**
 * Holds only static fields and no methods; changing any string value here changes the key or
 * action under which data is stored or sent, so values already stored under the old string are no
 * longer found.
 */
public class LibConstants {

    public static final String IDS_TIME_INTERVAL = "me.fenvoza.simplephone.interval";
    public static final String IDS_TIME_FROM = "me.fenvoza.simplephone.timeFrom";
    public static final String IDS_TIME_TO = "me.fenvoza.simplephone.timeTo";


    public static final String LOGIN_PREFS_NAME = "LoginPrefs";

    /**
     * CARER_PREF_NAME is CARER_PREFS plus one segment ending in an underscore; OTHER_CONTACT_PREFS
     * and OTHER_CONTACT_PREF_NAME below follow the same pattern, a file name paired with a key
     * prefix.
     */
    public static final String CARER_PREFS = "me.fenvoza.simplephone.preferences.Carers";
    public static final String CARER_PREF_NAME = "me.fenvoza.simplephone.preferences.Carers.Carer_";

    public static final String OTHER_CONTACT_PREFS = "me.fenvoza.simplephone.preferences.Contacts";
    public static final String OTHER_CONTACT_PREF_NAME = "me.fenvoza.simplephone.preferences.Contacts.Contact_";


    /**
     * Profile indices run from 0 to 2 without gaps, and PROFILE_COUNT is one past the last, so it
     * can bound a loop or size an array; a new profile needs the next index and a raised count.
     */
    public final static int PROFILE_RING = 0;
    public final static int PROFILE_VIBER = 1;
    public final static int PROFILE_MUTE = 2;
    public final static int PROFILE_COUNT = 3;


    /**
     * Names that start with a dot, such as SMS_SEND_ACTION, become full names only when joined to
     * a prefix, in the way MusicPlayer joins NEXT_SONG_RECEIVER to the package name; the other
     * names here are complete as written.
     */
    public static final String SMS_RESEND_ACTION = "com.selralio.android.AutoSMSReplyService.TextMessage.SMS_RESEND_ACTION";
    public static final String SMS_SEND_ACTION = ".AutoSMSReplyService.TextMessage.SMS_SEND_ACTION";
    public static final String TEXT_MESSAGE_SENT_ACTION = "me.fenvoza.simplephone.library.SmsMessage.SENT";
    public static final String TEXT_MESSAGE_DELIVERED_ACTION = "me.fenvoza.simplephone.library.SmsMessage.DELIVERED";
    public static final String SMS_RESEND_EXTRA_MSG = "com.selralio.android.AutoSMSReplyService.TextMessage.SMS_RESEND_EXTRA_MSG";
    public static final String SMS_RESEND_EXTRA_NUM = "com.selralio.android.AutoSMSReplyService.TextMessage.SMS_RESEND_EXTRA_NUM";
    public static final String SMS_SEND_EXTRA_PHONENUM = ".AutoSMSReplyService.TextMessage.SMS_SEND_EXTRA_PHONENUM";
    public static final String SMS_SEND_EXTRA_SEND_ATTEMPT = ".AutoSMSReplyService.TextMessage.SMS_SEND_EXTRA_SEND_ATTEMPT";

    public static final String FROM_PASSWORD_SCREEN = "from_pwd_screen";
    public static final String PREF_KEY_AUTOSTART_APPLICATION = ".AutoStartAppOnBoot";

    public static final int BACK_FROM_MENU = 85145;

    public static final int MAX_SEND_ATTEMPT = 10;

    /**
     * PREFS and WL_PREFS end alike and differ only by the leading .panic segment, so joined to the
     * same prefix they name two different files; WL_PREFS with WL_PREF_NAME and KW_PREFS with
     * KW_PREF_NAME pair a file-name suffix with a key prefix.
     */
    public static final String PREFS_NAME = "panic.whitelistContact_";
    public static final String WL_PREFS = ".Prefs.WhitelistContacts";
    public static final String WL_PREF_NAME = "whitelistContact_";
    public static final String KW_PREFS = ".Prefs.Keywords";
    public static final String PREFS = ".panic.Prefs.WhitelistContacts";
    public static final String KW_PREF_NAME = "keywordEntry_";

    /**
     * Must equal the platform's broadcast action for an incoming SMS exactly, since intent filters
     * match actions as whole strings.
     */
    public static final String SMS_FILTER_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String GOT_SMS_TO_WHITELIST_ACTION = ".GotSmsToWhitelistAction";
    public static final String GOT_SMS_TO_WHITELIST_NUMBER_EXTRA = ".GotSmsToWhitelistAction.NumberExtra";
    public static final String REPLY_SERVICE_INTENT_ACTION = ".ReplyService";
    public static final String REPLY_SERVICE_FILTER = ".ServiceFilter";



    //SOS Dialog Ends
    public static final int SOS_DIALOG_FINISHED = 150;
    /**
     * The eight SOS and location dialog codes are all distinct and all end in 50, so one result
     * handler can tell every outcome of both dialogs apart; a new code must not reuse any of them.
     */
    public static final int SOS_DIALOG_CLOSED = 250;
    public static final int SOS_DIALOG_FINISHED_SEARCH_AGAIN = 750;
    public static final int SOS_DIALOG_FINISHED_NO_LOCATION = 650;

    //Location Dialog Ends
    public static final int LOCATION_DIALOG_FINISHED = 350;
    public static final int LOCATION_DIALOG_FINISHED_NO_LOCATION = 550;
    public static final int LOCATION_DIALOG_FINISHED_SEARCH_AGAIN = 850;
    public static final int LOCATION_DIALOG_CLOSED = 450;


    public static final int REQUEST_EXIT_APPLICATION = 268435456;
    public static final String PREF_KEY_PASSWORD_PROTECTION = "password_protection_on_off";
    public static final int RESULT_APP_EXIT = 16777217;
    /**
     * Equal to the platform's Activity.RESULT_CANCELED, which is also 0, so a result compared
     * against either constant gives the same answer.
     */
    public static final int RESULT_CANCELED = 0;

    public static final String PREF_FILE_NAME = "take_picture_preferences";
    public static final String PREF_KEY_START_FROM_SIMPLE_PHONE = "start_camera_from_simple_phone";
    public static final String SMS_SERVICE = "com.selralio.android.symplymobile.core.GPSMessageService.SMS_SERVICE";
    public static final String LAUNCHER_APPS_PREFS = "me.fenvoza.simplephone.preferences.LauncherSetApps";
    /**
     * Six per-button keys share the LauncherAppData prefix, each ending in an underscore: one key
     * prefix per stored field, namely package name, title, title string, intent action, drawable
     * name and help.
     */
    public static final String LAUNCHER_APPS_PREF_PACKAGE = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.PackageName_";
    public static final String LAUNCHER_APPS_PREF_TITLE = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitle_";
    public static final String LAUNCHER_APPS_PREF_TITLE_STRING = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnTitleStr_";
    public static final String LAUNCHER_APPS_PREF_ACTION = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.IntentAction_";
    public static final String LAUNCHER_APPS_PREF_DRAWABLE = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.DrawableResStr_";
    public static final String LAUNCHER_APPS_PREF_HELP = "me.fenvoza.simplephone.preferences.LauncherSetApps.LauncherAppData.BtnHelp_";

    /**
     * Its value sits under the same path as PREDEF_MSG_PREFS, not under LAUNCHER_APPS_PREFS, so it
     * is a different key from the launcher entries above.
     */
    public static final String LAUNCHER_APPS_PREF_PUT_DEFAULTS = "me.fenvoza.simplephone.preferences.PredefinedMessages.putDefaults";

    public static final String PREDEF_MSG_PREFS = "me.fenvoza.simplephone.preferences.PredefinedMessages";
    public static final String PREDEF_MSG_PREF_NAME = "me.fenvoza.simplephone.preferences.PredefinedMessages.PredefinedMessage_";
    public static final String PREDEF_MSG_EDITED_PREFS = "me.fenvoza.simplephone.preferences.PredefinedMessages.editedPrefs";


    public static final String LAUNCHER_OUTER_APP_ACTION_APPROVED_APP = "Launcher2.outer_approved_app";

    /**
     * All inner actions but WEATHER start with Launcher2., as does the outer action above, so a
     * prefix check neither separates inner from outer actions nor catches WEATHER.
     */
    public static final String LAUNCHER_INNER_APP_ACTION_PROFILE = "Launcher2.profile";
    public static final String LAUNCHER_INNER_APP_ACTION_SELECTED_CALL = "Launcher2.selectedCall";
    public static final String LAUNCHER_INNER_APP_ACTION_CALL = "Launcher2.call";
    public static final String LAUNCHER_INNER_APP_ACTION_APPLICATIONS = "Launcher2.applications";
    public static final String LAUNCHER_INNER_APP_ACTION_BT = "Launcher2.bluetooth";
    public static final String LAUNCHER_INNER_APP_ACTION_MUSIC = "Launcher2.music";
    public static final String LAUNCHER_INNER_APP_ACTION_ADD_APP = "Launcher2.add_app";
    public static final String LAUNCHER_INNER_APP_ACTION_SOS = "Launcher2.sos";
    public static final String LAUNCHER_INNER_APP_ACTION_LOCATE = "Launcher2.locate";
    public static final String LAUNCHER_INNER_APP_ACTION_TEXT = "Launcher2.text";
    public static final String LAUNCHER_INNER_APP_ACTION_WIFI = "Launcher2.wifi";
    public static final String LAUNCHER_INNER_APP_ACTION_WEATHER = "me.fenvoza.weather.START";
    public static final String LAUNCHER_INNER_APP_ACTION_NONE = "Launcher2.none";


    //prefs for fenvoza
    public static final String PREF_KEY_LEHR_MAC = "me.fenvoza.simplephone.library.sensors.lehr_mac";
    public static final String PREF_KEY_RABBIT_USERNAME = "me.fenvoza.simplephone.library.rabbit.username";
    public static final String PREF_KEY_RABBIT_PASSWORD = "me.fenvoza.simplephone.library.rabbit.password";
    /**
     * Together with PREF_KEY_LEHR_MAC these form one key per sensor kind, five in all, under a
     * shared sensors prefix.
     */
    public static final String PREF_KEY_BH3_MAC = "me.fenvoza.simplephone.library.sensors.bh3_mac";
    public static final String PREF_KEY_MYTECH_MAC = "me.fenvoza.simplephone.library.sensors.mytech_mac";
    public static final String PREF_KEY_GLUCOSE_MAC = "me.fenvoza.simplephone.library.sensors.glucose_mac";
    public static final String PREF_KEY_PEERS_MAC = "me.fenvoza.simplephone.library.sensors.peers_mac";
    /**
     * These two keys have no dot between simplephone and the suffix, unlike the others; stored
     * values are found only under the exact string as written.
     */
    public static final String PREF_KEY_SOUND_ON_TOUCH = "me.fenvoza.simplephonesoundontouch_on_off";
    public static final String PREF_KEY_VIBRATE_ON_TOUCH = "me.fenvoza.simplephonevibrateontouch_on_off";
    public static final String PREF_KEY_SHOW_HELP = "show_help";

    public static final String UNREAD_SMS = "me.simplephone.messages";


    /**
     * SERVER_DOMAIN must stay the same host as in both URLs; the MQTT URL uses plain TCP on port
     * 1883. The system properties server.data.url, server.mqtt.url and server.domain point them
     * elsewhere (the tests: at this machine).
     */
    public static final String SERVER_DATA_URL = System.getProperty("server.data.url", "https://s1.data-host.example/");
    public static final String SERVER_MQTT_URL = System.getProperty("server.mqtt.url", "tcp://s1.data-host.example:1883");
    public static final String SERVER_SSL_PASS = "CHANGE_ME";
    public static final String SERVER_SSL_CERT = "iotool_io.crt";
    public static final String SERVER_SSL_TRUSTSTORE = "iotool_ioTrustStorePKCS12";
    public static final String SERVER_DOMAIN = System.getProperty("server.domain", "s1.data-host.example");
    /** The RabbitMQ broker's account; the system properties rabbit.username and rabbit.password set another. */
    public static final String RABBIT_USERNAME = System.getProperty("rabbit.username", "test");
    public static final String RABBIT_PASSWORD = System.getProperty("rabbit.password", "testPass");

    public static final String COMMUNICATION_MESSAGE_RECEIVED = "me.fenvoza.simplephone.library.messaging.receiver";
    public static final String ONLINE_STATUS_RECEIVED = "me.fenvoza.simplephone.library.messaging.status.receiver";

    public static final String ACTION_ONLY_INPUT = "me.fenvoza.simplephone.PasswordInputActivity.ACTION_ONLY_INPUT";
    public static final String ACTION_COMMAND_TRIGGER_SERVICE = "me.fenvoza.simplephone.InCarTriggerService.ACTION_COMMAND_TRIGGER_SERVICE";
    public static final String EXTRA_IN_APP = "me.fenvoza.simplephone.InCarTriggerService.EXTRA_IN_APP";
    public static final String EXTRA_IS_FROM_CALL_APP = "me.fenvoza.simplephone.library.IsFromCallApp";
    public static final String EXTRA_IS_FROM_PHONE_BUTTON = "me.fenvoza.simplephone.library.IsFromPhoneBtn";
    public static final String EXTRA_ADVANCED_SMS_TEXT = "me.fenvoza.simplephone.library.AdvancedSmsText";
    public static final String SAVED_PASSWORD = "me.fenvoza.simplephone.PasswordInputActivity.SavedPassword";
    public static final String ACTION_START_MAIN_APP = "com.selralio.android.fenvoza.core.ACTION_START_MAIN_APP";


    //Start application mode
    public static final int APPLICATION_MODE_SENIORS = 0;
    public static final int APPLICATION_MODE_DRIVERS = 1;
    public static final int APPLICATION_MODE_KIDS = 2;

    /**
     * Menu ids run consecutively from Menu.FIRST, which the platform defines as 1, so these are 1
     * through 9; a new item takes Menu.FIRST + 9 to stay unique.
     */
    public static final int MENU_SETTINGS = Menu.FIRST;
    public static final int MENU_EXIT = Menu.FIRST + 1;
    public static final int MENU_LINKS = Menu.FIRST + 2;
    public static final int MENU_CREDITS = Menu.FIRST + 3;
    public static final int MENU_FEEDBACK = Menu.FIRST + 4;
    public static final int MENU_BACK = Menu.FIRST + 5;
    public static final int MENU_SENDDATA = Menu.FIRST + 6;
    public static final int MENU_EMERGENCY = Menu.FIRST + 7;
    public static final int MENU_INFO = Menu.FIRST + 8;


}
