// Stands in for im.delight.apprater.AppRater, a library that no package registry serves.
// Written from this app's calls: new AppRater(context, package), setPhrases, setPreferenceKeys, show.
package im.delight.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class AppRater {

	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final long DAYS_UNTIL_PROMPT = 3;
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

	private final Context mContext;
	private final String mPackageName;
	private int mTitle, mMessage, mRateNow, mRemindLater, mNoThanks;
	private String mPrefsName = "apprater";
	private String mDontShowAgainKey = "dontshowagain";
	private String mLaunchCountKey = "launch_count";
	private String mFirstLaunchKey = "date_firstlaunch";

	/**
	 * @param context the activity that shows the dialog
	 * @param packageName the package whose store page "rate now" opens
	 */
	public AppRater(Context context, String packageName) {
		mContext = context;
		mPackageName = packageName;
	}

	/** String resource ids for the dialog's title, message and its three buttons. */
	public void setPhrases(int title, int message, int rateNow, int remindLater, int noThanks) {
		mTitle = title;
		mMessage = message;
		mRateNow = rateNow;
		mRemindLater = remindLater;
		mNoThanks = noThanks;
	}

	/** Name of the preferences file and the keys of the counters kept in it. */
	public void setPreferenceKeys(String prefsName, String dontShowAgainKey, String launchCountKey, String firstLaunchKey) {
		mPrefsName = prefsName;
		mDontShowAgainKey = dontShowAgainKey;
		mLaunchCountKey = launchCountKey;
		mFirstLaunchKey = firstLaunchKey;
	}

	/**
	 * Counts this launch and, after enough launches and days since the first one, shows the dialog.
	 *
	 * @return the dialog shown, or null if none was shown
	 */
	public AlertDialog show() {
		final SharedPreferences prefs = mContext.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
		if (prefs.getBoolean(mDontShowAgainKey, false)) {
			return null;
		}

		final int launchCount = prefs.getInt(mLaunchCountKey, 0) + 1;
		final long now = System.currentTimeMillis();
		long firstLaunch = prefs.getLong(mFirstLaunchKey, 0);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(mLaunchCountKey, launchCount);
		if (firstLaunch == 0) {
			firstLaunch = now;
			editor.putLong(mFirstLaunchKey, firstLaunch);
		}
		editor.apply();

		if (launchCount < LAUNCHES_UNTIL_PROMPT || now - firstLaunch < DAYS_UNTIL_PROMPT * MILLIS_PER_DAY) {
			return null;
		}
		if (mContext instanceof Activity && ((Activity) mContext).isFinishing()) {
			return null;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mTitle);
		builder.setMessage(mMessage);
		builder.setPositiveButton(mRateNow, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// rated (or at least sent to the store): do not ask again
				prefs.edit().putBoolean(mDontShowAgainKey, true).apply();
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPackageName));
				if (!(mContext instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				try {
					mContext.startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					// no store app on this device
				}
				dialog.dismiss();
			}
		});
		builder.setNeutralButton(mRemindLater, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(mNoThanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.edit().putBoolean(mDontShowAgainKey, true).apply();
				dialog.dismiss();
			}
		});
		return builder.show();
	}

}
