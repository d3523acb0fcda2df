package org.talvitia.log2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UuidGen {
	private static final String PREF_PID = UuidGen.class.getName() + "_pid";

	/**
	 * @return this install's participant id: a random UUID made on the first call and kept in the
	 * default shared preferences
	 */
	public static synchronized String getPid(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pid = prefs.getString(PREF_PID, null);
		if(pid == null) {
			pid = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_PID, pid).commit();
		}
		return pid;
	}
}
