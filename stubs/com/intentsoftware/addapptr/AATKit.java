// Stands in for the AddApptr ad SDK's AATKit, which no package registry serves.
// Ads are not rebuilt: placements get ids, and showing, reloading and pausing do nothing visible.
package com.intentsoftware.addapptr;

import android.app.Activity;
import android.app.Application;

public class AATKit {

	private static int mLastPlacementId;

	/** The second argument is the SDK's listener; this app passes null and nothing calls it here. */
	public static void init(Application application, Object delegate) { }

	/** Returns a new placement id (never 0). */
	public static synchronized int createPlacement(String name, PlacementSize size) {
		return ++mLastPlacementId;
	}

	/** No ad is ever loaded, so nothing is shown. */
	public static boolean showPlacement(int placementId) {
		return false;
	}

	public static void startPlacementAutoReload(int placementId) { }

	public static void stopPlacementAutoReload(int placementId) { }

	public static void onActivityResume(Activity activity) { }

	public static void onActivityPause(Activity activity) { }

}
