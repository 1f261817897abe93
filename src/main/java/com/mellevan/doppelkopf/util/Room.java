/*
 * Represents a multiplayer room as a Parcelable value. Its identity, name, variant bit mask,
 * visibility and creator are fixed, while the connection flag and user list can change. The Parcel
 * constructor and writeToParcel must handle the fields in the same order, because CREATOR relies
 * on that order to rebuild rooms. Variant masks are turned into localized text by variantsToText.
 * They are compared with another mask by counting differing flags from a shared, lazily built
 * list, and getComparator sorts rooms by that count. Equality and hash depend only on the UUID, so
 * changes to users or the connection flag never change a room's place in sets or maps.
 */
package com.mellevan.doppelkopf.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellevan.doppelkopf.GameState;
import com.mellevan.doppelkopf.MultiplayerService;
import com.mellevan.doppelkopf.R;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public final class Room implements Parcelable {
	/**
	 * getName fills the three positional arguments with the room name, the current user count and
	 * USERS_PER_ROOM.
	 */
	private static final String FORMAT_NAME_WITH_COUNT = "%1$s (%2$d/%3$d)";
	/**
	 * Every room shares this list; getVariantsList builds it once on first use, under that
	 * method's class lock.
	 */
	private static List<Integer> mVariantsList = null;
	
	public static final Creator<Room> CREATOR = new Creator<Room>() {
		@Override
		public Room createFromParcel(final Parcel in) {
			// The result is null when the parcel is null or when any read in the private
			// constructor throws, so callers must expect a null room.
			Room room = null;
			if (in != null) {
				try {
					room = new Room(in);
				} catch (final Exception ex) {}
			}
			
			return room;
		}
		
		@Override
		public Room[] newArray(final int size) {
			return new Room[size];
		}
	};
	/**
	 * The identity and settings fields below are set once at construction; only the connection
	 * flag and the user data change afterwards.
	 */
	private final String mUUID;
	private final String mName;
	private final int mVariants;
	private final int mVisibility;
	private final String mCreatorUUID;
	private final List<String> mUsers = new LinkedList<>();
	/**
	 * This field is volatile and is also accessed inside synchronized methods, so reads from other
	 * threads see the latest write.
	 */
	private volatile boolean mIsConnectedTo;
	/**
	 * addUser and removeUsers keep this equal to mUsers.size(), but the parcel restores it as a
	 * separate value; getName, hasUsers and getUserList rely on this count rather than on the
	 * list.
	 */
	private volatile int mUserCount;
	
	/**
	 * Reads in exactly the order that writeToParcel writes; reordering either side would shift
	 * every later field. The connection flag travels as one byte, where 1 means true.
	 */
	private Room(final Parcel in) throws Exception {
		mUUID = in.readString();
		mName = in.readString();
		mVariants = in.readInt();
		mVisibility = in.readInt();
		mCreatorUUID = in.readString();
		mIsConnectedTo = in.readByte() == 1;
		mUserCount = in.readInt();
		in.readStringList(mUsers);
	}
	
	public Room(final String uuid, final String name, final int variants, final int visibility, final String creatorUUID) {
		mUUID = uuid;
		mName = name;
		mVariants = variants;
		mVisibility = visibility;
		mCreatorUUID = creatorUUID;
	}
	
	/**
	 * A room is valid when at least one variant bit is set or the creator is known; a mask of 0
	 * with a null creator makes it invalid.
	 */
	public boolean isValid() {
		return mVariants != 0 || mCreatorUUID != null;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(mUUID);
		out.writeString(mName);
		out.writeInt(mVariants);
		out.writeInt(mVisibility);
		out.writeString(mCreatorUUID);
		out.writeByte((byte) (mIsConnectedTo ? 1 : 0));
		out.writeInt(mUserCount);
		out.writeStringList(mUsers);
	}
	
	/**
	 * Synchronized so that concurrent first calls do not build the list twice. It holds 28 flags,
	 * including the display flags FLAG_SHOW_ROUNDPOINTS and FLAG_SHOW_ANIMATIONS, and these are
	 * exactly the flags that getDifferenceInVariants compares.
	 */
	private static synchronized List<Integer> getVariantsList() {
		if (mVariantsList == null) {
			mVariantsList = new LinkedList<>();
			
			mVariantsList.add(GameState.FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT);
			mVariantsList.add(GameState.FLAG_VARIANT_WITHOUT_NINES);
			mVariantsList.add(GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS);
			mVariantsList.add(GameState.FLAG_VARIANT_PIGLET);
			mVariantsList.add(GameState.FLAG_VARIANT_HYPER_PIGLET);
			mVariantsList.add(GameState.FLAG_VARIANT_START_IN_SOLO);
			mVariantsList.add(GameState.FLAG_VARIANT_POVERTY);
			mVariantsList.add(GameState.FLAG_VARIANT_FOX_AT_END);
			mVariantsList.add(GameState.FLAG_VARIANT_CATCH_CHARLIE);
			mVariantsList.add(GameState.FLAG_VARIANT_JACKS_AND_QUEENS_SOLO);
			mVariantsList.add(GameState.FLAG_VARIANT_PICTURE_SOLO);
			mVariantsList.add(GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE);
			mVariantsList.add(GameState.FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP);
			mVariantsList.add(GameState.FLAG_SHOW_ROUNDPOINTS);
			mVariantsList.add(GameState.FLAG_SHOW_ANIMATIONS);
			mVariantsList.add(GameState.FLAG_VARIANT_MANDATORY_ANNOUNCEMENT);
			mVariantsList.add(GameState.FLAG_VARIANT_HEARTS_AROUND);
			mVariantsList.add(GameState.FLAG_VARIANT_STRICT_SUIT_SOLO);
			mVariantsList.add(GameState.FLAG_VARIANT_BUCK_ROUNDS);
			mVariantsList.add(GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK);
			mVariantsList.add(GameState.FLAG_VARIANT_MARRIAGE_LATE_ANNOUNCEMENTS);
			mVariantsList.add(GameState.FLAG_VARIANT_ANNOUNCE_PIGLETS);
			mVariantsList.add(GameState.FLAG_VARIANT_KINGS_SOLO);
			mVariantsList.add(GameState.FLAG_VARIANT_RE_CONTRA_DOUBLE);
			mVariantsList.add(GameState.FLAG_VARIANT_KING_OF_DIAMONDS_ATOP);
			mVariantsList.add(GameState.FLAG_VARIANT_POVERTY_WITH_FOXES);
			mVariantsList.add(GameState.FLAG_VARIANT_DISCARD_AND_RESHUFFLE);
			mVariantsList.add(GameState.FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA);
		}
		
		return mVariantsList;
	}
	
	public String getUUID() {
		return mUUID;
	}
	
	@SuppressLint("DefaultLocale")
	public synchronized String getName(final boolean includeCount) {
		// The count is shown only when includeCount is set and the room has users, with
		// USERS_PER_ROOM as the fixed maximum. For example, 3 users gives "Name (3/4)".
		return mUserCount != 0 && includeCount ? String.format(Room.FORMAT_NAME_WITH_COUNT, mName, mUserCount, MultiplayerService.USERS_PER_ROOM) : mName;
	}
	
	public int getVariants() {
		return mVariants;
	}
	
	public String getVariantsText(final Context context) {
		return Room.variantsToText(context, mVariants);
	}
	
	/**
	 * Uses no prefix and ", " between entries, so two set flags give "A, B".
	 */
	public static String variantsToText(final Context context, final int variants) {
		return Room.variantsToText(context, variants, "", ", ");
	}
	
	/**
	 * Some texts appear only when a parent flag is also set. For example, FLAG_VARIANT_HEARTS_AROUND
	 * is listed only together with FLAG_VARIANT_WITHOUT_NINES. Of FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP
	 * and FLAG_VARIANT_KING_OF_DIAMONDS_ATOP only one is ever listed, and
	 * FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP takes precedence.
	 */
	public static String variantsToText(final Context context, final int variants, final String prefix, final String delimiter) {
		// Every entry is appended with a trailing delimiter, and the final one is trimmed after
		// the loop of checks.
		final StringBuilder out = new StringBuilder();
		
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT)) {
			out.append(prefix + context.getString(R.string.variante_herz10bedienen) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_WITHOUT_NINES)) {
			out.append(prefix + context.getString(R.string.variante_ohne9en) + delimiter);
			if (GameState.isVariant(variants, GameState.FLAG_VARIANT_HEARTS_AROUND)) {
				out.append(prefix + context.getString(R.string.variante_herzrum) + delimiter);
			}
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS)) {
			out.append(prefix + context.getString(R.string.variante_zweitedulle) + delimiter);
			if (GameState.isVariant(variants, GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK)) {
				out.append(prefix + context.getString(R.string.variante_zweitedulle_not_last) + delimiter);
			}
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_PIGLET)) {
			out.append(prefix + context.getString(R.string.variante_schwein) + delimiter);
			if (GameState.isVariant(variants, GameState.FLAG_VARIANT_ANNOUNCE_PIGLETS)) {
				out.append(prefix + context.getString(R.string.variante_schweinansage) + delimiter);
			}
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_HYPER_PIGLET)) {
			out.append(prefix + context.getString(R.string.variante_hyperschwein) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_START_IN_SOLO)) {
			out.append(prefix + context.getString(R.string.variante_soloraus) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_FOX_AT_END)) {
			out.append(prefix + context.getString(R.string.variante_fuchsAmEnde) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_RE_CONTRA_DOUBLE)) {
			out.append(prefix + context.getString(R.string.variante_rekontra2) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_CATCH_CHARLIE)) {
			out.append(prefix + context.getString(R.string.variante_karlchenFangen) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_POVERTY)) {
			out.append(prefix + context.getString(R.string.variante_armut) + delimiter);
			if (GameState.isVariant(variants, GameState.FLAG_VARIANT_POVERTY_WITH_FOXES)) {
				out.append(prefix + context.getString(R.string.variante_armut_foxes) + delimiter);
			}
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_DISCARD_AND_RESHUFFLE)) {
			out.append(prefix + context.getString(R.string.variante_schmeissen) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_JACKS_AND_QUEENS_SOLO)) {
			out.append(prefix + context.getString(R.string.variante_bubendamen) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_KINGS_SOLO)) {
			out.append(prefix + context.getString(R.string.variante_koenigsolo) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_PICTURE_SOLO)) {
			out.append(prefix + context.getString(R.string.variante_koehler) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE)) {
			out.append(prefix + context.getString(R.string.variante_hochzeit_fehlfarbe) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_MANDATORY_ANNOUNCEMENT)) {
			out.append(prefix + context.getString(R.string.variante_pflichtansage) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO)) {
			out.append(prefix + context.getString(R.string.variante_farbsolo_nur_farbe) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP)) {
			out.append(prefix + context.getString(R.string.variante_karo10dulle) + delimiter);
		} else if (GameState.isVariant(variants, GameState.FLAG_VARIANT_KING_OF_DIAMONDS_ATOP)) {
			out.append(prefix + context.getString(R.string.variante_karokoenigdulle) + delimiter);
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_BUCK_ROUNDS)) {
			out.append(prefix + context.getString(R.string.variante_bockrunden) + delimiter);
			if (GameState.isVariant(variants, GameState.FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)) {
				out.append(prefix + context.getString(R.string.variante_bockrunden_rekontra) + delimiter);
			}
		}
		if (GameState.isVariant(variants, GameState.FLAG_VARIANT_MARRIAGE_LATE_ANNOUNCEMENTS)) {
			out.append(prefix + context.getString(R.string.variante_hochzeitansage) + delimiter);
		}
		
		String outString = out.toString();
		
		// When no listed flag is set, the result is the localized no-variants text rather than an
		// empty string. Otherwise the single trailing delimiter is cut off, so "A, B, " becomes
		// "A, B", while each entry keeps its prefix.
		if (outString.length() == 0) {
			outString = context.getString(R.string.ohne_varianten);
		} else if (outString.endsWith(delimiter)) {
			outString = outString.substring(0, outString.length() - delimiter.length());
		}
		
		return outString;
	}
	
	public int getVisibility() {
		return mVisibility;
	}
	
	public String getCreatorUUID() {
		return mCreatorUUID;
	}
	
	public synchronized boolean isConnectedTo() {
		return mIsConnectedTo;
	}
	
	public synchronized void setIsConnectedTo(final boolean connected) {
		mIsConnectedTo = connected;
	}
	
	@Override
	public int hashCode() {
		// Uses only the UUID, matching equals; a null UUID hashes to 17 * 31 = 527.
		return 17 * 31 + (mUUID == null ? 0 : mUUID.hashCode());
	}
	
	@Override
	public boolean equals(final Object obj) {
		boolean equal;
		
		if (obj == this) {
			equal = true;
		} else if (obj == null || obj.getClass() != getClass()) {
			equal = false;
		} else {
			final Room other = (Room) obj;
			
			// Two distinct instances are equal only when both UUIDs are non-null and match, so a
			// room with a null UUID equals only itself.
			equal = other.getUUID() != null && other.getUUID().equals(getUUID());
		}
		
		return equal;
	}
	
	/**
	 * Resets the count and the list together so that the two stay in step.
	 */
	public synchronized void removeUsers() {
		mUserCount = 0;
		mUsers.clear();
	}
	
	/**
	 * Duplicate names are kept; after this call the count always equals the list size.
	 */
	public synchronized void addUser(final String user) {
		mUsers.add(user);
		mUserCount = mUsers.size();
	}
	
	public synchronized boolean hasUsers() {
		return mUserCount > 0;
	}
	
	/**
	 * Joins the first mUserCount names with ", ", so users A and B give "A, B". Returns null
	 * rather than an empty string when the count is 0.
	 */
	public synchronized String getUserList() {
		String userList;
		
		if (mUserCount != 0) {
			final StringBuilder users = new StringBuilder();
			
			for (int u = 0; u < mUserCount; u++) {
				if (u > 0) {
					users.append(", ");
				}
				
				users.append(mUsers.get(u));
			}
			
			userList = users.toString();
		} else {
			userList = null;
		}
		
		return userList;
	}
	
	/**
	 * Returns how many of the listed flags are on in one mask and off in the other.
	 */
	public int getDifferenceInVariants(final int variantsToCompare) {
		return getDifferenceInVariants(variantsToCompare, false);
	}
	
	/**
	 * Each flag from getVariantsList is masked in both values and counted when the results differ;
	 * bits outside that list are ignored. With returnSimilarityPercent the count becomes a rounded
	 * share of matching flags: 7 differences among 28 flags give (28 - 7) / 28 * 100 = 75.
	 */
	public int getDifferenceInVariants(final int variantsToCompare, final boolean returnSimilarityPercent) {
		final List<Integer> variantsList = Room.getVariantsList();
		int difference = 0;
		
		for (final Integer variant : variantsList) {
			// Masking both values with the same single flag yields either 0 or the flag itself, so
			// this tests that one bit.
			if (variant != null && (mVariants & variant) != (variant & variantsToCompare)) {
				difference++;
			}
		}
		
		if (returnSimilarityPercent) {
			final float variantsCount = variantsList.size();
			difference = Math.round((variantsCount - difference) / variantsCount * 100);
		}
		
		return difference;
	}
	
	/**
	 * Sorts rooms by ascending difference from offlineVariants, so rooms closest to the given mask
	 * come first and equal differences compare as 0. Each comparison recomputes the difference up
	 * to four times.
	 */
	public static Comparator<Room> getComparator(final int offlineVariants) {
		return new Comparator<Room>() {
			@Override
			public int compare(final Room r1, final Room r2) {
				return r2.getDifferenceInVariants(offlineVariants) < r1.getDifferenceInVariants(offlineVariants) ? 1 : (r2.getDifferenceInVariants(offlineVariants) > r1.getDifferenceInVariants(offlineVariants) ? -1 : 0);
			}
		};
	}
}
