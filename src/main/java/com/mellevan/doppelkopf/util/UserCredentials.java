/*
 * Holds the online account ID and password kept in the default shared preferences. The first time
 * either value is missing, random UUIDs are generated and stored for both.
 */
package com.mellevan.doppelkopf.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

public final class UserCredentials {
	public static final String PREFERENCE_ID = "online_user_id";
	public static final String PREFERENCE_PASSWORD = "online_user_password";
	private final String mID;
	private final String mPassword;
	private final SharedPreferences mPrefs;
	
	public UserCredentials(final Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		String id = mPrefs.getString(UserCredentials.PREFERENCE_ID, "");
		String password = mPrefs.getString(UserCredentials.PREFERENCE_PASSWORD, "");
		
		// An empty value under either key replaces both, so the ID and the password are always
		// created as a pair.
		if (id.equals("") || password.equals("")) {
			final String[] newData = this.reset();
			
			id = newData[0];
			password = newData[1];
		}
		
		mID = id;
		mPassword = password;
	}
	
	public String getID() {
		return mID;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public String[] reset() {
		final SharedPreferences.Editor editor = mPrefs.edit();
		
		final String newID = UUID.randomUUID().toString();
		final String newPassword = UUID.randomUUID().toString();
		
		editor.putString(UserCredentials.PREFERENCE_ID, newID);
		editor.putString(UserCredentials.PREFERENCE_PASSWORD, newPassword);
		
		// commit writes synchronously; if it fails, the method returns two nulls, which then
		// become this instance's fields. New values reach only the caller, because the fields are
		// set once in the constructor.
		return editor.commit() ? new String[] {newID, newPassword} : new String[2];
	}
}
