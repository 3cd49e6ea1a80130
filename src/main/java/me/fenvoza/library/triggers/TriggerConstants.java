/*
 * Holds trigger constants shared across the app: source type codes, suffixes for intent actions
 * and extras, and the magnetic intensity range.
 */
package me.fenvoza.library.triggers;

/**
 * Constants used for various things relating to Triggers throughout the app
 * 
 */
public class TriggerConstants {
	/**
	 * Source type codes, numbered 0 to 3, one per trigger kind.
	 */
	public final static int SOURCE_TYPE_WIDGET = 0; 
	public final static int SOURCE_TYPE_BLUETOOTH = 1;
	public final static int SOURCE_TYPE_NFC = 2;
	public final static int SOURCE_TYPE_MAGNETS = 3;	

	/**
	 * The string constants begin with a dot and are appended to the package name to form full
	 * action and extra keys, as SetMagnetTreshold does with getPackageName().
	 */
	public final static String EXTRA_PUBLISH_NFC_TRIGGER_STATUS = ".EXTRA_PUBLISH_NFC_TRIGGER_STATUS";
	public final static String EXTRA_NFC_DETECTOR_ENABLED = ".EXTRA_NFC_DETECTOR_ENABLED";
	public final static String ACTION_NFC_DETECTOR_STATUS = ".ACTION_NFC_DETECTOR_COMMAND";
	
	public final static String EXTRA_FROM_EXT_SOURCE = ".Extra.FromExternalSrc";

	public final static String EXTRA_RESET_BLUETOOTH_LOOPS = ".EXTRA_RESET_BLUETOOTH_LOOPS";

	public final static String ACTION_COMMAND_TRIGGER_RECEIVER = ".ACTION_COMMAND_TRIGGER_RECEIVER";
	public final static String ACTION_COMMAND_TRIGGER_SERVICE = ".ACTION_COMMAND_TRIGGER_SERVICE";
	public final static String EXTRA_RECEIVE_UPDATES = ".EXTRA_RECEIVE_UPDATES";
	public final static String EXTRA_VALUES = ".EXTRA_MAGNETIC_SENSOR_VALUES";
	public final static String EXTRA_STOP_SERVICE = ".EXTRA_STOP_MAGNETIC_FIELD_SERVICE";
	public final static String EXTRA_IN_APP = ".EXTRA_IN_APP";
	public static final String EXTRA_START_MAGNETS_FOR_DIALOG = ".EXTRA_START_MAGNETS_FOR_DIALOG";
	/**
	 * Threshold range used by SetMagnetTreshold. Its seek bar covers the 900-unit span between
	 * these two values, with progress 0 meaning 100.
	 */
	public static final int MAX_INTENSITY = 1000;
	public static final int MIN_INTENSITY = 100;
	public static final int ACTIVITY_RESULT_CODE_BT = 0x40404040;
	public static final String EXTRA_CURRENTLY_SELECTED_TRIGGER = ".EXTRA_CURRENTLY_SELECTED_TRIGGER";
	public static String EXTRA_DEVICE_NAME = ".device_name"; 
	public static String EXTRA_DEVICE_ADDRESS = ".device_address";

}
