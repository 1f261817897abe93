package com.mellevan.doppelkopf.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellevan.doppelkopf.GameState;
import com.mellevan.doppelkopf.R;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Describes a game room for parceling and list display. Equality and hash use only the UUID, so
 * two rooms with the same UUID count as one in sets and lists.
 */
public final class Room implements Parcelable {
	private static final String FORMAT_NAME_WITH_COUNT = "%1$s (%2$d/%3$d)";
	private static List<Integer> mVariantsList = null;
	
	public static final Creator<Room> CREATOR = new Creator<Room>() {
		@Override
		public Room createFromParcel(final Parcel in) {
			// Returns null instead of throwing when the parcel is null or reading it fails, so
			// callers must handle null rooms.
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
	private final String mUUID;
	private final String mName;
	private final int mVariants;
	private final int mVisibility;
	private final String mCreatorUUID;
	private final List<String> mUsers = new LinkedList<>();
	private volatile boolean mIsConnectedTo;
	private volatile int mUserCount;
	
	/**
	 * The field order here must match writeToParcel exactly. Reordering either side shifts every
	 * later field.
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
	
	public boolean isValid() {
		// A room counts as valid if it has any variant flag or a known creator.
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
	 * Built once on first use and shared. Each entry is a single bit of the variants mask, 28 in
	 * all. The list size is the denominator for the similarity percentage.
	 */
	private static synchronized List<Integer> getVariantsList() {
		if (mVariantsList == null) {
			mVariantsList = new LinkedList<>();
			
			mVariantsList.add(1);
			mVariantsList.add(2);
			mVariantsList.add(4);
			mVariantsList.add(8);
			mVariantsList.add(134217728);
			mVariantsList.add(16);
			mVariantsList.add(32);
			mVariantsList.add(64);
			mVariantsList.add(128);
			mVariantsList.add(256);
			mVariantsList.add(512);
			mVariantsList.add(1024);
			mVariantsList.add(2048);
			mVariantsList.add(4096);
			mVariantsList.add(8192);
			mVariantsList.add(16384);
			mVariantsList.add(32768);
			mVariantsList.add(65536);
			mVariantsList.add(131072);
			mVariantsList.add(262144);
			mVariantsList.add(524288);
			mVariantsList.add(1048576);
			mVariantsList.add(2097152);
			mVariantsList.add(4194304);
			mVariantsList.add(8388608);
			mVariantsList.add(16777216);
			mVariantsList.add(33554432);
			mVariantsList.add(67108864);
		}
		
		return mVariantsList;
	}
	
	public String getUUID() {
		return mUUID;
	}
	
	@SuppressLint("DefaultLocale")
	public synchronized String getName(final boolean include_count) {
		// The count is shown only when include_count is set and the room has users, with 4 as the
		// fixed maximum. For example, 3 users gives "Name (3/4)".
		return mUserCount != 0 && include_count ? String.format(Room.FORMAT_NAME_WITH_COUNT, mName, mUserCount, (byte) 4) : mName;
	}
	
	public int getVariants() {
		return mVariants;
	}
	
	public String getVariantsText(final Context context) {
		return Room.variantsToText(context, mVariants);
	}
	
	public static String variantsToText(final Context context, final int variants) {
		return Room.variantsToText(context, variants, "", ", ");
	}
	
	/**
	 * Some texts appear only when a parent flag is also set. For example, 32768 is listed only
	 * together with 2. Of 2048 and 8388608 only one is ever listed, and 2048 takes precedence.
	 */
	public static String variantsToText(final Context context, final int variants, final String prefix, final String delimiter) {
		final StringBuilder out = new StringBuilder();
		
		if (GameState.isVariant(variants, 1)) {
			out.append(prefix + context.getString(R.string.variante_herz10bedienen) + delimiter);
		}
		if (GameState.isVariant(variants, 2)) {
			out.append(prefix + context.getString(R.string.variante_ohne9en) + delimiter);
			if (GameState.isVariant(variants, 32768)) {
				out.append(prefix + context.getString(R.string.variante_herzrum) + delimiter);
			}
		}
		if (GameState.isVariant(variants, 4)) {
			out.append(prefix + context.getString(R.string.variante_zweitedulle) + delimiter);
			if (GameState.isVariant(variants, 262144)) {
				out.append(prefix + context.getString(R.string.variante_zweitedulle_not_last) + delimiter);
			}
		}
		if (GameState.isVariant(variants, 8)) {
			out.append(prefix + context.getString(R.string.variante_schwein) + delimiter);
			if (GameState.isVariant(variants, 1048576)) {
				out.append(prefix + context.getString(R.string.variante_schweinansage) + delimiter);
			}
		}
		if (GameState.isVariant(variants, 134217728)) {
			out.append(prefix + context.getString(R.string.variante_hyperschwein) + delimiter);
		}
		if (GameState.isVariant(variants, 16)) {
			out.append(prefix + context.getString(R.string.variante_soloraus) + delimiter);
		}
		if (GameState.isVariant(variants, 64)) {
			out.append(prefix + context.getString(R.string.variante_fuchsAmEnde) + delimiter);
		}
		if (GameState.isVariant(variants, 4194304)) {
			out.append(prefix + context.getString(R.string.variante_rekontra2) + delimiter);
		}
		if (GameState.isVariant(variants, 128)) {
			out.append(prefix + context.getString(R.string.variante_karlchenFangen) + delimiter);
		}
		if (GameState.isVariant(variants, 32)) {
			out.append(prefix + context.getString(R.string.variante_armut) + delimiter);
			if (GameState.isVariant(variants, 16777216)) {
				out.append(prefix + context.getString(R.string.variante_armut_foxes) + delimiter);
			}
		}
		if (GameState.isVariant(variants, 33554432)) {
			out.append(prefix + context.getString(R.string.variante_schmeissen) + delimiter);
		}
		if (GameState.isVariant(variants, 256)) {
			out.append(prefix + context.getString(R.string.variante_bubendamen) + delimiter);
		}
		if (GameState.isVariant(variants, 2097152)) {
			out.append(prefix + context.getString(R.string.variante_koenigsolo) + delimiter);
		}
		if (GameState.isVariant(variants, 512)) {
			out.append(prefix + context.getString(R.string.variante_koehler) + delimiter);
		}
		if (GameState.isVariant(variants, 1024)) {
			out.append(prefix + context.getString(R.string.variante_hochzeit_fehlfarbe) + delimiter);
		}
		if (GameState.isVariant(variants, 16384)) {
			out.append(prefix + context.getString(R.string.variante_pflichtansage) + delimiter);
		}
		if (GameState.isVariant(variants, 65536)) {
			out.append(prefix + context.getString(R.string.variante_farbsolo_nur_farbe) + delimiter);
		}
		if (GameState.isVariant(variants, 2048)) {
			out.append(prefix + context.getString(R.string.variante_karo10dulle) + delimiter);
		} else if (GameState.isVariant(variants, 8388608)) {
			out.append(prefix + context.getString(R.string.variante_karokoenigdulle) + delimiter);
		}
		if (GameState.isVariant(variants, 131072)) {
			out.append(prefix + context.getString(R.string.variante_bockrunden) + delimiter);
			if (GameState.isVariant(variants, 67108864)) {
				out.append(prefix + context.getString(R.string.variante_bockrunden_rekontra) + delimiter);
			}
		}
		if (GameState.isVariant(variants, 524288)) {
			out.append(prefix + context.getString(R.string.variante_hochzeitansage) + delimiter);
		}
		
		String outString = out.toString();
		final int outLength = outString.length();
		
		// If no flag produced text, the "no variants" string is returned. Otherwise the trailing
		// delimiter is removed.
		if (outLength == 0) {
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
		// Uses only mUUID, to stay consistent with equals.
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
			
			equal = other.getUUID() != null && other.getUUID().equals(getUUID());
		}
		
		return equal;
	}
	
	public synchronized void removeUsers() {
		mUserCount = 0;
		mUsers.clear();
	}
	
	public synchronized void addUser(final String user) {
		mUsers.add(user);
		// Keeps mUserCount equal to the list size, since hasUsers and getUserList read the count,
		// not the list.
		mUserCount = mUsers.size();
	}
	
	public synchronized boolean hasUsers() {
		return mUserCount > 0;
	}
	
	/**
	 * Returns the users joined by ", ", or null when there are none.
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
	
	public int getDifferenceInVariants(final int variantsToCompare) {
		return getDifferenceInVariants(variantsToCompare, false);
	}
	
	/**
	 * Counts the listed flags whose bit differs between this room and variantsToCompare. Bits not
	 * in the list are ignored. For example, 1|2 against 1|4 differs at 2 and 4, giving 2. As a
	 * percentage that is round((28 - 2) / 28 * 100) = 93.
	 */
	public int getDifferenceInVariants(final int variantsToCompare, final boolean returnSimilarityPercent) {
		final List<Integer> variantsList = Room.getVariantsList();
		int difference = 0;
		
		for (final Integer variant : variantsList) {
			if (variant != null && (mVariants & variant) != (variant & variantsToCompare)) {
				difference++;
			}
		}
		
		if (returnSimilarityPercent) {
			final float variantsCount = (float) variantsList.size();
			difference = Math.round((variantsCount - difference) / variantsCount * 100);
		}
		
		return difference;
	}
	
	/**
	 * Sorts ascending by difference, so the rooms whose variants are closest to offlineVariants
	 * come first.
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
