// Stands in for im.delight.android.audio.MusicManager, a library that no package registry serves.
// Written from this app's calls: getInstance and play(context, raw resource), on MediaPlayer.
package im.delight.android.audio;

import android.content.Context;
import android.media.MediaPlayer;

public class MusicManager {

	private static MusicManager mInstance;

	private MediaPlayer mPlayer;

	private MusicManager() { }

	public static synchronized MusicManager getInstance() {
		if (mInstance == null) {
			mInstance = new MusicManager();
		}
		return mInstance;
	}

	/** Plays the raw resource once, stopping whatever this manager played before. */
	public synchronized void play(Context context, int rawResId) {
		stop();
		final MediaPlayer player = MediaPlayer.create(context.getApplicationContext(), rawResId);
		if (player == null) {
			// the resource could not be prepared; sound is left out
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				synchronized (MusicManager.this) {
					if (mPlayer == mp) {
						mPlayer = null;
					}
				}
				mp.release();
			}
		});
		mPlayer = player;
		player.start();
	}

	private void stop() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

}
