/*
 * Gives each install a random id, kept in the app's private preferences, and renders it with the
 * device model and Android release as the device pairs of a hit.
 */
package com.at;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.net.URLEncoder;
import java.util.UUID;

/**
 * The device pairs that every hit carries.
 */
public class ATPhoneInformation {

	private final static String PREFERENCES = "ATTag";
	private String uniqueId;

	public ATPhoneInformation(Context context) {
		// Made once for the install and kept in the app's preferences.
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		uniqueId = prefs.getString(ATParams.KEY.UNIQUE_ID, null);
		if (uniqueId == null) {
			uniqueId = UUID.randomUUID().toString();
			// commit writes before returning, so an instance built right after this one reads the
			// same id instead of making a new one.
			prefs.edit().putString(ATParams.KEY.UNIQUE_ID, uniqueId).commit();
		}
	}

	public String getUniqueId() {
		return uniqueId;
	}

	@Override
	public String toString() {
		return "&" + ATParams.KEY.UNIQUE_ID + "=" + uniqueId + "&" + ATParams.KEY.MODEL + "="
				+ URLEncoder.encode(Build.MODEL) + "&" + ATParams.KEY.OS + "="
				+ URLEncoder.encode("Android " + Build.VERSION.RELEASE);
	}
}
