/*
 * Immutable record of one stored game: its ID, its time and the serialized game data. It can be
 * parcelled so that a chosen game can be handed between Android components; the parcel constructor
 * reads the fields in the same order as writeToParcel writes them.
 */
package com.mellevan.doppelkopf;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import java.util.Date;

public final class SavedGame implements Parcelable {

    private final int mID;
    private final long mTime;
    private final String mData;

    public SavedGame(int ID, long time, String data) {
        super();
        mID = ID;
        // The public constructor takes seconds and stores milliseconds, as Date expects, e.g. 60
        // becomes 60000.
        mTime = time * 1000;
        mData = data;
    }

    public int getID() {
        return mID;
    }

    public String getData() {
        return mData;
    }

    public long getTime() {
        return mTime;
    }

    public String getTimeString() {
        // Day, month, year and 24-hour time, followed by the literal word in quotes.
        return DateFormat.format("dd.MM.yyyy kk:mm 'Uhr'", new Date(mTime)).toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order ID, time, data must match the reads in the parcel constructor.
        dest.writeInt(mID);
        dest.writeLong(mTime);
        dest.writeString(mData);
    }

    public static final Creator<SavedGame> CREATOR = new Creator<SavedGame> () {
    	
    	@Override
        public SavedGame createFromParcel(final Parcel source) {
            // A null source or any read failure yields null instead of an exception.
            SavedGame rval = null;
            if (source != null) {
                try {
                    rval = new SavedGame(source);
                } catch (Exception e) {}
            }
            return rval;
        }

        @Override
        public SavedGame[] newArray(final int size) {
            return new SavedGame[size];
        }
    };
    
    /**
     * mTime is read already in milliseconds, so it is not multiplied again here.
     */
    private SavedGame(Parcel in) throws Exception {
        super();
        mID = in.readInt();
        mTime = in.readLong();
        mData = in.readString();
    }

}
