package org.talvitia.log2;

import android.content.Context;
import android.util.Log;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Log2Util {
	private static final String TAG = Log2Util.class.getSimpleName();

	/**
	 * @return the app's versionCode, or 0 when it can't be read
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch(Exception e) {
			Log.e(TAG, "Cannot read the version code", e);
			return 0;
		}
	}

	/**
	 * @return the number with at most two decimals and a '.' point
	 */
	public static String format(double value) {
		return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(value);
	}

	/**
	 * @return the moment as "yyyy-MM-dd HH:mm:ss"
	 */
	public static String getTimeStringMySql(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(ms));
	}

	/**
	 * @return the lowercase hex MD5 of data + salt
	 */
	public static String getHashSum(String data, String salt) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((data + salt).getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for(byte b : digest) hex.append(String.format("%02x", b));
			return hex.toString();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
}
