package com.mellevan.doppelkopf;

/**
 * Contains all global/static constants
 */
public class Constants {
	
	/**
	 * All keys that are used within the shared preferences
	 */
	public static class Preferences {
		
		public static final String USERNAME = "username";
		public static final String LANGUAGE = "language";
		public static final String HAS_COMPLETED_SETUP = "hasCompletedSetup";
		public static final String SOUND_ENABLED = "soundOnOff";
		public static final String GOOGLE_ANALYTICS = "googleAnalyticsEnabled";
		
	}
	
	/**
	 * Constant objects (e.g. tokens) that are required as part of third-party APIs
	 */
	public static class APIS {
		
		// Google Analytics object("UA-XXXXXXXXX-X"), associated with the developer/company
		public static final String GOOGLE_ANALYTICS_ID = "UA-XXXXXXXX-X";
		
	}
	
}
