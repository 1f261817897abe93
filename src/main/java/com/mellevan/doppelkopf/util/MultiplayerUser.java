/*
 * Identifies one multiplayer user by id, with a display name and friend and self flags. getLabel
 * builds the list text from the flags, and compareTo orders users for lists. Equality and hashing
 * use only the id, while ordering uses the flags and the name. Instances cross component
 * boundaries as Parcelables, with writeToParcel and the private Parcel constructor kept in step.
 */
package com.mellevan.doppelkopf.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellevan.doppelkopf.R;

/**
 * Identifies a user
 */
public class MultiplayerUser implements Comparable<MultiplayerUser>,
        Parcelable {

    /**
     * Rebuilds users from a Parcel; a null parcel or any failure while reading yields null instead
     * of an exception.
     */
    public static final Parcelable.Creator<MultiplayerUser> CREATOR
            = new Parcelable.Creator<MultiplayerUser>() {

        @Override
        public MultiplayerUser createFromParcel(android.os.Parcel in) {
            if (in != null) {
                try {
                    return new MultiplayerUser(in);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        }

        @Override
        public MultiplayerUser[] newArray(int size) {
            return new MultiplayerUser[size];
        }
    };

    private String mId;
    private String mName;
    private boolean mFriend;
    private boolean mSelf;

    /**
     * @param id
     *            is the user's id
     */
    public MultiplayerUser(final String id) {
        // The name stays null here, and compareTo calls compareToIgnoreCase on the name, so a user
        // built this way must not be sorted.
        this.mId = id;
    }

    /**
     * @param id
     *            is the user's id
     * @param name
     *            is the user's name
     */
    public MultiplayerUser(final String id, final String name) {
        this.mId = id;
        this.mName = name;
    }

    /**
     * @param friend
     *            flag if the user is a friend or not
     */
    public void setFriend(final boolean friend) {
        this.mFriend = friend;
    }

    /**
     * @param self
     *            flag if the user is the requesting one or not
     */
    public void setSelf(final boolean self) {
        this.mSelf = self;
    }

    /**
     * @return the id
     */
    public String getId() {
        return this.mId;
    }

    /**
     * @return the name
     */
    public String getName() {
        return this.mName;
    }

    /**
     * @return the friend
     */
    public boolean isFriend() {
        return this.mFriend;
    }

    /**
     * @return the self
     */
    public boolean isSelf() {
        return this.mSelf;
    }

    /**
     * @param context
     *            is needed for the localized String
     * @return the String which should be shown inside lists
     */
    public String getLabel(final Context context) {
        // The friend flag is checked first, so a user flagged as both friend and self gets the
        // friend label.
        if (this.mFriend) {
            return context.getString(R.string.friend_x, this.mName);
        } else if (this.mSelf) {
            return context.getString(R.string.self_x, this.mName);
        } else {
            return this.mName;
        }
    }

    /**
     * The self flag weighs 100, the friend flag 10 and the case-insensitive name order 1, so the
     * user's own entry sorts last, friends come before others, and names break ties. Example: a
     * friend "anna" against a non-friend "Bert" gives -10, then the name signum of -1 makes -11,
     * so anna comes first. If anna were also self, +100 makes 89 and she moves after Bert. Both
     * names must be non-null.
     */
    @Override
    public int compareTo(final MultiplayerUser another) {
        int out = 0;
        if (this.mFriend) {
            out -= 10;
        }
        if (another.mFriend) {
            out += 10;
        }
        int nameOrder = this.mName.compareToIgnoreCase(another.mName);
        // Math.signum returns a float; the compound assignment casts the sum back to int, which is
        // exact because the value is -1, 0 or 1.
        out += Math.signum(nameOrder);
        if (this.mSelf) {
            out += 100;
        }
        if (another.mSelf) {
            out -= 100;
        }
        return out;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order id, name, friend byte, self byte must match the read order in the Parcel
        // constructor exactly.
        dest.writeString(mId);
        dest.writeString(this.mName);
        dest.writeByte((byte) (this.mFriend ? 1 : 0));
        dest.writeByte((byte) (this.mSelf ? 1 : 0));
    }

    private MultiplayerUser(final Parcel in) throws Exception {
        this.mId = in.readString();
        this.mName = in.readString();
        // Only a byte equal to 1 reads as true, matching the 1 or 0 written in writeToParcel.
        this.mFriend = in.readByte() == 1;
        this.mSelf = in.readByte() == 1;
    }

    /**
     * Hashes only mId, matching equals; a null id gives 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((mId == null) ? 0 : mId.hashCode());
        return result;
    }

    /**
     * Two users are equal when their ids are equal or both null; name and flags are ignored.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MultiplayerUser)) {
            return false;
        }
        MultiplayerUser other = (MultiplayerUser) obj;
        if (this.mId == null) {
            if (other.mId != null) {
                return false;
            }
        } else if (!this.mId.equals(other.mId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MultiplayerUser [mId=");
        builder.append(mId);
        builder.append(", mName=");
        builder.append(this.mName);
        builder.append(", mFriend=");
        builder.append(this.mFriend);
        builder.append(", mSelf=");
        builder.append(this.mSelf);
        builder.append("]");
        return builder.toString();
    }
}
