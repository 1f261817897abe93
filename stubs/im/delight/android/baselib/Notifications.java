// Stands in for im.delight.android.baselib.Notifications, a library that no package registry serves.
// Written from this app's calls: getInstance, show (returns the id) and cancel.
package im.delight.android.baselib;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class Notifications {

	private static final String CHANNEL_ID = "default";
	private static Notifications mInstance;

	private final Context mContext;
	private final NotificationManager mManager;
	private int mLastId;

	private Notifications(Context context) {
		mContext = context;
		mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	public static synchronized Notifications getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new Notifications(context.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * Posts a notification that opens the given activity when tapped.
	 *
	 * @return the notification's id (never 0)
	 */
	@SuppressWarnings("deprecation")
	public synchronized int show(Class<? extends Activity> activity, String title, String text, int iconResId) {
		final int id = ++mLastId;

		final Intent intent = new Intent(mContext, activity);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		final PendingIntent contentIntent = PendingIntent.getActivity(mContext, id, intent, flags);

		final Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			final CharSequence channelName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager());
			mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(mContext, CHANNEL_ID);
		}
		else {
			builder = new Notification.Builder(mContext);
		}
		builder.setSmallIcon(iconResId);
		builder.setContentTitle(title);
		builder.setContentText(text);
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);

		mManager.notify(id, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
		return id;
	}

	public void cancel(int id) {
		mManager.cancel(id);
	}

}
