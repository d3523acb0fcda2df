package org.talvitia.silencerbeta;

/**
 * Names for logged values. SilencerService implements this interface so it can use the constants
 * unqualified.
 */
public interface SilencerKeys 
{
	// how many notifications are currently in the statusbar?
	public static final String PENDING_NOTIFICATION_COUNT = "Pending Notif Count";
	
	// properties of incoming or outgoing calls
	public static final String PC_IS_PHONE_CALL = "IsCall";					// is a phone call
	public static final String PC_IS_OUTGOING = "IsOutgoing";				// initiated
	public static final String PC_NUMBER = "PCNo";						// phone number of the call
	public static final String PC_TIME = "PCTime";					// timestamp of the call
	/**
	 * The three "after" values are durations in seconds measured from the start of the call.
	 */
	public static final String PC_SILENCED_AFTER_SEC = "PCSilenced";	// how many seconds until silenced
	public static final String PC_PICKED_UP_AFTER_SEC = "PCPicked";		// how many seconds until picked up
	public static final String PC_ENDED_AFTER_SEC = "PCEnded";			// how many seconds until the call ended
	/**
	 * Holds the calibrated threshold, which onCalibrated never lets fall below the minimum stored
	 * under the next key.
	 */
	public static final String PC_ACTUAL_ACC_THRESH = "PCAccThresh";		// calibrated/minimum threshold for the shake
	public static final String PC_MIN_ACC_THRESH = "PCMinAccThresh";// minimum threshold for the shake
	public static final String PC_MAX_ACC = "PCMaxAcc";				// maximum acceleration during calibration
	public static final String PC_START_LOCATION = "PCSLoc";				// location at the start of the call
	public static final String PC_END_LOCATION = "PCELoc";				// location at the end of the call
	
	// state of ringer and battery
	public static final String RINGER = "Ringer";
	public static final String BATTERY = "Battery";
	public static final String CHARGE = "Charge";
	
	// values of proximity, light and pitch/ orientation
	public static final String PROXIMITY = "Proximity";				// proximity sensor value
	public static final String LIGHT = "Light";						// light sensor value	
	public static final String PITCH = "Pitch";						// orientation of the device
	public static final String ENABLED = "Enabled";					// 0/1 tracking toggled
	public static final String SCREEN = "Screen";				// state of screen
	
	/**
	 * Keys describing notifications that were posted or removed.
	 */
	public static final String NOTIFICATION_POSTED = "Notif Posted";
	public static final String NOTIFICATION_REMOVED = "Notif Removed";
	public static final String NOTIFICATION_ID = "Notif ID";
	public static final String NOTIFICATION_CLEARABLE = "Notif Clearable";
}
