package org.talvitia.log;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public class UuidGen {

	/**
	 * Returns this device's id: a random UUID made on the first call and kept in the default shared
	 * preferences, so every later call and start returns the same one.
	 */
	public static synchronized String getUniqueId(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String uid = prefs.getString(Const.PREF_UID, null);
		if (uid == null) {
			uid = UUID.randomUUID().toString();
			prefs.edit().putString(Const.PREF_UID, uid).commit();
		}
		return uid;
	}
}
