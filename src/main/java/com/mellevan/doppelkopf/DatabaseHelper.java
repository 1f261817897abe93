/*
 * Wraps one SQLite database holding a highscores table and a saved-games table. The constructor
 * opens a writable handle once, and every method uses it. Inserts and updates run on a new thread
 * each and swallow errors, while the reads run on the caller's thread. Upgrading from version 5 or
 * lower adds the saved-games table and its index.
 */
package com.mellevan.doppelkopf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class DatabaseHelper extends SQLiteOpenHelper {
	
	private final SQLiteDatabase mDB;
	
	private static final String DATABASE_NAME = "doppelkopf";
	private static final int DATABASE_VERSION = 6;
	
	private static final String TABLE_HIGHSCORES = "highscores";
	/**
	 * UNIQUE(roundsPlayed, totalPoints) ON CONFLICT IGNORE drops a new score silently when an
	 * earlier row has the same rounds and points.
	 */
	private static final String CREATE_HIGHSCORES = "CREATE TABLE " + TABLE_HIGHSCORES + " (_id INTEGER primary key autoincrement, gameTime INTEGER DEFAULT 0, playerSelf TEXT NOT NULL, roundsPlayed INTEGER DEFAULT 0, totalPoints INTEGER DEFAULT 0, averagePoints REAL DEFAULT 0, UNIQUE (roundsPlayed, totalPoints) ON CONFLICT IGNORE);";
	
	private static final String TABLE_SAVEDGAMES = "savedgames";
	private static final String CREATE_SAVEDGAMES = "CREATE TABLE " + TABLE_SAVEDGAMES + " (_id INTEGER primary key autoincrement, gameTime INTEGER DEFAULT 0, gameString TEXT NOT NULL);";
	/**
	 * Index on gameTime, the column the saved-games query sorts by.
	 */
	private static final String CREATE_SAVEDGAMES_INDEX = "CREATE INDEX " + TABLE_SAVEDGAMES + "_id_time ON " + TABLE_SAVEDGAMES + "(gameTime);";
	
	public DatabaseHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		// Opening the database here runs onCreate or onUpgrade when needed, before any method uses
		// mDB.
		mDB = getWritableDatabase();
		
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		
		db.execSQL(CREATE_HIGHSCORES);
		db.execSQL(CREATE_SAVEDGAMES);
		db.execSQL(CREATE_SAVEDGAMES_INDEX);
		
	}
	
	/**
	 * With SAVEDGAME_ID_NONE a new row is inserted; any other id overwrites the time and string of
	 * that row. The write is asynchronous and failures are ignored, so the caller gets no result.
	 */
	public void addSavedGame(final long time, final String gameString, final int savedGameID) {
		
		new Thread() {
			public void run() {
				
				// Milliseconds become whole seconds, e.g. 12,345 ms is stored as 12.
				int intTimestamp = (int)(time / 1000);
				
				// put values into the map
				ContentValues values = new ContentValues();
				values.put("gameTime", intTimestamp);
				values.put("gameString", gameString);

				try {
					if(savedGameID == PlayComputer.SAVEDGAME_ID_NONE) {
						mDB.insertWithOnConflict(TABLE_SAVEDGAMES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
					}
					else {
						mDB.updateWithOnConflict(TABLE_SAVEDGAMES, values, "_id = " + String.valueOf(savedGameID), null, SQLiteDatabase.CONFLICT_IGNORE);
					}
				}
				catch(Exception e) { }
				
			};
		}.start();
		
	}
	
	public SavedGame[] getSavedGames(int limit) {
		
		// Newest first, at most limit rows; the array is sized from the cursor count, so every
		// slot is filled.
		Cursor cursor = mDB.rawQuery("SELECT _id, gameTime, gameString FROM " + TABLE_SAVEDGAMES + " ORDER BY gameTime DESC LIMIT " + limit, null);
		
		SavedGame[] out = new SavedGame[cursor.getCount()];
		
		int row = 0;
		
		while(cursor.moveToNext()) {
			out[row] = new SavedGame(cursor.getInt(0),cursor.getLong(1),cursor.getString(2));
			row++;
		}
		cursor.close();
		
		return out;
		
	}

	public void addHighscore(final String nameSelf, final int roundsPlayed, final int totalPoints, final int savedGameID) {
		
		// Nothing is stored for fewer than 4 rounds, for zero or negative points, or for a game
		// that was loaded from a save.
		if(roundsPlayed < 4 || totalPoints <= 0 || savedGameID != PlayComputer.SAVEDGAME_ID_NONE) {
			return;
		}
		
		new Thread() {
			public void run() {
				
				// put values into the map
				ContentValues values = new ContentValues();
				values.put("gameTime", Math.round(System.currentTimeMillis() / 1000d));
				values.put("playerSelf", nameSelf == null ? "" : nameSelf.trim());
				values.put("roundsPlayed",roundsPlayed);
				values.put("totalPoints",totalPoints);
				// With roundsPlayed at least 4 there is no division by zero; e.g. 120 points over
				// 8 rounds gives 15.0.
				values.put("averagePoints", (float)totalPoints / (float)roundsPlayed);

				try {
					mDB.insertWithOnConflict(TABLE_HIGHSCORES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}
				catch(Exception e) { }
				
			};
		}.start();
		
	}
	
	public ArrayList<Highscore> getHighscores() {
		
		ArrayList<Highscore> toReturn = new ArrayList<Highscore>();
		Cursor cursor = null;
		
		try {
			// Top 25 by average; ranks count up from 1 in that order. On an error the rows read so
			// far are returned, and the cursor is closed in finally.
			cursor = mDB.rawQuery("SELECT playerSelf, roundsPlayed, gameTime, totalPoints, averagePoints FROM " + TABLE_HIGHSCORES + " ORDER BY averagePoints DESC LIMIT 25", null);
			
			int positionInRankings = 1;
			
			while(cursor.moveToNext()) {
				Highscore h = new Highscore(positionInRankings, cursor.getString(0), cursor.getInt(1), cursor.getLong(2), cursor.getInt(3), cursor.getFloat(4));
				toReturn.add(h);
				positionInRankings++;
			}
		}
		catch(Exception e) { }
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return toReturn;
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Only the saved-games table and its index are created here; the highscores table and its
		// rows stay as they are.
		if(oldVersion <= 5 && newVersion >= 6) {
			db.execSQL(CREATE_SAVEDGAMES);
			db.execSQL(CREATE_SAVEDGAMES_INDEX);
		}
		
		return;
		
	}

}
