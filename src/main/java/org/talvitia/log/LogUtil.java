package org.talvitia.log;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.media.AudioManager;
import android.os.BatteryManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

	private static long startTimeMs = -1;

	/**
	 * The moment as English date and time text. It holds no comma, since a row's pairs are comma
	 * separated.
	 */
	public static String getTimeStringEn(long ms) {
		return new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
	}

	/**
	 * Seconds since the first call.
	 */
	public static synchronized long getUpTimeSec() {
		long now = System.currentTimeMillis();
		if (startTimeMs < 0) startTimeMs = now;
		return (now - startTimeMs) / 1000;
	}

	/**
	 * At most two decimals, with a '.' point: 1.256 gives "1.26".
	 */
	public static String format(double value) {
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
	}

	/**
	 * The value rounded to 1/factor: factor 1000.0 keeps three decimals.
	 */
	public static String format(double value, double factor) {
		return String.valueOf(Math.round(value * factor) / factor);
	}

	public static String format(Location location) {
		return location.getLongitude() + "/" + location.getLatitude();
	}

	/**
	 * True when the sticky battery status says USB or AC.
	 */
	public static boolean isPlugged(Context context) {
		int plugged = getBatteryStatus(context).getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		return plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC;
	}

	/**
	 * The battery level in percent.
	 */
	public static float getBatteryLevel(Context context) {
		return getBatteryLevel(getBatteryStatus(context));
	}

	public static float getBatteryLevel(Intent batteryStatus) {
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		return level * 100f / scale;
	}

	public static String getRingerModeString(Context context) {
		return getRingerModeString(((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode());
	}

	public static String getRingerModeString(int ringerMode) {
		switch (ringerMode) {
		case AudioManager.RINGER_MODE_NORMAL	: return "normal";
		case AudioManager.RINGER_MODE_VIBRATE	: return "vibrate";
		case AudioManager.RINGER_MODE_SILENT	: return "silent";
		default									: return "unknown";
		}
	}

	/**
	 * The sticky ACTION_BATTERY_CHANGED intent; registering no receiver only reads it.
	 */
	private static Intent getBatteryStatus(Context context) {
		return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
}
