/*
 * Models one playing card: a suit (0 to 3) and a rank (0 to 5), plus per-deal state that can
 * change: the seat holding it, a piglet or hyper-piglet role, and a one-character rule tag. Rule
 * queries (trump, strength, mistress, pips, desired points) take a solo type and a variant bitmask
 * from GameState and recompute from suit and rank on each call, so the same card ranks differently
 * from game to game. isStrongerThan and isHighestTrump judge this card against the cards already
 * in a trick, built on isTrump and getStrength. State moves as a five-character string (toString,
 * the String constructor and the array helpers) or through a Parcel, both in the order suit, rank,
 * possessor, role, rule tag. reset clears the per-deal state so a card object can be reused.
 */
package com.mellevan.doppelkopf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellevan.doppelkopf.util.CardParseException;

import java.util.Comparator;

public final class Card implements Parcelable {

	/**
	 * Suits run from diamonds (0) up to clubs (3), and ranks run nine, jack, queen, king, ten,
	 * ace. That rank order is the one plain-suit comparisons use, both in isStrongerThan and in
	 * the non-trump branch of getStrength.
	 */
	public static final int NUMBER_OF_SUITS = 4, SUIT_DIAMONDS = 0, SUIT_HEARTS = 1, SUIT_SPADES = 2, SUIT_CLUBS = 3, SUIT_NONE = -1,
			NUMBER_OF_SYMBOLS = 6, RANK_NINE = 0, RANK_JACK = 1, RANK_QUEEN = 2, RANK_KING = 3, RANK_TEN = 4, RANK_ACE = 5, SPECIAL_ROLE_NONE = -1,
			SPECIAL_ROLE_PIGLET = 0, SPECIAL_ROLE_HYPER_PIGLET = 1, NUMBER_OF_INSTANCES_PER_CARD = 2;

	/**
	 * Computed once when the class loads, from a fresh card with no role in a normal game. The
	 * jack of diamonds scores 1*10+60+0+50 = 120 and the queen of spades 2*10+60+2+50 = 132,
	 * unless the variant set turns on a strict suit solo.
	 */
	public static final int STRENGTH_JACK_OF_DIAMONDS = new Card(SUIT_DIAMONDS, RANK_JACK).getStrength(GameState.SOLO_NONE, GameState.FLAG_VARIANT_NONE, SUIT_NONE), STRENGTH_QUEEN_OF_SPADES = new Card(SUIT_SPADES, RANK_QUEEN).getStrength(GameState.SOLO_NONE, GameState.FLAG_VARIANT_NONE, SUIT_NONE);

	/**
	 * Both hold -1 when the int constructor got an out-of-range value. A -1 makes
	 * toString(boolean, Context) return "-", getDrawableID return 0 and getDesiredPoints return 0.
	 */
	private final int mSuit, mRank;
	/**
	 * mPossessor is -1 until setPossessor assigns a seat from 0 to 3. mSpecialRole holds a
	 * SPECIAL_ROLE_ constant.
	 */
	private volatile int mPossessor = -1, mSpecialRole = SPECIAL_ROLE_NONE;
	/**
	 * Must stay a single character so the string form stays exactly five characters long.
	 */
	private String mPlacedByRule = "0";

	/**
	 * Out-of-range arguments are stored as -1 rather than rejected. The per-deal fields keep their
	 * initializers: no holder, no role and rule "0".
	 */
	public Card(int suit, int rank) {
		if (suit < 0 || suit > 3) mSuit = -1;
		else mSuit = suit;
		if (rank < 0 || rank > 5) mRank = -1;
		else mRank = rank;
	}

	/**
	 * Reads in exactly the order writeToParcel writes, so reordering either method breaks every
	 * parcelled card. A read failure propagates to CREATOR, which turns it into null.
	 */
	private Card(Parcel in) throws Exception {
		mSuit = in.readInt();
		mRank = in.readInt();
		mPossessor = in.readInt();
		mSpecialRole = in.readInt();
		mPlacedByRule = in.readString();
	}

	/**
	 * Copies the per-deal state too, so the copy keeps the holder, role and rule tag. It does not
	 * take the source's lock while reading.
	 */
	public Card(Card in) {
		mSuit = in.mSuit;
		mRank = in.mRank;
		mPossessor = in.mPossessor;
		mSpecialRole = in.mSpecialRole;
		mPlacedByRule = in.mPlacedByRule;
	}

	/**
	 * Inverse of toString(). Each of the first four characters is one decimal digit, and possessor
	 * and role are stored plus 4 so that -1 fits in one digit. Example: "23530" parses to spades
	 * (2), king (3), seat 5-4 = 1, role 3-4 = -1 (none) and rule "0". Unlike the int constructor,
	 * it does no range check, and a non-digit throws NumberFormatException from Integer.valueOf.
	 */
	@SuppressWarnings("WeakerAccess")
	public Card(String stringed_card) throws CardParseException {
		if (stringed_card.length() == 5) {
			mSuit = Integer.valueOf(stringed_card.substring(0, 1));
			mRank = Integer.valueOf(stringed_card.substring(1, 2));
			mPossessor = Integer.valueOf(stringed_card.substring(2, 3)) - 4;
			mSpecialRole = Integer.valueOf(stringed_card.substring(3, 4)) - 4;
			mPlacedByRule = stringed_card.substring(4, 5);
		}
		else throw new CardParseException("Cannot parse Card from serialized String with " + stringed_card.length() + " arguments");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The field order must match the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mSuit);
		dest.writeInt(mRank);
		dest.writeInt(mPossessor);
		dest.writeInt(mSpecialRole);
		dest.writeString(mPlacedByRule);
	}

	/**
	 * Scores this card for the given solo and variants. The mistress is checked first and keeps
	 * the starting 10; an active piglet scores 13 and an active hyper piglet 15. Queens, jacks and
	 * kings score 1 to 4 by suit (diamonds to clubs) plus a solo bonus, and every other card
	 * scores 0. Example: the queen of clubs in SOLO_QUEENS gives 4 + 9 = 13.
	 */
	public int getDesiredPoints(int solo_art, int varianten) {
		int desiredPoints = 10;
		if (!isMistress(varianten, solo_art)) {
			if (isPiglet(solo_art)) desiredPoints = 13;
			else if (isHyperSchwein(solo_art)) desiredPoints = 15;
			else if (mRank == RANK_QUEEN) {

				int plus = 0;
				// Solo types not named here leave plus at 0, so a queen in SOLO_JACKS scores 1 to
				// 4 as in a normal game.
				if (solo_art == GameState.SOLO_NONE) plus = 0;
				else if (solo_art == GameState.SOLO_QUEENS) plus = 9;
				else if (solo_art == GameState.SOLO_JACKS_AND_QUEENS) plus = 7;

				if (mSuit == SUIT_CLUBS) desiredPoints =  4 + plus;
				else if (mSuit == SUIT_SPADES) desiredPoints =  3 + plus;
				else if (mSuit == SUIT_HEARTS) desiredPoints =  2 + plus;
				else if (mSuit == SUIT_DIAMONDS) desiredPoints =  1 + plus;
				else desiredPoints = 0;

			} else if (mRank == RANK_JACK) {

				// In SOLO_JACKS_AND_QUEENS, jacks get +1 and score 2 to 5, which keeps them below
				// the queens of that solo at 7+1 = 8 to 7+4 = 11.
				int plus = 0;
				if (solo_art == GameState.SOLO_NONE) plus = 0;
				else if (solo_art == GameState.SOLO_JACKS) plus = 8;
				else if (solo_art == GameState.SOLO_JACKS_AND_QUEENS) plus = 1;

				if (mSuit == SUIT_CLUBS) desiredPoints =  4 + plus;
				else if (mSuit == SUIT_SPADES) desiredPoints =  3 + plus;
				else if (mSuit == SUIT_HEARTS) desiredPoints =  2 + plus;
				else if (mSuit == SUIT_DIAMONDS) desiredPoints =  1 + plus;
				else desiredPoints = 0;

			} else if (mRank == RANK_KING) {

				int plus = 0;
				// Kings get a bonus only in SOLO_PICTURES (6 to 9) and SOLO_KINGS (9 to 12).
				if (solo_art == GameState.SOLO_NONE || solo_art == GameState.SOLO_SUIT_SOLO_HEARTS) plus = 0;
				else if (solo_art == GameState.SOLO_PICTURES) plus = 5;
				else if (solo_art == GameState.SOLO_KINGS) plus = 8;

				if (mSuit == SUIT_CLUBS) desiredPoints =  4 + plus;
				else if (mSuit == SUIT_SPADES) desiredPoints =  3 + plus;
				else if (mSuit == SUIT_HEARTS) desiredPoints =  2 + plus;
				else if (mSuit == SUIT_DIAMONDS) desiredPoints =  1 + plus;
				else desiredPoints = 0;

			} else desiredPoints = 0;
		}
		return desiredPoints;
	}

	/**
	 * Ignores tags whose length is not exactly one, which keeps the serialized form at five
	 * characters. A null tag throws. Returns this so calls can be chained.
	 */
	public synchronized Card setRulePlayedBy(String rule) {
		if (rule.length() == 1) mPlacedByRule = rule;
		return this;
	}

	public synchronized String getRulePlacedBy() {
		return mPlacedByRule;
	}

	public boolean isPossiblePiglet(int variantsBitmask) {
		// Only the diamonds ace can become a piglet, and only under FLAG_VARIANT_PIGLET.
		return (mSuit == SUIT_DIAMONDS && mRank == RANK_ACE && GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_PIGLET));
	}

	/**
	 * True only after setSpecialRole(SPECIAL_ROLE_PIGLET) and only for game types that
	 * GameState.isSchweinSpiel accepts. The role itself stays set across game types until reset.
	 */
	public synchronized boolean isPiglet(int solo_art) {
		return (mSpecialRole == SPECIAL_ROLE_PIGLET && GameState.isSchweinSpiel(solo_art));
	}

	public boolean isPossibleHyperSchwein(int varianten) {
		// Hyper-piglet candidates are the diamonds nine, or the diamonds king when
		// FLAG_VARIANT_WITHOUT_NINES is set. Both require FLAG_VARIANT_HYPER_PIGLET.
		return ((mSuit == SUIT_DIAMONDS && (mRank == RANK_NINE || (mRank == RANK_KING && GameState.isVariant(varianten, GameState.FLAG_VARIANT_WITHOUT_NINES)))) && GameState.isVariant(varianten, GameState.FLAG_VARIANT_HYPER_PIGLET));
	}

	/**
	 * Same pattern as isPiglet, for SPECIAL_ROLE_HYPER_PIGLET.
	 */
	public synchronized boolean isHyperSchwein(int solo_art) {
		return (mSpecialRole == SPECIAL_ROLE_HYPER_PIGLET && GameState.isSchweinSpiel(solo_art));
	}

	/**
	 * Takes any int without a check. Only values from -4 to 5 keep the role digit in toString to
	 * one character, which the String constructor needs.
	 */
	public synchronized void setSpecialRole(int sonderstatus) {
		mSpecialRole = sonderstatus;
	}

	/**
	 * Returns the card to the state the int constructor gives, keeping suit and rank.
	 */
	public synchronized void reset() {
		mPossessor = -1;
		mPlacedByRule = "0";
		mSpecialRole = SPECIAL_ROLE_NONE;
	}

	@Override
	public synchronized String toString() {
		// The empty strings force string concatenation; without them mSuit + mRank would be added
		// as ints. A fresh queen of hearts gives "12330": suit 1, rank 2, possessor -1+4 = 3, role
		// -1+4 = 3, rule "0".
		return mSuit + "" + mRank + "" + (mPossessor+4) + "" + (mSpecialRole+4) + "" + mPlacedByRule;
	}

	/**
	 * Builds a localized "suit-rank" label. french_deck picks the French or the German resource
	 * for each part. An invalid suit or rank returns "-" on its own instead of a partial label.
	 */
	public String toString(boolean french_deck, Context context) {
		StringBuilder out = new StringBuilder();
		switch (mSuit) {
			case SUIT_CLUBS:
				out.append(context.getString(french_deck ? R.string.color_clubs : R.string.color_clubs_german));
				break;
			case SUIT_SPADES:
				out.append(context.getString(french_deck ? R.string.color_spades : R.string.color_spades_german));
				break;
			case SUIT_HEARTS:
				out.append(context.getString(french_deck ? R.string.color_hearts : R.string.color_hearts_german));
				break;
			case SUIT_DIAMONDS:
				out.append(context.getString(french_deck ? R.string.color_diamonds : R.string.color_diamonds_german));
				break;
			default:
				return "-";
		}
		out.append("-");
		switch (mRank) {
			case RANK_ACE:
				out.append(context.getString(french_deck ? R.string.symbol_ace : R.string.symbol_ace_german));
				break;
			case RANK_TEN:
				out.append(context.getString(french_deck ? R.string.symbol_10 : R.string.symbol_10_german));
				break;
			case RANK_KING:
				out.append(context.getString(french_deck ? R.string.symbol_king : R.string.symbol_king_german));
				break;
			case RANK_QUEEN:
				out.append(context.getString(french_deck ? R.string.symbol_queen : R.string.symbol_queen_german));
				break;
			case RANK_JACK:
				out.append(context.getString(french_deck ? R.string.symbol_jack : R.string.symbol_jack_german));
				break;
			case RANK_NINE:
				out.append(context.getString(french_deck ? R.string.symbol_9 : R.string.symbol_9_german));
				break;
			default:
				return "-";
		}
		return out.toString();
	}

	/**
	 * Strength falls into tiers: hyper piglet 256, piglet 255, a trump mistress 254, other trumps
	 * about 60 to 143, and non-trumps suit*10+rank (0 to 35). Under the non-trump formula, any
	 * card of a higher suit outranks every card of a lower suit, so that score is only meaningful
	 * inside one suit or for sorting. trump_color is passed on to isTrump and only matters for the
	 * mistress.
	 */
	public int getStrength(int solo_art, int varianten, int trump_color) {
		int power;
		if (isHyperSchwein(solo_art)) power = 256;
		else if (isPiglet(solo_art)) power = 255;
		else if (isMistress(varianten, solo_art) && isTrump(trump_color, solo_art, varianten)) power = 254;
		else if (isTrump(trump_color, solo_art, varianten)) {
			// Plain trumps run from 60 (nine of diamonds) up to 113 (ace of clubs). The +50 puts
			// jacks at 120 to 123 and queens at 130 to 133, and in SOLO_PICTURES kings at 140 to
			// 143. In a strict hearts solo, the jack of hearts stays at 10+60+1 = 71, below the
			// trump ace of hearts at 111.
			power = (((mRank * 10) + 60) + mSuit);
			// FLAG_VARIANT_STRICT_SUIT_SOLO in the hearts, spades and clubs suit solos drops the +50
			// bonus, so those jacks and queens rank by rank and suit alone.
			if (!(GameState.isVariant(varianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO) && (solo_art == GameState.SOLO_SUIT_SOLO_HEARTS || solo_art == GameState.SOLO_SUIT_SOLO_SPADES || solo_art == GameState.SOLO_SUIT_SOLO_CLUBS))) {
				if (mRank == RANK_JACK || mRank == RANK_QUEEN) power += 50;
				// In SOLO_PICTURES kings also get the +50, joining jacks and queens above plain
				// trumps.
				if (solo_art == GameState.SOLO_PICTURES && mRank == RANK_KING) power += 50;
			}
		}
		else power = (mSuit * 10) + mRank;
		return power;
	}

	/**
	 * The first matching branch decides, so order matters: an active piglet is trump even in a
	 * jacks or kings solo, and fleshless beats everything. Cards of the solo's suit count only
	 * after the jack, queen and mistress checks. trump_color is read only in the mistress branch.
	 */
	public boolean isTrump(int trump_color, int solo_art, int varianten) {
		// The remap below only changes the local copy, so the piglet check further down sees
		// SOLO_NONE for poverty and discard.
		boolean is_trump = false;
		// SOLO_POVERTY and SOLO_DISCARD take the same trump rules as SOLO_NONE.
		if (solo_art == GameState.SOLO_POVERTY || solo_art == GameState.SOLO_DISCARD) solo_art = GameState.SOLO_NONE;
		// SOLO_FLESHLESS has no trumps at all, not even piglets.
		if (solo_art == GameState.SOLO_FLESHLESS) ;
		else if (isPiglet(solo_art) || isHyperSchwein(solo_art)) is_trump = true;
		else if (solo_art == GameState.SOLO_JACKS) {
			if (mRank == RANK_JACK) is_trump = true;
		} else if (solo_art == GameState.SOLO_QUEENS) {
			if (mRank == RANK_QUEEN) is_trump = true;
		} else if (solo_art == GameState.SOLO_KINGS) {
			if (mRank == RANK_KING) is_trump = true;
		} else if (solo_art == GameState.SOLO_JACKS_AND_QUEENS) {
			if (mRank == RANK_QUEEN || mRank == RANK_JACK) is_trump = true;
		} else if (solo_art == GameState.SOLO_PICTURES) {
			if (mRank == RANK_QUEEN || mRank == RANK_JACK || mRank == RANK_KING) is_trump = true;
		} else if (mRank == RANK_JACK || mRank == RANK_QUEEN) {
			// With FLAG_VARIANT_STRICT_SUIT_SOLO in the hearts, spades and clubs suit solos, only
			// the jacks and queens of that solo's suit are trump.
			if (GameState.isVariant(varianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO) && solo_art == GameState.SOLO_SUIT_SOLO_HEARTS) is_trump = mSuit == SUIT_HEARTS;
			else if (GameState.isVariant(varianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO) && solo_art == GameState.SOLO_SUIT_SOLO_SPADES) is_trump = mSuit == SUIT_SPADES;
			else if (GameState.isVariant(varianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO) && solo_art == GameState.SOLO_SUIT_SOLO_CLUBS) is_trump = mSuit == SUIT_CLUBS;
			else is_trump = true;
		} else if (isMistress(varianten, solo_art)) {
			// The mistress is trump unless FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT is set and the
			// asked trump colour equals its own suit.
			if (((trump_color != getHerz10Color(varianten) || !GameState.isVariant(varianten, GameState.FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT)))) is_trump = true;
		} else if (mSuit == SUIT_DIAMONDS && (solo_art == GameState.SOLO_NONE || solo_art == GameState.SOLO_MARRIAGE || solo_art == GameState.SOLO_SUIT_SOLO_DIAMONDS)) is_trump = true;
		else if (mSuit == SUIT_HEARTS && solo_art == GameState.SOLO_SUIT_SOLO_HEARTS) is_trump = true;
		else if (mSuit == SUIT_SPADES && solo_art == GameState.SOLO_SUIT_SOLO_SPADES) is_trump = true;
		else if (mSuit == SUIT_CLUBS && solo_art == GameState.SOLO_SUIT_SOLO_CLUBS) is_trump = true;
		return is_trump;
	}

	/**
	 * Used with getHerz10Symbol. If both atop flags are set, the mistress is the king of diamonds,
	 * because either flag moves the suit and the king flag alone decides the rank.
	 */
	private static int getHerz10Color(int varianten) {
		return (GameState.isVariant(varianten, GameState.FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP) || GameState.isVariant(varianten, GameState.FLAG_VARIANT_KING_OF_DIAMONDS_ATOP)) ? SUIT_DIAMONDS : SUIT_HEARTS;
	}

	private static int getHerz10Symbol(int varianten) {
		return (GameState.isVariant(varianten, GameState.FLAG_VARIANT_KING_OF_DIAMONDS_ATOP)) ? RANK_KING : RANK_TEN;
	}

	public boolean isCrossQueen() {
		return mSuit == SUIT_CLUBS && mRank == RANK_QUEEN;
	}

	public boolean isMistress(int varianten, int solo_art) {
		// The mistress card is the ten of hearts by default. FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP or
		// FLAG_VARIANT_KING_OF_DIAMONDS_ATOP move it to diamonds, and the latter also makes it a
		// king. It loses the role in the hearts, spades and clubs suit solos under
		// FLAG_VARIANT_STRICT_SUIT_SOLO.
		return (mSuit == getHerz10Color(varianten) && mRank == getHerz10Symbol(varianten) && !((solo_art == GameState.SOLO_SUIT_SOLO_HEARTS || solo_art == GameState.SOLO_SUIT_SOLO_SPADES || solo_art == GameState.SOLO_SUIT_SOLO_CLUBS) && GameState.isVariant(varianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO)));
	}

	/**
	 * Card points: ace 11, ten 10, king 4, queen 3, jack 2, nine 0, so one card of each suit and
	 * rank sums to 4 * 30 = 120. An invalid rank returns -1000, which drives any sum it enters far
	 * negative.
	 */
	public int getPips() {
		int pips;
		if (mRank == RANK_NINE) pips = 0;
		else if (mRank == RANK_TEN) pips = 10;
		else if (mRank == RANK_KING) pips = 4;
		else if (mRank == RANK_ACE) pips = 11;
		else if (mRank == RANK_JACK) pips = 2;
		else if (mRank == RANK_QUEEN) pips = 3;
		else pips = -1000;
		return pips;
	}

	/**
	 * Ignores seats outside 0 to 3, so only reset can set the holder back to -1.
	 */
	public synchronized void setPossessor(int possessor) {
		if (possessor >= 0 && possessor <= 3) mPossessor = possessor;
	}

	@SuppressWarnings("WeakerAccess")
	public int getSuit() {
		return mSuit;
	}

	public int getRank() {
		return mRank;
	}

	public synchronized int getPossessor() {
		return mPossessor;
	}

	/**
	 * Tells whether this card, added to the trick in stack, would take it. stack[0] is the lead
	 * card and null slots are skipped; an empty lead returns true. The stack must not already hold
	 * this card, because the same-suit and general trump checks use >= and the card would tie with
	 * itself. Example: spades king led with no trump, then this spades ten: rank 4 beats 3, so
	 * true. A second spades ten afterwards ties at 4 and loses.
	 */
	public boolean isStrongerThan(Card[] stack, int solo_art, int varianten, int stich_number) {
		boolean is_stronger = true;
		int n = stack.length;
		if (stack[0] != null) {
			int typ_of_row = stack[0].getSuit();
			// The lead is tested with SUIT_NONE, which counts the mistress as trump even under
			// FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT.
			boolean row_starts_with_trump = stack[0].isTrump(SUIT_NONE, solo_art, varianten);
			// SUIT_NONE marks a trump-led trick. It is then passed as trump_color, so the mistress
			// counts as trump there as well.
			if (row_starts_with_trump) typ_of_row = SUIT_NONE;
			boolean row_has_trump = false;
			for (int k = 0; k < n; k++) {
				if (stack[k] == null) continue;
				// With a non-trump lead, the lead suit is the trump_color. With
				// FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT and a plain hearts lead, the ten of
				// hearts is then not trump and competes as an ordinary hearts ten.
				if (stack[k].isTrump(typ_of_row, solo_art, varianten)) row_has_trump = true;
			}
			if (row_starts_with_trump) {
				if (isTrump(typ_of_row, solo_art, varianten)) is_stronger = isHighestTrump(stack, typ_of_row, solo_art, varianten, stich_number); //Wenn mit Trump bedient wurde reicht in einer Stichlinie mit Trump der circa 'höchste Trump', sind in Stichlinie bereits andere Trumps und ist dieser echt stärker, wird er als höchster Trump gedefinert
				else is_stronger = false;
			} else if (isTrump(typ_of_row, solo_art, varianten)) {
				is_stronger = isHighestTrump(stack, typ_of_row, solo_art, varianten, stich_number);
			} else if (row_has_trump) is_stronger = false;
			else if (mSuit == typ_of_row) {
				// Same-suit cards compare by rank index only. Any equal or higher card already
				// played keeps the trick, so the earlier of two equal cards wins.
				for (int k = 0; k < n; k++) {
					if (stack[k] == null) continue;
					if (stack[k].getSuit() == typ_of_row) {
						if (stack[k].getRank() >= mRank) {
							is_stronger = false;
							break;
						}
					}
				}
			} else is_stronger = false;
		}
		return is_stronger;
	}

	/**
	 * Tells whether this trump beats every trump already in stack. Ties lose: after a queen of
	 * clubs (133), a second queen of clubs (133) is not highest. stich_number is used only for the
	 * second-mistress rule.
	 */
	public boolean isHighestTrump(Card[] stack, int trump_color, int solo_art, int varianten, int stich_number) {
		boolean is_highest = false;
		int n = stack.length;
		// && binds tighter than ||. A hyper piglet is always highest; a piglet is highest only
		// when FLAG_VARIANT_HYPER_PIGLET is off.
		if (isHyperSchwein(solo_art) || isPiglet(solo_art) && !GameState.isVariant(varianten, GameState.FLAG_VARIANT_HYPER_PIGLET)) is_highest = true;
		else {
			// With FLAG_VARIANT_SECOND_MISTRESS_TRUMPS the mistress beats every trump except
			// piglets. Under FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK this lasts only until
			// trick 10 (FLAG_VARIANT_WITHOUT_NINES) or trick 12.
			if (isMistress(varianten, solo_art) && GameState.isVariant(varianten, GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS) && (!GameState.isVariant(varianten, GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK) || stich_number < (GameState.isVariant(varianten, GameState.FLAG_VARIANT_WITHOUT_NINES) ? 10 : 12))) {
				is_highest = true;
				for (int k = 0; k < n; k++) {
					if (stack[k] == null) continue;
					if (stack[k].isPiglet(solo_art) || stack[k].isHyperSchwein(solo_art)) {
						is_highest = false;
						break;
					}
				}
			} else {
				// A piglet under FLAG_VARIANT_HYPER_PIGLET lands here. At 255, it loses only to a
				// piglet played earlier (255) or a hyper piglet (256).
				is_highest = true;
				for (int k = 0; k < n; k++) {
					if (stack[k] == null) continue;
					// Strengths are taken with the same trump_color as the trump test, so the
					// mistress is judged the same way in both.
					if (stack[k].isTrump(trump_color, solo_art, varianten) && stack[k].getStrength(solo_art, varianten, trump_color) >= getStrength(solo_art, varianten, trump_color)) {
						is_highest = false;
						break;
					}
				}
			}
		}
		return is_highest;
	}

	/**
	 * Sorts strongest first, using SUIT_NONE so the mistress counts as trump. The comparison reads
	 * the current special role, so a hand sorted after setSpecialRole puts an active piglet in
	 * front. Example in a normal game: the queen of clubs (133) sorts before the jack of diamonds
	 * (120).
	 */
	public static Comparator<Card> sortByStrength(final int solo_art, final int varianten) {
		return new Comparator<Card>() {
			public int compare(Card c1, Card c2) {
				long s1 = c1.getStrength(solo_art, varianten, SUIT_NONE);
				long s2 = c2.getStrength(solo_art, varianten, SUIT_NONE);
				if (s2 > s1) return 1;
				else if (s2 < s1) return -1;
				else return 0;
			}
		};
	}

	/**
	 * The ace of diamonds is a fox unless it currently plays as an active piglet.
	 */
	public boolean isFox(int solo_art) {
		return (mSuit == SUIT_DIAMONDS && mRank == RANK_ACE && !isPiglet(solo_art));
	}

	public boolean isCharlie() {
		return (mSuit == SUIT_CLUBS && mRank == RANK_JACK);
	}

	@SuppressWarnings("UnusedDeclaration")
	public static final Creator<Card> CREATOR = new Creator<Card>() {
		@SuppressWarnings("NullableProblems")
		@Override
		public Card createFromParcel(Parcel in) {
			Card out = null;
			if (in != null) {
				try {
					out = new Card(in);
				} catch (Exception e) {
					//PASS, out bleibt null bzw auf null gesetzt
				}
			}
			return out;
		}

		@Override
		public Card[] newArray(int size) {
			return new Card[size];
		}
	};

	/**
	 * Inverse of arrayToString. A null entry and the literal "null" both give a null slot. An
	 * entry that is not five characters throws CardParseException, and the partly filled array is
	 * discarded.
	 */
	public static Card[] arrayFromString(String[] in) throws Exception {
		int n = in.length;
		Card[] out = new Card[n];
		for (int k=0;k<n;k++) {
			if (in[k] == null) out[k] = null;
			else if (in[k].equals("null")) out[k] = null;
			else out[k] = new Card(in[k]);
		}
		return out;
	}

	/**
	 * Uses suit, rank and possessor only; role and rule tag are ignored. A fresh nine of diamonds
	 * (0, 0, -1) hashes to ((17*31+0)*31+0)*31-1 = 506446.
	 */
	@Override
	public synchronized int hashCode() {
		int result = 17;
		result = 31 * result + mSuit;
		result = 31 * result + mRank;
		result = 31 * result + mPossessor;
		return result;
	}

	/**
	 * Equality reduces to equal hashCode values, so role and rule tag play no part. The two copies
	 * of one card held by the same seat count as equal, and a collection removal matches the first
	 * of them.
	 */
	@Override
	public boolean equals(Object o) {
		return (this == o) || (o != null && hashCode() == o.hashCode());
	}

	/**
	 * Ignores holder, role and rule, so it matches a card across players and between the two
	 * copies of a card.
	 */
	public boolean isSameAs(Card other) {
		return other != null && mSuit == other.mSuit && mRank == other.mRank;
	}

	/**
	 * Null slots stay null rather than becoming "null"; arrayFromString accepts either form.
	 */
	public static String[] arrayToString(Card[] in) {
		int n = in.length;
		String[] out = new String[n];
		for (int k=0;k<n;k++) {
			if (in[k] == null) out[k] = null;
			else out[k] = in[k].toString();
		}
		return out;
	}

	public int getDrawableID(int kartentyp) {
		int id = 0;
		// CARD_DECK_MODERN, CARD_DECK_ASSFRENCH and CARD_DECK_ASSGERMAN pick their own image sets;
		// every other value uses the default set. An invalid suit or rank returns 0.
		if (kartentyp == GameState.CARD_DECK_MODERN) {
			if (mSuit == SUIT_DIAMONDS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.modern_diamonds_9;
						break;
					case RANK_JACK:
						id = R.drawable.modern_diamonds_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.modern_diamonds_queen;
						break;
					case RANK_KING:
						id = R.drawable.modern_diamonds_king;
						break;
					case RANK_TEN:
						id = R.drawable.modern_diamonds_10;
						break;
					case RANK_ACE:
						id = R.drawable.modern_diamonds_ace;
						break;
				}
			} else if (mSuit == SUIT_HEARTS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.modern_hearts_9;
						break;
					case RANK_JACK:
						id = R.drawable.modern_hearts_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.modern_hearts_queen;
						break;
					case RANK_KING:
						id = R.drawable.modern_hearts_king;
						break;
					case RANK_TEN:
						id = R.drawable.modern_hearts_10;
						break;
					case RANK_ACE:
						id = R.drawable.modern_hearts_ace;
						break;
				}
			} else if (mSuit == SUIT_SPADES) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.modern_spades_9;
						break;
					case RANK_JACK:
						id = R.drawable.modern_spades_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.modern_spades_queen;
						break;
					case RANK_KING:
						id = R.drawable.modern_spades_king;
						break;
					case RANK_TEN:
						id = R.drawable.modern_spades_10;
						break;
					case RANK_ACE:
						id = R.drawable.modern_spades_ace;
						break;
				}
			} else if (mSuit == SUIT_CLUBS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.modern_clubs_9;
						break;
					case RANK_JACK:
						id = R.drawable.modern_clubs_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.modern_clubs_queen;
						break;
					case RANK_KING:
						id = R.drawable.modern_clubs_king;
						break;
					case RANK_TEN:
						id = R.drawable.modern_clubs_10;
						break;
					case RANK_ACE:
						id = R.drawable.modern_clubs_ace;
						break;
				}
			}
		} else if (kartentyp == GameState.CARD_DECK_ASSFRENCH) {
			if (mSuit == SUIT_DIAMONDS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.fr_diamonds_9;
						break;
					case RANK_JACK:
						id = R.drawable.fr_diamonds_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.fr_diamonds_queen;
						break;
					case RANK_KING:
						id = R.drawable.fr_diamonds_king;
						break;
					case RANK_TEN:
						id = R.drawable.fr_diamonds_10;
						break;
					case RANK_ACE:
						id = R.drawable.fr_diamonds_ace;
						break;
				}
			} else if (mSuit == SUIT_HEARTS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.fr_hearts_9;
						break;
					case RANK_JACK:
						id = R.drawable.fr_hearts_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.fr_hearts_queen;
						break;
					case RANK_KING:
						id = R.drawable.fr_hearts_king;
						break;
					case RANK_TEN:
						id = R.drawable.fr_hearts_10;
						break;
					case RANK_ACE:
						id = R.drawable.fr_hearts_ace;
						break;
				}
			} else if (mSuit == SUIT_SPADES) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.fr_spades_9;
						break;
					case RANK_JACK:
						id = R.drawable.fr_spades_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.fr_spades_queen;
						break;
					case RANK_KING:
						id = R.drawable.fr_spades_king;
						break;
					case RANK_TEN:
						id = R.drawable.fr_spades_10;
						break;
					case RANK_ACE:
						id = R.drawable.fr_spades_ace;
						break;
				}
			} else if (mSuit == SUIT_CLUBS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.fr_clubs_9;
						break;
					case RANK_JACK:
						id = R.drawable.fr_clubs_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.fr_clubs_queen;
						break;
					case RANK_KING:
						id = R.drawable.fr_clubs_king;
						break;
					case RANK_TEN:
						id = R.drawable.fr_clubs_10;
						break;
					case RANK_ACE:
						id = R.drawable.fr_clubs_ace;
						break;
				}
			}
		} else if (kartentyp == GameState.CARD_DECK_ASSGERMAN) {
			if (mSuit == SUIT_DIAMONDS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.de_diamonds_9;
						break;
					case RANK_JACK:
						id = R.drawable.de_diamonds_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.de_diamonds_queen;
						break;
					case RANK_KING:
						id = R.drawable.de_diamonds_king;
						break;
					case RANK_TEN:
						id = R.drawable.de_diamonds_10;
						break;
					case RANK_ACE:
						id = R.drawable.de_diamonds_ace;
						break;
				}
			} else if (mSuit == SUIT_HEARTS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.de_hearts_9;
						break;
					case RANK_JACK:
						id = R.drawable.de_hearts_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.de_hearts_queen;
						break;
					case RANK_KING:
						id = R.drawable.de_hearts_king;
						break;
					case RANK_TEN:
						id = R.drawable.de_hearts_10;
						break;
					case RANK_ACE:
						id = R.drawable.de_hearts_ace;
						break;
				}
			} else if (mSuit == SUIT_SPADES) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.de_spades_9;
						break;
					case RANK_JACK:
						id = R.drawable.de_spades_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.de_spades_queen;
						break;
					case RANK_KING:
						id = R.drawable.de_spades_king;
						break;
					case RANK_TEN:
						id = R.drawable.de_spades_10;
						break;
					case RANK_ACE:
						id = R.drawable.de_spades_ace;
						break;
				}
			} else if (mSuit == SUIT_CLUBS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.de_clubs_9;
						break;
					case RANK_JACK:
						id = R.drawable.de_clubs_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.de_clubs_queen;
						break;
					case RANK_KING:
						id = R.drawable.de_clubs_king;
						break;
					case RANK_TEN:
						id = R.drawable.de_clubs_10;
						break;
					case RANK_ACE:
						id = R.drawable.de_clubs_ace;
						break;
				}
			}
		} else {
			// Every value that is not one of the three named decks falls through to this german_
			// image set, which is separate from the de_ set used by CARD_DECK_ASSGERMAN.
			if (mSuit == SUIT_DIAMONDS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.german_diamonds_9;
						break;
					case RANK_JACK:
						id = R.drawable.german_diamonds_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.german_diamonds_queen;
						break;
					case RANK_KING:
						id = R.drawable.german_diamonds_king;
						break;
					case RANK_TEN:
						id = R.drawable.german_diamonds_10;
						break;
					case RANK_ACE:
						id = R.drawable.german_diamonds_ace;
						break;
				}
			} else if (mSuit == SUIT_HEARTS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.german_hearts_9;
						break;
					case RANK_JACK:
						id = R.drawable.german_hearts_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.german_hearts_queen;
						break;
					case RANK_KING:
						id = R.drawable.german_hearts_king;
						break;
					case RANK_TEN:
						id = R.drawable.german_hearts_10;
						break;
					case RANK_ACE:
						id = R.drawable.german_hearts_ace;
						break;
				}
			} else if (mSuit == SUIT_SPADES) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.german_spades_9;
						break;
					case RANK_JACK:
						id = R.drawable.german_spades_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.german_spades_queen;
						break;
					case RANK_KING:
						id = R.drawable.german_spades_king;
						break;
					case RANK_TEN:
						id = R.drawable.german_spades_10;
						break;
					case RANK_ACE:
						id = R.drawable.german_spades_ace;
						break;
				}
			} else if (mSuit == SUIT_CLUBS) {
				switch (mRank) {
					case RANK_NINE:
						id = R.drawable.german_clubs_9;
						break;
					case RANK_JACK:
						id = R.drawable.german_clubs_jack;
						break;
					case RANK_QUEEN:
						id = R.drawable.german_clubs_queen;
						break;
					case RANK_KING:
						id = R.drawable.german_clubs_king;
						break;
					case RANK_TEN:
						id = R.drawable.german_clubs_10;
						break;
					case RANK_ACE:
						id = R.drawable.german_clubs_ace;
						break;
				}
			}
		}
		return id;
	}
}
