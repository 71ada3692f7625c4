/*
 * Holds constants shared across the app: SharedPreferences keys, broadcast action names, numeric
 * state codes and timing limits. Each static final String or primitive here is a compile-time
 * constant that Java copies into the code using it, so changing a value means rebuilding those
 * callers. The non-final fields at the end can be reassigned at run time and are read afresh on
 * each use.
 */
package com.dratetix.common;

public class Const {
    /**
     * TriggerSOS broadcasts ACTION_DISABLEBUTTON when an SOS starts and ACTION_NORMAlBLUEBUTTON
     * when one stops, in both cases only when no wearable API is connected.
     */
    public static final String ACTION_DISABLEBUTTON = "ACTION_DISABLEBUTTON";
    public static final String ACTION_NORMAlBLUEBUTTON = "ACTION_NORMAlBLUEBUTTON";
    public static final String ACTION_TIMER_COMPLETE = "ACTION_TIMER_COMPLETE";
    public static final int ACTIVESOS = 1;
    public static final String BASE_URL = "https://server.example";
    public static final long BLE_SCAN_PERIOD = 6000;
    public static final String BLUETOOTH_CONNECTION_BROADCAST = "BLUETOOTH_CONNECTION_BROADCAST";
    public static final int BLUETOOTH_CONNECT_INTERVAL = 60000;
    /**
     * Button colour codes passed to Utils.updateAppWidgetStatus and Utils' send methods:
     * TriggerSOS uses PINK_BUTTON (4) on start and BLUE_BUTTON (1) on stop, so 1, 3 and 4 must
     * stay distinct.
     */
    public static final int BLUE_BUTTON = 1;
    public static final String BUTTON_CANCEL = "BUTTONSTATECANCEL";
    public static final String BUTTON_KEY = "com.mysos.buttonkey";
    public static final String BUTTON_STATE = "BUTTONSTATE";
    public static final String BUTTON_STATEFLAG = "BUTTONSTATEFLAG";
    public static final String BUTTON_STATE_KEY = "com.mysos.buttonstate";
    public static final int CALLEND_TIMER = 25000;
    public static final String CALLHELPRECEIVER = "CALLHELPRECEIVER";
    public static final int CANCELSOS_TIMER = 120000;
    public static final String COUNT_KEY = "com.mysos.count";
    public static final int DIACTIVESOS = 2;
    /**
     * Used by TriggerSOS as a millisecond offset: the disable alarm fires 12000 ms after an SOS
     * starts.
     */
    public static final int DISABLESOS_TIMER = 12000;
    public static final String EMERGENCY_CONTACT_NAME = "Alert Circle";
    public static final int GREEN_BUTTON = 3;
    public static final String HELP_MSG = "MYSOSFAMILYSOS";
    public static final String HELP_MSGID = "MYSOSFAMILY#LOCATION";
    public static final String HELP_MSGID_TYPE2 = "MYSOSFAMILY#LOCATION2";
    public static final long INTERVAL_LOCATION_UPDATE = 2000;
    public static final String IS_REGISTER_KEY = "com.mysos.isregister";
    public static final String KEYWORD_HELP_SOS = "help me sos";
    public static final String KEY_BLEADDRESS = "BLEADDRESS";
    public static final String KEY_BLECONNECT = "BLECONNECT";
    public static final String KEY_CALL_FOR_REGISTER = "com.mysos.callforregister";
    public static final String KEY_ISOPENBYCALL = "ISOPENBYCALL";
    public static final String KEY_ISOPENBYUSERTAP = "ISUSERTAP";
    /**
     * Upper bound on rows BluetoothListAdapter shows for paired devices; unpaired lists ignore it.
     */
    public static final int MAX_BLUETOOTH_DEVICE = 10;
    /**
     * Debounce window in ms, compared with differences of SystemClock.elapsedRealtime. A tap 999
     * ms after the last accepted one is dropped; one at 1000 ms passes because the test is >=.
     */
    public static final long MAX_CLICK_INTERVAL = 1000;
    public static final int MAX_NOTE_CHARATER_COUNT = 140;
    public static final int NORMAL_HELP_STATUS = 1;
    public static final String PATH = "/MYSOSFAMILY";
    public static final int PINK_BUTTON = 4;
    /**
     * The string value, not the constant name, is the stored key: PREF_ALARMID reads the entry
     * "ALARMID_MOBILE". Changing a value orphans data already saved under the old key.
     */
    public static final String PREF_ACCOUNT_ID = "PREF_ACCOUNT_ID";
    public static final String PREF_ACTION = "PREF_ACTION";
    /**
     * PREF_ALARMDISABLEID and PREF_ALARMHELPID hold the request codes of alarms TriggerSOS
     * schedules, so it can rebuild matching PendingIntents later and cancel them.
     */
    public static final String PREF_ALARMDISABLEID = "PREF_ALARMDISABLEID";
    public static final String PREF_ALARMDISABLETIME = "PREF_ALARMDISABLETIME";
    public static final String PREF_ALARMHELPID = "PREF_ALARMHELPID";
    public static final String PREF_ALARMID = "ALARMID_MOBILE";
    public static final String PREF_CHECKIN_MESSAGE = "PREF_CHECKIN_MESSAGE";
    public static final String PREF_CONTACT = "PREF_CONTACT";
    public static final String PREF_CONTACTWITHCOUNTRYCODE = "PREF_CONTACTWITHCOUNTRYCODE";
    public static final String PREF_COUNTRYCODE = "PREF_COUNTRYCODE";
    public static final String PREF_DEVICE_NAME = "device_name";
    public static final String PREF_EMERGANCY_CONTACT = "PREF_EMERGANCY_CONTACT";
    public static final String PREF_GCM_REG_ID = "PREF_GCM_REG_ID";
    public static final String PREF_ISFIRSTTIME = "PREF_ISFIRSTTIME";
    /**
     * TriggerSOS reads these two flags as the SOS state: a toggle stops when green is true and
     * starts only when neither flag is true.
     */
    public static final String PREF_ISGREENSTATE = "PREF_ISGREENSTATE";
    public static final String PREF_ISPINKSTATE = "PREF_ISPINKSTATE";
    public static final String PREF_ISREGISTER = "PREF_ISREGISTER";
    public static final String PREF_LOCATION = "PREF_LOCATION";
    public static final String PREF_PARAM = "PREF_PARAM";
    public static final String PREF_PREDEFINE_VOICE_TEXT = "PREF_PREDEFINE_VOICE_TEXT";
    public static final String PREF_SECONDARYCONTACT = "PREF_SECONDARYCONTACT";
    public static final String PREF_SETTING_AUTOCALL_SYNC = "PREF_SETTING_AUTOCALL_SYNC";
    public static final String PREF_SETTING_CHECKIN_SYNC = "PREF_SETTING_CHECKIN_SYNC";
    public static final String PREF_SETTING_DISABLE_LOCK_SYNC = "PREF_SETTING_DISABLE_LOCK_SYNC";
    public static final String PREF_SETTING_POWER_BUTTON = "PREF_SETTING_POWER_BUTTON";
    public static final String PREF_SETTING_REMOTE_TRIGGER_SYNC = "PREF_SETTING_REMOTE_TRIGGER_SYNC";
    public static final String PREF_SETTING_TIMER_SYNC = "PREF_SETTING_TIMER_SYNC";
    public static final String PREF_SETTING_VOICE_RECOGNIZATION = "PREF_SETTING_VOICE_RECOGNIZATION";
    public static final String PREF_SHOWWEARINFO = "PREF_SHOWWEARINFO";
    public static final int PUSH_SMS_HELP_STATUS = 0;
    public static final String REGISTER_KEY = "com.mysos.register";
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static final String SERVICE_SOS_BOARDCAST = "SERVICE_SOS_BOARDCAST";
    public static final int STARTCHECKIN_TIMER = 3000;
    public static final int STARTDISABLESOS = 3;
    public static final int STARTSOS_TIMER = 2000;
    public static final int STOPSOS_TIMER = 2000;
    public static final String TIMER = "TIMER";
    public static final String TIMER_KEY = "com.mysos.timerkey";
    public static final int TIMER_PAUSE = 3;
    public static final int TIMER_RESUME = 4;
    public static final int TIMER_START = 1;
    public static final String TIMER_STATE = "com.mysos.timerstate";
    public static final int TIMER_STOP = 2;
    /**
     * 86400000 equals 24 × 60 × 60 × 1000.
     */
    public static final int TIME_DIFFERENCE = 86400000;
    public static final String TYPE_ALERT = "alert";
    /**
     * NotificationAdapter matches TYPE_INFO ignoring case; rows of any other type, TYPE_ALERT
     * included, get the blue colours.
     */
    public static final String TYPE_INFO = "info";
    public static final int VOICE_LISTNER_INTERVAL = 5000;
    public static final String WIDGET_BUTTON_STATUS_KEY = "WIDGET_BUTTON_STATUS_KEY";
    public static final String WIDGET_BUTTON_UPDATE = "WIDGET_BUTTON_UPDATE";
    public static final String WIDGET_BUTTON_UPDATE_REMOTE_TRIGGER = "WIDGET_BUTTON_UPDATE_REMOTE_TRIGGER";
    public static final String WIDGET_BUTTON_UPDATE_VOICE_RECOGNIZATION_TRIGGER = "WIDGET_BUTTON_UPDATE_VOICE_RECOGNIZATION_TRIGGER";
    public static final String WIDGET_IDS_KEY = "WIDGET_IDS_KEY";
    public static final String WIDGET_REMOTE_BUTTON_CLICK = "WIDGET_REMOTE_BUTTON_CLICK";
    public static final String WIDGET_SOS_BUTTON_CLICK = "WIDGET_SOS_BUTTON_CLICK";
    public static final String WIDGET_VOICE_BUTTON_CLICK = "WIDGET_VOICE_BUTTON_CLICK";
    /**
     * Non-final, so these can be changed at run time, unlike the constants above.
     */
    public static boolean ISDEVLOPERTEST = false;
    public static String TESTING_PHHONE_NUMBER_SMS = "5550100000";
    public static String TESTING_PHHONE_NUMBER_CALL = "+5550100001";
    public static String DEVICE_COMMON = "COMMON";
    public static String DEVICE_GATT = "GATT";
    public static String DEVICE_A2DP = "A2DP";
}
