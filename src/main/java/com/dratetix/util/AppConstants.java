/*
 * Holds shared preference key names, small integer values and delays in milliseconds. The fields
 * are public static and not final, so any code can reassign them.
 */
package com.dratetix.util;

public class AppConstants {

	/**
	 * Key strings such as timerKey and isAlarmDisableKey are written by DisableListner.
	 */
	public static String sosFamilyKey = "MYSOSFAMILY";
	public static int oneValue = 1;
	public static int threeValue = 3;
	public static int fourValue = 4;
	public static String timerKey = "TIMER";
	public static String alarmIdKey = "ALARMID";
	public static String isRegisterKey="ISREGISTER";
	public static String alarmDisableIdKey="ALARMDISABLEID";
	public static String isAlarmDisableKey="ISALARMDISABLE";
	public static String buttonStateCancelKey="BUTTONSTATECANCEL";
	public static String buttonStateKey="BUTTONSTATE";
	public static String buttonStateFlagKey="BUTTONSTATEFLAG";
	public static String callHelpReceiverKey="CALLHELPRECEIVER";

	public static int shortDelayMs=2000;
	public static int mediumDelayMs=12000;
	/**
	 * 120000 ms is two minutes, the delay DisableListner uses before AlarmReceiver fires.
	 */
	public static int longDelayMs=120000;
	public static int retryDelayMs=2000;
}
