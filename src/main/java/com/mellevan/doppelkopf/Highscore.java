/*
 * Immutable record of one highscore entry: rank, player name, rounds played, game time, total
 * points and average points per round. It implements Parcelable so that Highscores can keep a
 * whole list in its saved instance state. writeToParcel and the private Parcel constructor must
 * handle the fields in the same order. If the parcel is null or reading it throws, CREATOR returns
 * null rather than a record.
 */
package com.mellevan.doppelkopf;

import android.os.Parcel;
import android.os.Parcelable;

public final class Highscore implements Parcelable {
	private final int mRank;
	private final int mTotalPoints;
	/**
	 * Highscores passes this to new Date, so it must stay in milliseconds.
	 */
	private final long mGameTime;
	private final int mRoundsPlayed;
	private final String mSelfName;
	private final float mAveragePoints;

	public Highscore(final int rank, final String selfName, final int roundsPlayed, final long gameTime, final int totalPoints, final float averagePoints) {
		this.mRank = rank;
		this.mSelfName = selfName;
		this.mRoundsPlayed = roundsPlayed;
		// game time is given in seconds and stored in milliseconds
		this.mGameTime = gameTime * 1000;
		this.mTotalPoints = totalPoints;
		this.mAveragePoints = averagePoints;
	}

	public float getAveragePointsPerRound() {
		return mAveragePoints;
	}

	public int getTotalPoints() {
		return this.mTotalPoints;
	}

	public int getRank() {
		return this.mRank;
	}

	public int getRoundsPlayed() {
		return this.mRoundsPlayed;
	}

	public String getName() {
		return this.mSelfName;
	}

	public long getGameTime() {
		return this.mGameTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		// The order written here must match the order the private constructor reads below.
		out.writeInt(this.mRank);
		out.writeString(this.mSelfName);
		out.writeInt(this.mRoundsPlayed);
		out.writeLong(this.mGameTime);
		out.writeInt(this.mTotalPoints);
		out.writeFloat(this.mAveragePoints);
	}

	public static final Parcelable.Creator<Highscore> CREATOR = new Parcelable.Creator<Highscore>() {
		@Override
		public Highscore createFromParcel(final Parcel in) {
			// Stays null if the parcel is null or the constructor throws, so a restored list can
			// hold null entries.
			Highscore highscore = null;

			if (in != null) {
				try {
					highscore = new Highscore(in);
				}
				catch (final Exception e) { }
			}

			return highscore;
		}

		@Override
		public Highscore[] newArray(final int size) {
			return new Highscore[size];
		}
	};

	private Highscore(final Parcel in) throws Exception {
		this.mRank = in.readInt();
		this.mSelfName = in.readString();
		this.mRoundsPlayed = in.readInt();
		// The parcel already carries milliseconds, so the value is not multiplied by 1000 again
		// here.
		this.mGameTime = in.readLong();
		this.mTotalPoints = in.readInt();
		this.mAveragePoints = in.readFloat();
	}

}
