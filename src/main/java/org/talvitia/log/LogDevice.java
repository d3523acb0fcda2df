package org.talvitia.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class LogDevice implements LogKeys {

	private static final String TAG = LogDevice.class.getSimpleName();

	/**
	 * Shared empty map, only ever read through isEmpty.
	 */
	private static final Map<String, String> NO_EXTRAS = new LinkedHashMap<String, String>();
	
	/**
	 * Logs device details using the specified LogTransmitter, provided the app is being started for the first time.
	 * 
	 * This method should be called only once after first installation, to analyze those events that are only
	 * possible at first installation time. Note that any real device change (e.g. an OS update) will not trigger 
	 * this call.
	 * 
	 * @param context the context
	 * @param logger the log transmitter
	 * @param fileName the file name (e.g. UID) used for logging
	 */
	public static void logDeviceDetailsIfFirstStart (Context context, LogTransmitter logger, String fileName) {
		logDeviceDetailsIfFirstStart(context, logger, fileName, NO_EXTRAS);
	}

	/**
	 * Logs device details using the specified LogTransmitter, provided the app is being started for the first time.
	 * 
	 * This method should be called only once after first installation, to analyze those events that are only
	 * possible at first installation time. Note that any real device change (e.g. an OS update) will not trigger 
	 * this call. An "extras" map can be used to log any additional information (e.g. device IMEI).
	 * 
	 * @param context the context
	 * @param logger the log transmitter
	 * @param fileName the file name (e.g. log recipient ID) used for logging
	 * @param extras additional key/value pairs added to the device details
	 */
	public static void logDeviceDetailsIfFirstStart (Context context, LogTransmitter logger, String fileName, Map<String,String> extras) {

		boolean firstRun = isFirstRun(context);
		Log.i(TAG, "First run == " + firstRun);
		// The flag is cleared only after logging and starting the upload. With a null logger
		// nothing is remembered, so the next start counts as a first run again. The upload is not
		// awaited: the flag is set even if it later fails, and the record stays in its file for
		// later uploads.
		if (firstRun && logger != null) {
			
			logger.log(fileName, obtainDeviceDetails(context, extras));
			
			// Make sure that the log is sent away.
			logger.startUploadFiles(true);
			
			// Remember the first run.
			rememberFirstRun(context);
		}
	}

	/**
	 * Indicates whether this app has been started for the first time.
	 * 
	 * @param context the context
	 * @return true, if the first run has not been remembered yet; false otherwise
	 */
	public static boolean isFirstRun(Context context) {
		// An absent "first_run_1" key reads as true. This key must match the one written in
		// rememberFirstRun.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("first_run_1", true);		
	}
	
	private static void rememberFirstRun(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("first_run_1", false);
		// commit writes synchronously before returning.
		edit.commit();
	}
	
	/**
	 * Logs device details using the specified LogTransmitter.
	 * 
	 * @param context the context
	 * @param logger the log transmitter
	 * @param fileName the file ID (e.g. UID) used for logging
	 */
	@Deprecated
	public static void logDeviceDetails (Context context, LogTransmitter logger, String fileName) {
		
		// Has no first-run check, so it logs on every call; logger must be non-null.
		logger.log(fileName, obtainDeviceDetails(context, NO_EXTRAS));
	}
	
	/**
	 * LinkedHashMap fixes the column order. Extras are added last and overwrite same-named keys.
	 * logger.log later sets uid, t, up, vc and date again on this map.
	 */
	public static Map<String,String> obtainDeviceDetails (Context context, Map<String,String> extras) {
		Log.i(TAG, "obtainDeviceDetails(..)");
		
		long now = System.currentTimeMillis(); 
		
		Map<String,String> log = new LinkedHashMap<String,String>();
		
		log.put  ("uid", UuidGen.getUniqueId(context));
		log.put  ("install_time_en", LogUtil.getTimeStringEn(now));
		log.put  ("install_time_ms", String.valueOf(now));
		log.put  ("log_version", Const.LOG_VERSION);
		log.put  ("log_release_date", Const.LOG_RELEASE_DATE);
		log.put  ("app_version", String.valueOf(getAppVersion(context)));
		
		log.put  ("timezone", getTimezone());
		log.put  ("locale", getLocale());
		log.put  ("model", android.os.Build.MODEL);
		// The leading apostrophe is part of the stored value. Spreadsheet programs read it as a
		// text marker, so "4.1" isn't turned into a number.
		log.put  ("release", "'" + android.os.Build.VERSION.RELEASE);
		
		// extras must be non-null; pass NO_EXTRAS when there are none.
		if (!extras.isEmpty()) {
			log.putAll(extras);
		}
		
		return log;
	}

	private static int getAppVersion(Context context) {
		int versionId = 0;
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// Stays 0 in the log if the package lookup throws.
			versionId = pInfo.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionId;
	}
	
	private static String getTimezone() {
		// ZONE_OFFSET is in ms and excludes daylight saving. Integer division keeps whole hours:
		// 19800000 ms (+5:30) gives "5", and -16200000 ms gives "-4".
		return "" + (Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 1000 / 60 / 60);
	}
	
	private static String getLocale() {
		return Locale.getDefault().toString();
	}
}
