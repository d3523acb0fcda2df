package org.talvitia.silencerbeta;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.talvitia.log.LogUtil;

/**
 * While a call rings, watches acceleration and silences the ringer when a shake exceeds a
 * threshold calibrated during the first seconds of the call.
 */
public class SilencerService extends Service implements ShakeDetectorListener, SilencerKeys
{
	private static final String TAG = "SilencerService";
	
	// calibration
	private static final int CALIBRATION_TIME_MS = 2400;			// time we take for calibration of acceleration threshold
	/**
	 * Threshold = maximum calibration acceleration × 1.5, floored at the settings minimum.
	 * Example: a 2.4 maximum gives 3.6; a 1.0 maximum gives 1.5, raised to the default minimum of
	 * 3.0.
	 */
	private static final float THRESH_FACTOR = 1.5f;				// times the max acceleration ~ adapted threshold
	
	protected static final boolean debug = false;
	
	private TelephonyManager telephonyManager;
	private ShakeDetector shakeDetector;
	private SemanticLocation semanticLocation;
	protected SilencerSettings settings;

	private boolean calibrated;						// is the threshold already set?
	private float threshold;						// acceleration threshold for silencing the phone
	private float minThresh;						// minimum threshold according to the settings
	private float maxAcceleration;						// maximum acceleration reached during calibration, basis of the threshold
	private long calibrationStartTime;		// time at which active calibration started
	
	private boolean hasOutgoingCall;

	/**
	 * -1 means nothing is stored. It is stored only when -1, so a second ring cannot overwrite the
	 * original mode with a silenced one.
	 */
	private int defaultRingerMode = -1;				// store ringer mode before silencing and only put it back to that state
	private AudioManager audioManager;
	
	private List<PhoneCall> calls = new ArrayList<PhoneCall>();

	
	/* Logging */
	public static Logger logger;
	
	// --------------------------------------------------------------------------------------------
	private PhoneStateListener phoneStateListener;

	private boolean phoneSilenced;
	
	
	/**
	 * Matches by number, or returns the first phone-call record whenever isCall is true. Returns
	 * null if nothing matches.
	 */
	PhoneCall getCall(String phoneNumber, boolean isCall)
	{
		for (PhoneCall call : calls)
		{
			if (call.phoneNumber.equals(phoneNumber) || (call.phoneCall && isCall))
			{
				return call;
			}
		}
		return null;	
	}
	
	
	// --------------------------------------------------------------------------------------------
	//  Service Lifecycle methods
	// --------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate()");
		
		// The static handler reference is set only on API level 18 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			SilencerNotificationHandler.silencer = this;

		// make sure we can log events to the database
        Logger.ensureInit(this);	
     		
		settings = new SilencerSettings(this);
		
		// get access to these services
		audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
		
		// listen to shakes and telephone communication states
		shakeDetector = new ShakeDetector(this, this);
		phoneStateListener = new SilencerPhoneStateListener(this);
		telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Undone in onDestroy with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// START_STICKY asks the system to recreate the service after it is killed. The intent is
		// not read, so a null intent is harmless.
		return START_STICKY;
	}
	
	
	@Override
	public void onDestroy()
	{
		Log.i(TAG, "onDestroy()");
		
		// no more phone state changes
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// a ringing call's shake detection and location updates end, and the ringer mode is restored
		stopShakeDetector();

		Logger.onDestroy(this);
	}
	
	
	// --------------------------------------------------------------------------------------------
	//	Call start, pickup and end
	// --------------------------------------------------------------------------------------------
	void onCallStarted(String phoneNumber, boolean phoneCall)
	{
		try
		{
			Log.i(TAG, "onCallStarted( " + phoneNumber + ", call == " + phoneCall + " )");

			// Reread on every ring, so a changed setting applies from the next call on.
			minThresh = settings.getAccThresh();
			
			Log.i(TAG, "minimum thresh according to settings is " + minThresh);
			
			if (phoneCall) {
				PhoneCall call = new PhoneCall(phoneNumber, phoneCall, minThresh);
				call.battery = "" + LogUtil.getBatteryLevel(this);
				call.charging = LogUtil.isPlugged(this);
				call.ringerMode = LogUtil.getRingerModeString(this);
				calls.add(call);
			}
			
			// Store default settings and reset them later
	    	storeDefaultRingerMode();
	    	
	    	semanticLocation = new SemanticLocation(this);
	    	semanticLocation.onStart();
	    	
	    	calibrationStartTime = System.currentTimeMillis();
	    	calibrated = false;
	    	maxAcceleration = 0;
			
	    	double secSinceLastScreenChange = Logger.secSinceLastScreenChange();
			
			Log.i(TAG, LogUtil.format(secSinceLastScreenChange) + " seconds since last screen change");

			// skip calibration if adapting is disabled or the screen has been on for more than 2 seconds
			boolean adaptSensitivity = settings.isAdaptEnabled();
			
			// Non-phone calls neither skip calibration nor show the toast; they calibrate only
			// from shake readings.
			if (phoneCall && ( !adaptSensitivity || (Logger.screenOn && secSinceLastScreenChange > 2.0) ))
			{
				Log.i(TAG, "skipping calibration, adapt enabled == " + adaptSensitivity);
				onCalibrated();
			}
			else if (phoneCall) {
				// otherwise inform the user to pause a bit before putting the phone away
				toast(R.string.service_wait2sec);
			}
			
			// Reset per call so a new call can be silenced again.
			phoneSilenced = false;
			
			// The detector threshold is zeroed even after an immediate onCalibrated above;
			// silencing still compares against the threshold field.
			shakeDetector.setAccelerationThreshold(0);
	    	shakeDetector.start();

		} catch (Exception e) {
			Log.e(TAG, e + " in onCallStarted()", e);
		}
	}
	

	void onCallPickedUp(String phoneNumber, boolean phoneCall)
	{
		try
		{
			// phone call is picked up / dialing, stop shake detector
			Log.i(TAG, "onCallPickedUp( " + phoneNumber + ", call == " + phoneCall + " )");
			PhoneCall call = getCall(phoneNumber, phoneCall);
			
			if (call != null)
			{	// update call
				call.onCallPickedUp();
				stopShakeDetector();
			}
			else
			{	// create outgoing call
				PhoneCall outgoingCall = new PhoneCall();
				outgoingCall.battery = "" + LogUtil.getBatteryLevel(this);
				outgoingCall.charging = LogUtil.isPlugged(this);
				outgoingCall.ringerMode = LogUtil.getRingerModeString(this);
				calls.add(outgoingCall);
				hasOutgoingCall = true;
				
				shakeDetector.setAccelerationThreshold(1000);
				shakeDetector.start();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e + " in onCallPickedUp()", e);
		}
	}
	
	
	void onCallEnded(String phoneNumber, boolean phoneCall)
	{
		try
		{
			Log.i(TAG, "onCallEnded( " + phoneNumber + ", call == " + phoneCall + " )");
			
			PhoneCall call = getCall(phoneNumber, phoneCall);
			
			if (call != null)
			{
				hasOutgoingCall = false;
				
				stopShakeDetector();
				
				call.onCallEnded();
				
				Logger.log(call);
				
				// Removed after logging, so later end events for it take the ignored branch.
				calls.remove(call);
				
				Log.i(TAG, calls.size() + " calls remaining in array list");
			}
			else
			{
				Log.d(TAG, "'call ended' ignored for " + phoneNumber);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e + " in onCallEnded()", e);
		}
	}
	
	
	/**
	 * Also restores the ringer mode. Exceptions are only logged, so the caller's call bookkeeping
	 * still runs.
	 */
	private void stopShakeDetector() {
		try {
			// we got off the hook, we can stop detecting shakes and reset our ringer mode
			shakeDetector.stop();
			restoreDefaultRingerMode();
			
			if (semanticLocation != null) {
				semanticLocation.onStop();
			}
			
		}
		catch (Exception e) {
			Log.w(TAG, e + " while stopping shake detector");
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	//	Silencing the phone
	// --------------------------------------------------------------------------------------------
	private void silencePhone()
	{
		// ensure that we do not log this change
		Logger.ignoreNextRingerModeChange = true;
		
		try
		{
			// Guard so the ringer mode changes at most once per call; the flag is cleared in
			// onCallStarted.
			if (!phoneSilenced) {
				int sdkInt = Build.VERSION.SDK_INT;

				// below Lollipop set the phone to silent, otherwise to vibrate
				if (sdkInt < Build.VERSION_CODES.LOLLIPOP)
				{	
					Log.i(TAG, "silencePhone() - sdk int: " + sdkInt + ", setting phone to silent");
					audioManager.setRingerMode( AudioManager.RINGER_MODE_SILENT );
					toast(R.string.silenced_phone);
				}
				else {
					Log.i(TAG, "silencePhone() - sdk int: " + sdkInt + ", setting phone to vibrate");
					audioManager.setRingerMode( AudioManager.RINGER_MODE_VIBRATE );
					toast(R.string.silenced_phone_5);
				}
				
				phoneSilenced = true;
				
				for (PhoneCall call : calls) {
					call.phoneSilenced();
				}

			}
		
		} catch (Exception e) {
			Log.e(TAG, e + " in silencePhone()", e);
		}
	}
	
	
	private void onCalibrated()
	{
		calibrated = true;
		// Example: with maxAcceleration 2.0, threshold = 3.0; if minThresh were 3.5, the threshold
		// would become 3.5.
		threshold = maxAcceleration * THRESH_FACTOR;
		
		if (threshold < minThresh)
			threshold = minThresh;
		
		Log.i(TAG, "Calibrated to " + threshold);
		shakeDetector.setAccelerationThreshold(threshold);

		for (PhoneCall call : calls) {
			call.accThresh = threshold;
		}
	}
	
	
	// --------------------------------------------------------------------------------------------
	//	Listeners
	// --------------------------------------------------------------------------------------------

	public void onLocationUpdate(Location location, boolean firstLocation)
	{
		// the first location is the start location, the latest one the end location
		for (PhoneCall call : calls) {
			// Only the first update sets the start location. The end location is overwritten on
			// each update, so it holds the latest one.
			if (firstLocation) {
				call.startLocation = format(location);			
			}
			call.endLocation = format(location);
		}
	}
	
	
	/**
	 * Formats as longitude/latitude; returns "" if formatting throws, for example on a null
	 * location.
	 */
	private static String format(Location l)
	{
		String s = "";	
		try {
			s = LogUtil.format(l.getLongitude(), 1000.0) + "/" + LogUtil.format(l.getLatitude(), 1000.0);
		} catch (Exception e) {}
		
		return s;
	}
	
	
	private void storeDefaultRingerMode() {
		
		if (defaultRingerMode < 0) {
			defaultRingerMode = audioManager.getRingerMode();
		}
	}
	
	
	private void restoreDefaultRingerMode() {
		
		if (defaultRingerMode >= 0) {
			audioManager.setRingerMode( defaultRingerMode );
			Log.i(TAG, "ringer mode restored to " + defaultRingerMode);
			defaultRingerMode = -1;
		}
	}

	// --------------------------------------------------------------------------------------------
	//	Listener methods
	// --------------------------------------------------------------------------------------------
	@Override
	public void onAccelerationThresholdExceeded(float magnitude)
	{
		// Before calibration every reading feeds calibrate; afterwards only a reading above the
		// threshold silences, and only once.
		if (!calibrated)
		{
			calibrate(magnitude);
		}
		else if (!phoneSilenced && magnitude > threshold)
		{
			Log.i(TAG, "Magnitude " + magnitude + " exceeds threshold -> silencing phone");
			silencePhone();
		}
	}
	
	
	@Override
	public void onProximityDetermined(int proximity) {
		for (PhoneCall call : calls) {
			// Only the first value per call is kept; later readings are ignored.
			if (call.proximity.length() == 0) {
				call.proximity = String.valueOf(proximity);
			}
		}
	}

	
	@Override
	public void onLightUpdated(double light) {
		for (PhoneCall call : calls) {
			if (call.light.length() == 0) {
				call.light = String.valueOf(light);
			}
		}
	}
	
	
	@Override
	public void onPitchDetermined(int pitch) {
		for (PhoneCall call : calls) {
			if (call.pitch.length() == 0) {
				call.pitch = String.valueOf(pitch);
			}
		}
	}

	
	private void calibrate(float magnitude)
	{	// during the calibration time after the call started, the maximum
		// acceleration defines the threshold for silencing the phone
		if (magnitude > maxAcceleration)
		{
			Log.d(TAG, "Calibrating with " + magnitude);
			maxAcceleration = magnitude;
			
			for (PhoneCall call : calls) {
				call.maxAcc = magnitude;
			}
		}

		// Calibration ends only when a reading arrives 2400 ms or more after the start; with no
		// readings it stays uncalibrated.
		if (System.currentTimeMillis() - calibrationStartTime >= CALIBRATION_TIME_MS)
		{
			onCalibrated();
		}
	}

	
	// --------------------------------------------------------------------------------------------
	//	Helper
	// --------------------------------------------------------------------------------------------
	private void toast(int toastText)
	{
		try
		{
			Context context = getApplicationContext();
			int duration = Toast.LENGTH_LONG;
	
			Toast toast = Toast.makeText(context, toastText, duration);
			toast.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, e + " in toast(int)", e);
		}
	}

	
	private void toast(String toastText)
	{
		try
		{
			Context context = getApplicationContext();
			int duration = Toast.LENGTH_LONG;
	
			Toast toast = Toast.makeText(context, toastText, duration);
			toast.show();
		}
		catch (Exception e)
		{
			Log.e(TAG, e + " in toast(String)", e);
		}
	}
}
