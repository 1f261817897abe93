// Stands in for im.delight.android.audio.SoundManager, a library that no package registry serves.
// Written from this app's calls: new SoundManager(context, streams), start, load, play, cancel; on SoundPool.
package im.delight.android.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class SoundManager {

	private final Context mContext;
	private final int mMaxStreams;
	private final Map<Integer, Integer> mSoundIds = new HashMap<Integer, Integer>();
	private SoundPool mSoundPool;

	public SoundManager(Context context, int maxStreams) {
		mContext = context.getApplicationContext();
		mMaxStreams = maxStreams;
	}

	/** Opens the sound pool; sounds can be loaded and played from now on until cancel(). */
	@SuppressWarnings("deprecation")
	public synchronized void start() {
		if (mSoundPool != null) {
			return;
		}
		if (Build.VERSION.SDK_INT >= 21) {
			final AudioAttributes attributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_GAME)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			mSoundPool = new SoundPool.Builder().setMaxStreams(mMaxStreams).setAudioAttributes(attributes).build();
		}
		else {
			mSoundPool = new SoundPool(mMaxStreams, AudioManager.STREAM_MUSIC, 0);
		}
	}

	/** Loads a raw resource so that it can be played later. */
	public synchronized void load(int rawResId) {
		if (mSoundPool == null) {
			start();
		}
		if (!mSoundIds.containsKey(rawResId)) {
			mSoundIds.put(rawResId, mSoundPool.load(mContext, rawResId, 1));
		}
	}

	/**
	 * Plays a loaded raw resource; one that was not loaded (or not yet decoded) stays silent.
	 *
	 * @param volume between 0.0 and 1.0
	 * @param repetitions how often to repeat after the first play (-1 forever)
	 */
	public synchronized void play(int rawResId, float volume, int repetitions) {
		final Integer soundId = mSoundIds.get(rawResId);
		if (mSoundPool != null && soundId != null) {
			mSoundPool.play(soundId, volume, volume, 1, repetitions, 1f);
		}
	}

	/** Releases the sound pool and everything loaded into it. */
	public synchronized void cancel() {
		if (mSoundPool != null) {
			mSoundPool.release();
			mSoundPool = null;
		}
		mSoundIds.clear();
	}

}
