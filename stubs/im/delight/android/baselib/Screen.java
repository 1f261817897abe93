// Stands in for im.delight.android.baselib.Screen, a library that no package registry serves.
// Written from this app's calls: only lockOrientation is used.
package im.delight.android.baselib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Surface;

public class Screen {

	/** Keeps the activity in the orientation it has now. */
	@SuppressWarnings("deprecation")
	public static void lockOrientation(Activity activity) {
		final int orientation = activity.getResources().getConfiguration().orientation;
		final int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		final boolean turned = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;
		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(turned ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			final boolean upsideDown = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180;
			activity.setRequestedOrientation(upsideDown ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else {
			activity.setRequestedOrientation(Build.VERSION.SDK_INT >= 18 ? ActivityInfo.SCREEN_ORIENTATION_LOCKED : ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
		}
	}

}
