/*
 * AsyncTask that waits in the background for a shared GameState to advance. It first waits until
 * all four players have announced reservations and publishes the state once, so the attached
 * PlayComputer redraws the stack. It then waits until the local player is active or the game ends,
 * pausing 2.5 s more when isStackComplete holds. The task registers with MyApp in onPreExecute and
 * unregisters on completion or cancel. setActivity lets it switch to another PlayComputer instance
 * or detach, and the UI callbacks skip their work while no activity is attached.
 */
package com.mellevan.doppelkopf;

import android.app.Activity;
import android.os.AsyncTask;

public class MultiplayerMoves extends AsyncTask<GameState, GameState, Void> {
	private MyApp mApp;
	private PlayComputer mActivity;
	private boolean mShowProgress;
	private int mLocalPlayerID;

	public MultiplayerMoves(final Activity activity, final boolean showProgress, final int localPlayerID) {
		this.mActivity = (PlayComputer) activity;
		this.mShowProgress = showProgress;
		this.mApp = (MyApp) activity.getApplication();
		this.mLocalPlayerID = localPlayerID;
	}

	/**
	 * Passing null detaches the task, so later progress and completion callbacks leave the UI
	 * alone.
	 */
	public void setActivity(final Activity activity) {
		this.mActivity = (PlayComputer) activity;

		if (this.mActivity == null) {
			onActivityDetached();
		}
		else {
			onActivityAttached();
		}
	}

	protected void onActivityAttached() {
		if ( (this.mActivity != null) && (this.mShowProgress) ) {
			if (getStatus() == Status.FINISHED) {
				this.mActivity.autoSetHandCardsActive();
			}
			else {
				this.mActivity.autoSetHandCardsActive();
			}
		}
	}

	protected void onActivityDetached() {
		if (this.mActivity != null) {
			this.mActivity.autoSetHandCardsActive();
		}
	}

	@Override
	protected void onPreExecute() {
		// Task registration in MyApp is done while holding the MyApp instance's lock.
		synchronized (this.mApp) {
			this.mApp.addTask(this.mActivity, this);
		}

		onActivityAttached();
	}

	@Override
	protected void onProgressUpdate(final GameState... state) {
		if (this.mActivity != null) {
			this.mActivity.refreshStapel(state[0].getStapel());
			this.mActivity.autoSetHandCardsActive();
		}
	}

	@Override
	protected Void doInBackground(final GameState... state) {
		// Polls every 500 ms and then every 800 ms; an interrupt ends the task early, returning
		// null without publishing.
		synchronized (state[0]) {
			// wait until all four players have announced their reservations
			while (
					state[0].hasAnnouncedReservation(0) == false ||
					state[0].hasAnnouncedReservation(1) == false ||
					state[0].hasAnnouncedReservation(2) == false ||
					state[0].hasAnnouncedReservation(3) == false
			) {
				try {
					Thread.sleep(500);
				}
				catch (final InterruptedException e) {
					return null;
				}
			}

			// Published once, after all reservations are in, so the activity redraws the stack on
			// the UI thread.
			publishProgress(state[0]);

			// wait until it is the local player's turn or the game has ended
			while (state[0].getActivePlayer() != this.mLocalPlayerID && !state[0].isEnd()) {
				try {
					Thread.sleep(800);
				}
				catch (final InterruptedException e) {
					return null;
				}
			}
		}

		// Delays onPostExecute by 2.5 s when isStackComplete holds; an interrupt during this pause
		// is ignored.
		if (state[0].isStackComplete() == true) {
			try {
				Thread.sleep(2500);
			}
			catch (final InterruptedException e) { }
		}

		return null;
	}

	@Override
	protected void onPostExecute(final Void data) {
		synchronized (this.mApp) {
			// Unregisters first, then calls onPostMove only if an activity is still attached.
			this.mApp.removeTask(this);
		}

		onActivityDetached();
		if (this.mActivity != null) {
			this.mActivity.onPostMove();
		}
	}

	@Override
	protected void onCancelled() {
		synchronized (this.mApp) {
			// A cancelled task only unregisters; onPostMove is not called.
			this.mApp.removeTask(this);
		}
	}
}
