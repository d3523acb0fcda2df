package org.talvitia.silencerbeta;

/**
 * Names for logged values. SilencerService implements this interface so it can use the constants
 * unqualified.
 */
public interface SilencerKeys 
{
	// how many notifications are currently in the statusbar?
	public static final String KEY_PENDING_NOTIF_COUNT = "Pending Notif Count";
	
	// properties of incoming or outgoing calls
	public static final String KEY_IS_PHONE_CALL = "IsCall";					// is a phone call
	public static final String KEY_IS_OUTGOING_CALL = "IsOutgoing";				// initiated
	public static final String KEY_PHONE_CALL_NO = "PCNo";						// phone number of the call
	public static final String KEY_PHONE_CALL_TIME = "PCTime";					// timestamp of the call
	/**
	 * The three "after" values are durations in seconds measured from the start of the call.
	 */
	public static final String KEY_PHONE_CALL_SILENCED_AFTER = "PCSilenced";	// how many seconds until silenced
	public static final String KEY_PHONE_CALL_PICKED_UP_AFTER = "PCPicked";		// how many seconds until picked up
	public static final String KEY_PHONE_CALL_ENDED_AFTER = "PCEnded";			// how many seconds until the call ended
	/**
	 * Holds the calibrated threshold, which onCalibrated never lets fall below the minimum stored
	 * under the next key.
	 */
	public static final String KEY_PHONE_CALL_ACC_THRESH = "PCAccThresh";		// calibrated/minimum threshold for the shake
	public static final String KEY_PHONE_CALL_MIN_ACC_THRESH = "PCMinAccThresh";// minimum threshold for the shake
	public static final String KEY_PHONE_CALL_MAX_ACC = "PCMaxAcc";				// maximum acceleration during calibration
	public static final String KEY_PHONE_CALL_START_LOC = "PCSLoc";				// location at the start of the call
	public static final String KEY_PHONE_CALL_END_LOC = "PCELoc";				// location at the end of the call
	
	// state of ringer and battery
	public static final String KEY_RINGER_MODE = "Ringer";
	public static final String KEY_BATTERY = "Battery";
	public static final String KEY_CHARGING = "Charge";
	
	// values of proximity, light and pitch/ orientation
	public static final String KEY_PROXIMITY = "Proximity";				// proximity sensor value
	public static final String KEY_LIGHT = "Light";						// light sensor value	
	public static final String KEY_PITCH = "Pitch";						// orientation of the device
	public static final String KEY_ENABLED = "Enabled";					// 0/1 tracking toggled
	public static final String KEY_SCREEN_ON = "Screen";				// state of screen
	
	/**
	 * Keys describing notifications that were posted or removed.
	 */
	public static final String KEY_NOTIF_POSTED_PACKAGE = "Notif Posted";
	public static final String KEY_NOTIF_REMOVED = "Notif Removed";
	public static final String KEY_NOTIF_ID = "Notif ID";
	public static final String KEY_NOTIF_POSTED_CLEARABLE = "Notif Clearable";
}
