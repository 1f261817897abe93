/*
 * Shows the highscore list. onCreate fills the adapter's list in one of two ways: from the saved
 * instance state, or by starting a WorkerThread that calls MyApp.getHighscores off the UI thread
 * and posts the result back. mWorkerThread is non-null while a load is pending, and
 * onSaveInstanceState then stores null so that the next onCreate loads again. If there are no
 * scores, the activity returns to MainActivity with a message and finishes. onDestroy only clears
 * the worker's flag, so results that arrive later are dropped.
 */
package com.mellevan.doppelkopf;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Highscores extends ListActivity {
	private MyApp mApp;

	private LayoutInflater mInflater;
	/**
	 * Backing list of mAdapter, changed only on the UI thread.
	 */
	private ArrayList<Highscore> mHighscores;

	private HighscoreAdapter mAdapter;

	/**
	 * Set by the WorkerThread constructor and cleared once results are delivered; non-null means a
	 * load is pending.
	 */
	private WorkerThread mWorkerThread;

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// If null is stored here (no list, or a load still running), onCreate finds no restored
		// list and loads again.
		if (this.mHighscores == null || this.mWorkerThread != null) {
			outState.putParcelableArrayList("highscores", null);
		}
		else {
			outState.putParcelableArrayList("highscores", this.mHighscores);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.highscores);
		this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Created once and never replaced, because the adapter keeps this reference; later fills
		// clear and refill it instead.
		this.mHighscores = new ArrayList<Highscore>();
		this.mAdapter = new HighscoreAdapter(this, R.layout.highscores_row, this.mHighscores);
		setListAdapter(this.mAdapter);

		getListView().setClickable(false);
		getListView().setLongClickable(false);

		this.mApp = (MyApp) getApplication();

		if (savedInstanceState == null) {
			new WorkerThread().start();
		}
		else {
			final ArrayList<Highscore> restoredList = savedInstanceState.getParcelableArrayList("highscores");

			if (restoredList != null) {
				this.mHighscores.clear();

				for (final Highscore score : restoredList) {
					this.mHighscores.add(score);
				}

				this.mAdapter.notifyDataSetChanged();
			}
			else {
				new WorkerThread().start();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// WorkerThread overrides interrupt to clear its flag only, so getHighscores keeps running
		// but its results are ignored.
		if (this.mWorkerThread != null) {
			this.mWorkerThread.interrupt();
		}
	}

	private class HighscoreAdapter extends ArrayAdapter<Highscore> {

		public HighscoreAdapter(final Context context, final int textViewResourceId, final List<Highscore> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;

			final Highscore o = getItem(position);

			ViewHolder holder;

			// A fresh row looks up its TextViews once and keeps them in a ViewHolder tag; recycled
			// rows reuse that holder.
			if (v == null) {
				v = Highscores.this.mInflater.inflate(R.layout.highscores_row, null);

				holder = new ViewHolder();
				holder.rank = (TextView) v.findViewById(R.id.rank);
				holder.points = (TextView) v.findViewById(R.id.points);
				holder.players = (TextView) v.findViewById(R.id.players);
				holder.time = (TextView) v.findViewById(R.id.time);
				v.setTag(holder);
			}
			else {
				holder = (ViewHolder) v.getTag();
			}

			if (o != null) {
				if (holder.rank != null) {
					// Rank 3 becomes "3.".
					holder.rank.setText(String.valueOf(o.getRank()) + ".");
				}

				if (holder.players != null) {
					// The bold name is followed by the game's date, formatted in the default
					// locale from the millisecond time.
					holder.players.setText(Html.fromHtml("<b>" + o.getName() + "</b> (" + DateFormat.getDateInstance().format(new Date(o.getGameTime())) + ")"));
				}

				if (holder.time != null) {
					// German singular and plural: 12 points in 3 rounds gives "12 Punkte in 3
					// Spielen", while 1 point in 1 round gives "1 Punkt in 1 Spiel".
					holder.time.setText(String.valueOf(o.getTotalPoints()) + " " + ((o.getTotalPoints() == 1) ? "Punkt" : "Punkte") + " in " + String.valueOf(o.getRoundsPlayed()) + " " + ((o.getRoundsPlayed() == 1) ? "Spiel" : "Spiel" + "en"));
				}

				if (holder.points != null) {
					// One decimal in the default locale, e.g. 2.0f gives "2.0" or "2,0".
					holder.points.setText(String.format("%.1f", o.getAveragePointsPerRound()));
				}
			}

			return v;
		}
	}

	public class ViewHolder {
		public TextView rank, players, time, points;
	}

	private class WorkerThread extends Thread {
		/**
		 * Written by interrupt from onDestroy and read in the runnables posted to the UI thread,
		 * so every access happens on the UI thread.
		 */
		private boolean mRunning;

		// only flags the thread so that its results are no longer delivered to the list
		@Override
		public void interrupt() {
			this.mRunning = false;
		}

		public WorkerThread() {
			this.mRunning = true;
			// Registers itself before start is called, so onSaveInstanceState already treats the
			// load as pending.
			mWorkerThread = this;
		}

		@Override
		public void run() {
			// Runs on the worker thread, keeping the fetch off the UI thread.
			final ArrayList<Highscore> resultList = mApp.getHighscores();
			final int nScores = resultList.size();

			if (nScores > 0) {
				Highscores.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The list is filled and notified on the UI thread, and only if the
						// activity has not been destroyed in the meantime.
						if (mRunning) {
							Highscores.this.mHighscores.clear();

							for (Highscore score : resultList) {
								Highscores.this.mHighscores.add(score);
							}

							mAdapter.notifyDataSetChanged();
							// Only here is the pending load marked as done.
							mWorkerThread = null;
						}
					}
				});
			}
			else {
				Highscores.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mRunning) {
							// MainActivity.processIntentExtras shows the "message" extra as a
							// toast.
							final Intent noHighscores = new Intent(Highscores.this, MainActivity.class);
							noHighscores.putExtra("message", getString(R.string.no_highscores));
							startActivity(noHighscores);
							finish();
						}
					}
				});
			}
		}
	}
}
