/*
 * Wraps the app's default shared preferences with typed getters and setters for four keys: whether
 * the service should run, whether the notification icon is shown, the minimum shake threshold, and
 * whether the threshold adapts. Every instance reads the same default preference file of the given
 * context, so a value written through one instance is read by the others and reported to
 * registered change listeners.
 */
package org.talvitia.silencerbeta;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Organizes access to shared preferences.
 * 
 */
public class SilencerSettings
{
	private static final String TAG = "Settings";
	
	public static final String PREF_KEY_SHOW_NOTIFICATION_ICON = "show_notification_icon";
	public static final String PREF_KEY_SERVICE_RUNNING = "service_running";
	public static final String PREF_KEY_ACC_THRESH = "acc_thresh";
	public static final String PREF_KEY_ADAPT_ENABLED = "adapt_enabled";

	/**
	 * Returned as the minimum shake threshold when acc_thresh has never been written.
	 */
	private static final float DEFAULT_ACC_THRESH = 3.0f;
	
	private SharedPreferences prefs;
	
	// --------------------------------------------------------------------------------------------
	public SilencerSettings(Context context)
	{
		Log.v(TAG, "loading settings for Context " + context);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	// --------------------------------------------------------------------------------------------
	public SharedPreferences getSharedPreferences() {
		return prefs;
	}
	
	// --------------------------------------------------------------------------------------------
	public boolean isServiceRunning() {
		// Defaults to true: with nothing stored, the service counts as running.
		return prefs.getBoolean(PREF_KEY_SERVICE_RUNNING, true);
	}

	public void setServiceRunning(boolean serviceRunning)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_SERVICE_RUNNING, serviceRunning);
		// commit writes synchronously and notifies listeners registered on these preferences, such
		// as SilencerActivity.
		editor.commit();
	}
	
	// --------------------------------------------------------------------------------------------
	public float getAccThresh()
	{
		return prefs.getFloat(PREF_KEY_ACC_THRESH, DEFAULT_ACC_THRESH);
	}

	public void setAccThresh(float accThresh)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putFloat(PREF_KEY_ACC_THRESH, accThresh);
		editor.commit();
	}

	// --------------------------------------------------------------------------------------------
	public boolean isShowNotificationIcon()
	{
		// Defaults to false, so the icon stays hidden until the user turns it on.
		return prefs.getBoolean(PREF_KEY_SHOW_NOTIFICATION_ICON, false);
	}

	public void setShowNotificationIcon(boolean show)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_SHOW_NOTIFICATION_ICON, show);
		editor.commit();
	}
	
	public void setAdaptEnabled(boolean enabled) 
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_KEY_ADAPT_ENABLED, enabled);
		editor.commit();
	}
	
	public boolean isAdaptEnabled() {
		// Defaults to true, so calibration runs unless the user has turned adapting off.
		return prefs.getBoolean(PREF_KEY_ADAPT_ENABLED, true);
	}
}
