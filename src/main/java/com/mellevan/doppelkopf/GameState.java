/*
 * Holds the whole state of a four-player Doppelkopf session and plays it out: dealing,
 * reservations, the poverty card swap, announcements, trick play, scoring and a running score
 * history. A round starts in shuffleAndServe, which deals mAllCards into mHands and sets
 * provisional teams from who holds the club queens. vorbehaltSagen then collects one reservation
 * per player and fixes the game type, placeCard and finishStack alternate for each trick, and
 * startNextRound scores the round and deals the next one. Teams are kept twice: mPlayersTeams
 * holds the truth, while mObviousPlayersTeams holds what each player can infer so far, and it is
 * updated as cards and announcements reveal teams. Whenever a UICallback is set it hears about
 * every visible change, and the state can be copied through a Parcel or through the delimited
 * string built by toString(boolean) and read back by the String constructor.
 */
package com.mellevan.doppelkopf;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.mellevan.doppelkopf.util.InvalidGameStateException;
import com.mellevan.doppelkopf.util.UICallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Keeps track of a game state. Also playing ability is built into this class.
 */
public class GameState implements Parcelable {

	/**
	 * Receives change notifications. Every call site checks it for null, so the game logic also
	 * runs with no UI attached.
	 */
	private UICallback mUICallback;
	/**
	 * Held by startNextRound, so that scoring one round and dealing the next run as a single step
	 * when the method is called from more than one thread.
	 */
	final private Object mStartNewRoundLock = new Object();
	private byte[] mPlayersLeaving = new byte[4]; // 1 at a player's index if that player is leaving
	/**
	 * Running total score of each player across all rounds. saveScoreHistory adds to it, and
	 * getPoints reads it.
	 */
	private int[] mOverallPoints = new int[4];
	/**
	 * For each player, a rolling window of SCORE_HISTORY_NUMBER_OF_ROUNDS running totals. The last
	 * index holds the newest total and older totals shift toward index 0.
	 */
	private int[][] mScoreHistory;
	/**
	 * Index of the dealer. shuffleAndServe gives the first lead to the player after the dealer.
	 */
	private int mGeber;
	/**
	 * Entries are copies made by saveCardToHistory. A deal with the same cards again reads its
	 * cards and their recorded owners from here, and getLastStich reads tricks from it in groups
	 * of four.
	 */
	private Card[] mPlacedCardSequence; // all cards played; first lower index = first card
	/**
	 * Set to the games-played count when the state is restored from a string, and -1 otherwise. It
	 * is written out as string field 29.
	 */
	private int mContinuedFromRound = -1;
	/**
	 * One row per player, each up to MAX_SWAP_CARDS long. armutAnnehmen reads only the offerer's
	 * row.
	 */
	private Card[][] mArmutSwapOffers; // swap card proposals in the "Armut" case
	/**
	 * Every card of the deck, filled once by finishInit. Each new deal shuffles it in place and
	 * hands out these same objects, so mHands refers to them.
	 */
	private final List<Card> mAllCards;
	/**
	 * Text report of the current round. Team names enter it as $n$ placeholders, which
	 * startNextRound replaces once the teams are final.
	 */
	private StringBuilder mRoundLog;
	private int mGamesPlayedCount;
	/**
	 * True team per player. The deal adds 1 for each trump club queen held, so one queen gives 1
	 * (TEAM_RE), both give 2 (TEAM_MARRIAGE) and none gives 0, which is then turned into -1
	 * (TEAM_CONTRA). Code elsewhere treats any value >= 1 as Re and any value <= -1 as Kontra.
	 */
	private int[] mPlayersTeams;

	// Teams as known from each player's perspective:
	private int[][] mObviousPlayersTeams;
	/**
	 * Player who offered cards for poverty, or -1 while no poverty offer is open.
	 */
	private int mArmutOfferer;
	/**
	 * Swap count fixed when the poverty offer is made. While it is above 0, getArmutSwapCardCount
	 * returns it instead of counting the hand again, even after cards have changed owner.
	 */
	private int mArmutPendingSwapCardCount;
	/**
	 * Player names. The constructors and setName strip spaces from them, and toString joins them
	 * with commas.
	 */
	private String[] mNames;
	/**
	 * Index 0 holds the player who owns the game type (soloist, marriage or poverty player), or -1
	 * in a normal game. Index 1 holds the SOLO_* code, which stays SOLO_UNKNOWN until all
	 * reservations are resolved.
	 */
	private int[] mSolo;
	/**
	 * The mSolo pair of the previous deal, saved by shuffleAndServe before it resets mSolo.
	 */
	private int[] mSoloPreviousRound;
	/**
	 * The current trick as four slots filled in play order. Slot 0 holds the lead card, which
	 * decides the suit that has to be followed.
	 */
	private Card[] mStapel;
	/**
	 * All cards played this round, filled from index 0 in play order. placeCard scans it for a
	 * club queen played earlier.
	 */
	private Card[] mSchonAbgelegteKarten;
	/**
	 * Player whose card currently wins the trick, or -1 before the first card of a trick.
	 */
	private int mCurrentPlayerHighest;
	/**
	 * Card points won in tricks by each player in the current round.
	 */
	private int[] mPoints;
	/**
	 * Reservation of each player: -1 until declared, otherwise a SOLO_* code, with SOLO_NONE
	 * meaning no reservation.
	 */
	private int[] mVorbehalte;
	/**
	 * Per suit, an estimate in percent that a lead of that suit will be trumped. shuffleAndServe
	 * resets it and finishStack raises it after each non-trump trick.
	 */
	private int[] mFarbenStechWahrscheinlichkeit;
	/**
	 * Set to 1 at [player][suit] once that player has trumped a lead of that suit.
	 */
	private byte[][] mPlayerTrumpsColor;
	/**
	 * Index 0 holds the highest Re announcement (0 or positive) and index 1 the highest Kontra
	 * announcement (0 or negative). 0 means that party has announced nothing.
	 */
	private int[] mAnsagen;
	/**
	 * The last player of each party who announced, Re at index 0 and Kontra at index 1, or -1.
	 */
	private int[] mLetzteAnsage;
	/**
	 * Special points each player earned this round, for example for a fox, Charlie, doppelkopf or
	 * hearts around. At scoring they are netted per team.
	 */
	private int[] mSonderpunkte;
	/**
	 * Every dealt card at its deal position. The array has NUMBER_TOTAL_CARDS slots, and the
	 * trailing slots stay null without nines. The owner of a card is its possessor, and placeCard
	 * nulls the slot of a played card, so the round is over once every slot is null.
	 */
	private Card[] mHands;
	private int mPlayersTurn;
	/**
	 * 1-based number of the current trick; finishStack increments it.
	 */
	private int mTrickNumber;
	/**
	 * Trick in which the marriage was settled, either by a partner being found or by the marriage
	 * player going alone. It is 0 while still open, and kannAnsageMachen measures its announcement
	 * deadlines from it.
	 */
	private int mHochzeitDecisionStich;
	private boolean mIsEnd;
	/**
	 * Set by placeCard when the fourth card lands, and cleared by finishStack.
	 */
	private boolean mStackComplete;
	/**
	 * Player whose piglets are public, or -1 if none are.
	 */
	private int mPlayerWithPiglets;
	private int mPlayerWithHyperPiglets;
	/**
	 * Lets newBockRound add bock rounds only once per scored round, however many events trigger
	 * it.
	 */
	private boolean mBockRoundStartedThisRound;
	/**
	 * The string this state was restored from. It is passed into InvalidGameStateException so a
	 * failure can be reproduced.
	 */
	private String mLastImportState;
	/**
	 * Bock rounds still to come. Each scored round with FLAG_VARIANT_BUCK_ROUNDS on uses up one.
	 */
	private int mRemainingBockRounds;
	/**
	 * True for a round dealt again with the same cards. Such a round changes no score and starts
	 * no bock rounds.
	 */
	private boolean mWithoutScoring;

	/**
	 * Read through isVariant, so a flag counts only when all of its bits are set in the mask.
	 */
	private int mVarianten; // bitmask of FLAG_VARIANT_* and FLAG_SHOW_* values

	/**
	 * Length of each row of mScoreHistory.
	 */
	private static final int SCORE_HISTORY_NUMBER_OF_ROUNDS = 40;

	/**
	 * Size of the array getCardsArray returns. A dealt hand has at most this many cards.
	 */
	public static final int CARDS_PER_PLAYER = 12;

	/**
	 * Announcement levels. Re levels are positive and grow as the points promised to the opponents
	 * shrink, and Kontra uses the same magnitudes negated, so Math.abs compares the levels of both
	 * parties.
	 */
	public static final int ANNOUNCEMENT_RE_90 = 2;
	public static final int ANNOUNCEMENT_RE_60 = 3;
	public static final int ANNOUNCEMENT_RE_30 = 4;
	public static final int ANNOUNCEMENT_RE_0 = 5;

	public static final int ANNOUNCEMENT_CONTRA_90 = -2;
	public static final int ANNOUNCEMENT_CONTRA_60 = -3;
	public static final int ANNOUNCEMENT_CONTRA_30 = -4;
	public static final int ANNOUNCEMENT_CONTRA_0 = -5;

	/**
	 * A plain Re or Kontra announcement, level 1 in magnitude.
	 */
	public static final int ANNOUNCEMENT_RE = 1;
	public static final int ANNOUNCEMENT_CONTRA = -1;

	/**
	 * Teams are compared by sign: >= 1 counts as Re (TEAM_MARRIAGE and TEAM_POVERTY included), <=
	 * -1 as Kontra, and 0 means unknown.
	 */
	public static final int TEAM_NONE = 0;
	public static final int TEAM_RE = 1;
	public static final int TEAM_MARRIAGE = 2;
	public static final int TEAM_POVERTY = 3;
	public static final int TEAM_CONTRA = -1;

	public static final int NUMBER_OF_PLAYERS = 4;

	/**
	 * Game type codes stored in mSolo[1] and mVorbehalte. isRealSolo separates the solos from the
	 * normal game, marriage, poverty, discard and unknown.
	 */
	public static final int SOLO_NONE = 0;
	public static final int SOLO_SUIT_SOLO_DIAMONDS = 2;
	public static final int SOLO_SUIT_SOLO_HEARTS = 3;
	public static final int SOLO_SUIT_SOLO_SPADES = 4;
	public static final int SOLO_SUIT_SOLO_CLUBS = 5;
	public static final int SOLO_MARRIAGE = 1;
	public static final int SOLO_QUEENS = 6;
	public static final int SOLO_JACKS = 7;
	public static final int SOLO_FLESHLESS = 8;
	public static final int SOLO_JACKS_AND_QUEENS = 9;
	public static final int SOLO_PICTURES = 10;
	public static final int SOLO_KINGS = 11;
	public static final int SOLO_POVERTY = 12;
	public static final int SOLO_DISCARD = 13;
	public static final int SOLO_UNKNOWN = -1;
	/**
	 * Largest number of cards in a poverty swap; the offer arrays are sized by it.
	 */
	public static final int MAX_SWAP_CARDS = 5;
	/**
	 * Lower bound of the swap count returned by getArmutSwapCardCount.
	 */
	public static final int MAX_SWAP_CARDS_TRUMP = 3;

	/**
	 * Bit flags combined into mVarianten. Each one is a distinct power of two, so the flags can be
	 * or'ed together and tested independently.
	 */
	public static final int FLAG_VARIANT_TEN_OF_HEARTS_FOLLOWS_SUIT = 1;
	public static final int FLAG_VARIANT_WITHOUT_NINES = 2;
	public static final int FLAG_VARIANT_SECOND_MISTRESS_TRUMPS = 4;
	public static final int FLAG_VARIANT_PIGLET = 8;
	public static final int FLAG_VARIANT_START_IN_SOLO = 16;
	public static final int FLAG_VARIANT_POVERTY = 32;
	public static final int FLAG_VARIANT_FOX_AT_END = 64;
	public static final int FLAG_VARIANT_CATCH_CHARLIE = 128;
	public static final int FLAG_VARIANT_JACKS_AND_QUEENS_SOLO = 256;
	public static final int FLAG_VARIANT_PICTURE_SOLO = 512;
	public static final int FLAG_VARIANT_STRICT_SUIT_SOLO = 65536;
	public static final int FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE = 1024;
	public static final int FLAG_VARIANT_TEN_OF_DIAMONDS_ATOP = 2048;
	public static final int FLAG_VARIANT_MANDATORY_ANNOUNCEMENT = 16384;
	public static final int FLAG_VARIANT_HEARTS_AROUND = 32768;
	public static final int FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK = 262144;
	public static final int FLAG_VARIANT_BUCK_ROUNDS = 131072;
	public static final int FLAG_VARIANT_MARRIAGE_LATE_ANNOUNCEMENTS = 524288;
	public static final int FLAG_VARIANT_ANNOUNCE_PIGLETS = 1048576;
	public static final int FLAG_VARIANT_KINGS_SOLO = 2097152;
	public static final int FLAG_VARIANT_RE_CONTRA_DOUBLE = 4194304;
	public static final int FLAG_VARIANT_KING_OF_DIAMONDS_ATOP = 8388608;
	public static final int FLAG_VARIANT_DISCARD_AND_RESHUFFLE = 33554432;
	public static final int FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA = 67108864;
	public static final int FLAG_VARIANT_POVERTY_WITH_FOXES = 16777216;
	public static final int FLAG_VARIANT_HYPER_PIGLET = 134217728;
	/**
	 * isVariant(x, FLAG_VARIANT_NONE) is true for any x, because x & 0 equals 0.
	 */
	public static final int FLAG_VARIANT_NONE = 0;
	public static final int FLAG_SHOW_ROUNDPOINTS = 4096;
	public static final int FLAG_SHOW_ANIMATIONS = 8192;

	// Number of cards in the full deck
	public static final int NUMBER_TOTAL_CARDS = 48;

	/**
	 * Deck ids. isFrenchDeck treats CARD_DECK_MODERN and CARD_DECK_ASSFRENCH as French and the
	 * other two as German.
	 */
	public static final int CARD_DECK_MODERN = 1;
	public static final int CARD_DECK_GERMAN = 2;
	public static final int CARD_DECK_ASSFRENCH = 3;
	public static final int CARD_DECK_ASSGERMAN = 4;

	/**
	 * Separates the fields of the string form. STRINGIFICATION_PARTS is the smallest field count
	 * the parser accepts, and fields from index 39 on are optional.
	 */
	private static final String STRINGIFICATION_DELIMITER = "§";
	private static final int STRINGIFICATION_PARTS = 39;

	/**
	 * Helpers that move the dealer index mGeber of a given state.
	 */
	private static class Dealer {

		private static void setNext(GameState g) {
			g.mGeber = getNextPlayerId(g.mGeber);
		}

		private static void setPrevious(GameState g) {
			// Adding NUMBER_OF_PLAYERS before the modulo keeps the result non-negative, so dealer
			// 0 becomes 3.
			g.mGeber = (g.mGeber - 1 + NUMBER_OF_PLAYERS) % NUMBER_OF_PLAYERS;
		}

		private static void setRandom(GameState g) {
			// Math.random() lies in [0, 1), so the floor of four times it is 0, 1, 2 or 3.
			g.mGeber = (int) Math.floor(Math.random()
					* 4.0);
		}
	}

	public boolean playerLeaving() {
		// True as soon as any slot of mPlayersLeaving is 1.
		for (int i = 0; i < 4; i++)
			if (mPlayersLeaving[i] == 1)
				return true;
		return false;
	}

	public static boolean isRealSolo(int soloArt) {
		// False for the normal game, marriage, poverty, discard and an unknown type. All other
		// codes are solos played by one player against three.
		return soloArt != SOLO_UNKNOWN && soloArt != SOLO_NONE && soloArt != SOLO_MARRIAGE
				&& soloArt != SOLO_POVERTY
				&& soloArt != SOLO_DISCARD;
	}

	/**
	 * Fills the list of all cards of the deck according to the given variants.
	 */
	private void finishInit(int varianten) {
		// Adds NUMBER_OF_INSTANCES_PER_CARD copies of each suit and rank to mAllCards without
		// clearing it first, so each constructor calls it once. The restoring constructors build
		// new Card objects here, separate from the cards they read into mHands.
		for (int copy = 0; copy < Card.NUMBER_OF_INSTANCES_PER_CARD; copy++) {
			for (int farbe = 0; farbe < Card.NUMBER_OF_SUITS; farbe++) {
				for (int rank = 0; rank < Card.NUMBER_OF_SYMBOLS; rank++) {
					// Playing without nines leaves them out of the deck:
					if (rank == Card.RANK_NINE && isVariant(varianten, FLAG_VARIANT_WITHOUT_NINES))
						continue;

					mAllCards.add(new Card(farbe, rank));
				}
			}
		}
	}

	/**
	 * Base constructor shared by all other constructors. It sizes the arrays that do not depend on
	 * the deal.
	 */
	private GameState() {
		mScoreHistory = new int[NUMBER_OF_PLAYERS][SCORE_HISTORY_NUMBER_OF_ROUNDS];
		mPlacedCardSequence = new Card[NUMBER_TOTAL_CARDS];
		mContinuedFromRound = -1;
		mArmutSwapOffers = new Card[NUMBER_OF_PLAYERS][MAX_SWAP_CARDS];
		mAllCards = new ArrayList<>();
	}

	public void setPlayerLeaving(int player) {
		// Indices outside 0 to 3 are ignored.
		if (player >= 0 && player <= 3)
			mPlayersLeaving[player] = 1;
	}

	public int getTricksPerRound() {
		// 48 cards make 12 tricks of four; without nines 40 cards make 10.
		if (isVariant(mVarianten, FLAG_VARIANT_WITHOUT_NINES))
			return 10;
		return 12;
	}

	public int getTricksLeft() {
		// mTrickNumber is 1-based, so with 12 tricks this gives 12 at trick 1 and 1 at trick 12.
		return getTricksPerRound() + 1 - mTrickNumber;
	}

	public boolean isLastTrick() {
		return getTricksLeft() == 1;
	}

	public boolean playerLeaving(int player) {
		// Out-of-range players count as not leaving.
		if (player < 0 || player > 3)
			return false;
		return mPlayersLeaving[player] == 1;
	}

	public void setUICallback(UICallback c) {
		mUICallback = c;
	}

	/**
	 * Check if the current trick is at least a jack.
	 * 
	 * @return True if so, false otherwise.
	 */
	public boolean hasTrickAtLeastJack() {
		// Uses the strength scale of Card, so a jack of diamonds or anything stronger counts.
		return getCurrentHighestCardStrength() >= Card.STRENGTH_JACK_OF_DIAMONDS;
	}

	/**
	 * Sets the team of player as seen by each listed perspective player, then notifies the UI
	 * once. Passing 0, 1, 2, 3 makes the team public.
	 */
	private void updateObviousTeams(int player, int newTeam, int... perspective) {
		for (int v : perspective) {
			mObviousPlayersTeams[v][player] = newTeam;
		}
		if (mUICallback != null) {
			mUICallback.onTeamPointsChange();
		}
	}

	public boolean marriageIsDetermined() {
		// Needs both a decision trick and a game type that is still marriage. Once a lone marriage
		// player has turned the game into a diamonds solo, this returns false.
		return mHochzeitDecisionStich > 0 && getSoloArt() == SOLO_MARRIAGE;
	}

	/**
	 * A hash that identifies a certain stack by the players whose cards lie on
	 * it.
	 * 
	 * @return A hash that identifies the current stack.
	 */
	public String getStackHash() {
		// Example: cards of players 2, 3 and 0 in that order give "S230". Two equal hashes mean
		// the same players contributed in the same order.
		StringBuilder out = new StringBuilder("S");
		for (int i = 0; i < mStapel.length; i++) {
			if (mStapel[i] != null) {
				out.append(mStapel[i].getPossessor());
			}
		}
		return out.toString();
	}

	public int getCurrentHighestCardStrength() {
		// Finds the card of mCurrentPlayerHighest in the trick and rates it against the led suit,
		// or against -1 when trump was led. Returns 0 for an empty trick or when no card of that
		// player lies in it.
		int nStapel = mStapel.length;
		if (mStapel[0] != null) {
			int requiredSuit = mStapel[0].getSuit();
			boolean compareTrump = mStapel[0].isTrump(-1,
					getSoloArt(), mVarianten);
			if (compareTrump) {
				requiredSuit = -1;
			}

			for (int j = 0; j < nStapel; j++) {
				if (mStapel[j] != null) {
					if (mStapel[j].getPossessor() == mCurrentPlayerHighest) {
						return mStapel[j].getStrength(getSoloArt(),
								mVarianten, requiredSuit);
					}
				}
			}
		}
		return 0;
	}

	public boolean currentHighestIsSameTeam(int player) {
		// With no winning card yet, or no player given, nobody counts as the same team.
		if (mCurrentPlayerHighest == -1 || player == -1)
			return false;

		return playersSameTeam(player, mCurrentPlayerHighest, false);
	}

	public boolean playersSameTeam(int self, int other, boolean omniscience) {
		// Compares the true team of self with other's team as self sees it (or the true team with
		// omniscience). Only the signs matter, so marriage 2 and Re 1 match. An unknown team (0)
		// gives false, and without omniscience an out-of-range self makes the lookup return 0 and
		// so false.
		if (other < 0 || other > 3)
			return false;

		int obviousOtherTeam = getPlayersTeam(other, omniscience, self);
		if (obviousOtherTeam == 0) {
			return false;
		} else if (self < 0 || self > 3) {
			self = mPlayersTurn;
		}
		if (obviousOtherTeam >= 1 && mPlayersTeams[self] >= 1)
			return true;
		if (obviousOtherTeam <= -1 && mPlayersTeams[self] <= -1)
			return true;

		return false;
	}

	public static boolean isVariant(int variantenList, int variante) {
		// All bits of variante must be set in variantenList. For the single-bit flags this is a
		// plain bit test.
		return (variantenList & variante) == variante;
	}

	public GameState(String[] names, int varianten, boolean randomStarter, Random rnd) {
		this();

		// Removes all spaces from each name and keeps the passed array itself. With any other
		// array length all four names are empty.
		if (names.length == NUMBER_OF_PLAYERS) {
			names[0] = names[0].replaceAll(" ", "");
			names[1] = names[1].replaceAll(" ", "");
			names[2] = names[2].replaceAll(" ", "");
			names[3] = names[3].replaceAll(" ", "");
			mNames = names;
		} else {
			mNames = new String[] { "", "", "", "" };
		}

		mVarianten = varianten;
		// Without a random starter the dealer stays at 0, the default of the field.
		if (randomStarter) {
			Dealer.setRandom(this);
		}

		// The deck has to exist before the first deal, because shuffleAndServe shuffles mAllCards.
		finishInit(mVarianten);
		shuffleAndServe(rnd, false);
	}

	public boolean allReservationsDeclared() {
		// True only once all four players have declared, SOLO_NONE included.
		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
			if (!hasAnnouncedReservation(p))
				return false;
		}
		return true;
	}

	public int getAnnouncedReservation(int player) {
		// Like the other player lookups, an index outside 0 to 3 stands for the player whose turn
		// it is.
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}
		return mVorbehalte[player];
	}

	public boolean hasAnnouncedReservation(int player) {
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}
		return mVorbehalte[player] != -1;
	}

	public boolean hasAnnouncedReservation(int player, int vorbehalt) {
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}
		return mVorbehalte[player] == vorbehalt;
	}

	/**
	 * SOLO_NONE and any solo without a variant flag are always allowed. Marriage requires both
	 * club queens (team value 2 from the deal). Solo variants are read from mVarianten, while the
	 * poverty swap count and the discard check use the passed varianten.
	 */
	public boolean kannVorbehaltSagen(int player, int vorbehalt, int varianten) {
		// Marriage only for a player holding both queens of clubs
		if (vorbehalt == SOLO_NONE)
			return true;
		else if (vorbehalt == SOLO_MARRIAGE) {
			return mPlayersTeams[player] == TEAM_MARRIAGE;
		} else if (vorbehalt == SOLO_JACKS_AND_QUEENS) {
			return isVariant(mVarianten,FLAG_VARIANT_JACKS_AND_QUEENS_SOLO);
		} else if (vorbehalt == SOLO_KINGS) {
			return isVariant(mVarianten,FLAG_VARIANT_KINGS_SOLO);
		} else if (vorbehalt == SOLO_PICTURES) {
			return isVariant(mVarianten,FLAG_VARIANT_PICTURE_SOLO);
		} else if (vorbehalt == SOLO_POVERTY) {
			if (!isVariant(mVarianten, FLAG_VARIANT_POVERTY))
				return false;
			else
				return getArmutSwapCardCount(player, varianten) > 0;
		} else if (vorbehalt == SOLO_DISCARD) {
			return mayDiscardCards(player, varianten);
		} else
			return true;
	}

	/**
	 * Discarding needs its variant and a scored round. The player must then hold at least five
	 * cards of the counted rank, or no card stronger than a jack of diamonds in a normal game.
	 * Example: with nines, two nines and a club queen fail; five nines pass whatever else is held.
	 */
	private boolean mayDiscardCards(int player, int varianten) {
		if (!isVariant(varianten, FLAG_VARIANT_DISCARD_AND_RESHUFFLE))
			return false;
		if (isWithoutScoring())
			return false;
		
		if (player < 0 || player > 3)
			return false;

		// Counted rank: nines, or kings when playing without nines
		int throwRank = Card.RANK_NINE;
		if (isVariant(varianten, FLAG_VARIANT_WITHOUT_NINES))
			throwRank = Card.RANK_KING;

		int nCountedRank = 0;
		int bestStrength = 0;
		List<Card> cards = getCards(player);
		for (Card card : cards) {
			if (card == null)
				continue;
			if (card.getRank() == throwRank)
				nCountedRank += 1;
			int currentStrength = card.getStrength(SOLO_NONE, varianten,
					-1);
			if (currentStrength > bestStrength)
				bestStrength = currentStrength;
		}
		if (nCountedRank < 5 && bestStrength > Card.STRENGTH_JACK_OF_DIAMONDS)
			return false;
		return true;
	}

	/**
	 * Checks whether piglets can exist in the given game type.
	 * 
	 * @param soloArt
	 * @return True if piglets count in this game type, false otherwise.
	 */
	public static boolean isSchweinSpiel(int soloArt) {
		// Piglets count in the normal game, marriage, poverty, discard and a diamonds solo. Solos
		// that change which cards are trump or drop trumps are excluded.
		return soloArt != SOLO_QUEENS 
				&& soloArt != SOLO_JACKS
				&& soloArt != SOLO_FLESHLESS
				&& soloArt != SOLO_JACKS_AND_QUEENS
				&& soloArt != SOLO_KINGS
				&& soloArt != SOLO_PICTURES
				&& soloArt != SOLO_SUIT_SOLO_HEARTS
				&& soloArt != SOLO_SUIT_SOLO_SPADES
				&& soloArt != SOLO_SUIT_SOLO_CLUBS;
	}

	public boolean vorbehaltSagen(int player, int vorbehalt, boolean isFrenchDeck, Context context, int varianten) {
		// Each player declares once; a second call for the same player returns false and changes
		// nothing.
		if (mVorbehalte[player] != -1)
			return false;

		mVorbehalte[player] = vorbehalt;
		
		if (mUICallback != null) {
			mUICallback.onPlayerTeamChange(player, 0, 0);
		}

		// Wait until all reservations are declared
		int firstWish_solo = -1;
		int firstWish_solo_type = -1;
		int firstWish_schmeissen = -1;
		int firstWish_armut = -1;
		int firstWish_hochzeit = -1;
		// While any reservation is missing nothing is resolved. The call still returns true
		// because the reservation was recorded.
		if (mVorbehalte[0] == -1 || mVorbehalte[1] == -1
				|| mVorbehalte[2] == -1 || mVorbehalte[3] == -1) {
			return true;
		} else { // Alle Vorbehalte sind da => Spiel beginnt
			// Find the first player in turn order for each kind of reservation:
			for (int i = mPlayersTurn; i < mPlayersTurn + 4; i++) {
				if (mVorbehalte[i % NUMBER_OF_PLAYERS] == SOLO_MARRIAGE
						&& firstWish_hochzeit == -1) {
					firstWish_hochzeit = i % NUMBER_OF_PLAYERS;
				} else if (mVorbehalte[i % NUMBER_OF_PLAYERS] == SOLO_DISCARD
						&& firstWish_schmeissen == -1) {
					firstWish_schmeissen = i % NUMBER_OF_PLAYERS;
				} else if (mVorbehalte[i % NUMBER_OF_PLAYERS] == SOLO_POVERTY
						&& firstWish_armut == -1) {
					firstWish_armut = i % NUMBER_OF_PLAYERS;
				} else {
					if (isRealSolo(mVorbehalte[i % NUMBER_OF_PLAYERS])
							&& firstWish_solo == -1) {
						firstWish_solo = i % NUMBER_OF_PLAYERS;
						firstWish_solo_type = mVorbehalte[i
								% NUMBER_OF_PLAYERS];
					}
				}
			}
		}

		// Solo: the soloist alone becomes Re, the others Kontra, and every view learns it at once.
		if (firstWish_solo != -1) {
			for (int k = 0; k < NUMBER_OF_PLAYERS; k++) {
				if (k == firstWish_solo) {// Solo-Spieler
					mPlayersTeams[k] = TEAM_RE;
					updateObviousTeams(k, TEAM_RE, 0, 1, 2, 3);
				} else {
					mPlayersTeams[k] = TEAM_CONTRA;
					updateObviousTeams(k, TEAM_CONTRA, 0, 1, 2, 3);
				}
			}
			setSolo(firstWish_solo, firstWish_solo_type);

			// The soloist leads the first trick. The dealer steps back one so that Dealer.setNext
			// at the end of the round returns it to the same player.
			if (isVariant(mVarianten, FLAG_VARIANT_START_IN_SOLO)) {
				setPlayersTurn(firstWish_solo);
				Dealer.setPrevious(this);
			}

			String soloName = soloToString(firstWish_solo_type, isFrenchDeck,
					context);
			if (soloName != null && mRoundLog != null && context != null
					&& mNames != null) {
				mRoundLog.append(context.getString(R.string.report_item_solo_x,
						mNames[firstWish_solo], soloName));
			}
			// The team list goes into the log only after the solo line, so the report shows the
			// game type first.
			writeTeamsToRoundLog(context);
		} else {
			// A discard is only reported to the UI here; the caller is left to redeal.
			if (firstWish_schmeissen != -1) {
				if (mUICallback != null) {
					mUICallback.onDiscard(firstWish_schmeissen, mNames[firstWish_schmeissen]);
				}
			} else if (firstWish_armut != -1) {
				// Poverty: the offerer and the swap count are stored before the UI is asked. The
				// count stays frozen for the rest of the offer, and the first player asked is the
				// one after the offerer.
				mArmutOfferer = firstWish_armut;
				
				if (mRoundLog != null && context != null
						&& mNames != null) {
					mRoundLog.append(context.getString(R.string.report_item_armut_angebot_x,
							mNames[firstWish_armut]));
				}
				int swapCardCount = getArmutSwapCardCount(firstWish_armut, varianten);
				mArmutPendingSwapCardCount = swapCardCount;
				
				if (mUICallback != null) {
					mUICallback.onArmutAngebot((firstWish_armut + 1) % 4, firstWish_armut, mNames[firstWish_armut], swapCardCount, mArmutSwapOffers[firstWish_armut]);
				}
			} else if (firstWish_hochzeit != -1) {
				// Marriage: the marriage player's team becomes public as TEAM_MARRIAGE.
				// mPlayersTeams already holds 2 for that player from the deal, and a partner is
				// found later in finishStack.
				for (int k = 0; k < NUMBER_OF_PLAYERS; k++) {
					if (k == firstWish_hochzeit) {
						updateObviousTeams(k, TEAM_MARRIAGE, 0, 1, 2, 3);
					}
				}
				setSolo(firstWish_hochzeit, SOLO_MARRIAGE);

				if (mRoundLog != null && context != null
						&& mNames != null) {
					mRoundLog.append(context.getString(R.string.report_item_marriage_x,
							mNames[firstWish_hochzeit]));
				}
			} else {
				// No reservation at all: a normal game, with mSolo[0] left at -1 and the teams
				// from the club queens.
				mSolo[1] = SOLO_NONE;
				writeTeamsToRoundLog(context);
			}
		}

		// Runs after the game type is set, because whether a card is a piglet depends on it.
		schweinAnsagen();

		return true;
	}

	/**
	 * Let a player's (hyper)piglets be visible, i.e. tell the game to display them.
	 * 
	 * @param activatePiglets
	 *            True if only making a piglet public, false if making a
	 *            hyperpiglet public
	 * @param playerID
	 *            The ID of the player that owns the (hyper)piglet
	 */
	private void makePigletsPublic(boolean activatePiglets, int playerID) {
		// Publishing the piglets also searches for hyperpiglet pairs. Publishing hyperpiglets only
		// records the player.
		if (activatePiglets) {
			mPlayerWithPiglets = playerID;
			checkForPiglets(false);
		} else {
			mPlayerWithHyperPiglets = playerID;
		}
	}

	private void schweinAnsagen() {
		// Hyperpiglets are announced only when some piglets were found, since the second loop runs
		// only then.
		if (!isVariant(mVarianten, FLAG_VARIANT_ANNOUNCE_PIGLETS))
			return;

		boolean foundPiglets = false;
		for (Card card : mHands) {
			if (card != null && card.isPiglet(getSoloArt())) {
				makePigletsPublic(true, card.getPossessor());
				foundPiglets = true;
			}
		}

		if (!foundPiglets)
			return;

		for (Card card : mHands) {
			if (card != null && card.isHyperSchwein(getSoloArt())) {
				makePigletsPublic(false, card.getPossessor());
			}
		}

	}

	public int getArmutSwapCardCount(int player, int varianten) {
		// Counts trumps of a normal game in the player's hand; with POVERTY_WITH_FOXES, foxes are
		// counted apart and not as trump. More than three trumps means no poverty (0). Otherwise
		// the count is at least MAX_SWAP_CARDS_TRUMP. Example: 2 trumps and 2 foxes give max(3, 4)
		// = 4; 1 trump and no fox give 3.
		if (player < 0 || player > 3)
			return 0;

		// Once an offer is open the stored count wins, so the count does not change as cards
		// change owner.
		if (mArmutPendingSwapCardCount > 0)
			return mArmutPendingSwapCardCount;

		int nTrump = 0;
		int nFoxes = 0;
		List<Card> cards = getCards(player);
		for (Card card : cards) {
			if (card == null)
				continue;
			if (card.isFox(SOLO_NONE)
					&& isVariant(varianten, FLAG_VARIANT_POVERTY_WITH_FOXES)) {
				nFoxes++;
			} else if (card.isTrump(-1, SOLO_NONE,
					mVarianten)) {
				nTrump++;
			}
		}
		if (nTrump > 3)
			return 0;

		return Math.max(MAX_SWAP_CARDS_TRUMP, nTrump + nFoxes);
	}

	public Card[] getRecommendedSwapCards(int player, boolean isAcceptor, int varianten) {
		// Sorts a fresh copy of the player's cards by normal-game strength. The acceptor's cards
		// are taken from the end of the sorted list and the offerer's from the start. The array is
		// always MAX_SWAP_CARDS long, with trailing nulls when fewer cards are needed.
		if (player < 0 || player > 3)
			return null;

		List<Card> playerCards = getCards(player);
		int nPlayerCards = playerCards.size();
		int nRequiredCards = isAcceptor ? getRequiredSwapCards(varianten)
				: getArmutSwapCardCount(player, varianten);

		// A hand smaller than the required count is reported with the trick, game count and stack
		// hash in the message.
		if (nPlayerCards < nRequiredCards)
			throw new RuntimeException("Not enough cards ("
					+ nPlayerCards + "/" + nRequiredCards + ") / Player "
					+ player + " / Stack " + mTrickNumber + " / Played "
					+ mGamesPlayedCount + " / Stack hash " + getStackHash());

		Card[] cards = new Card[MAX_SWAP_CARDS];
		Collections.sort(playerCards,
				Card.sortByStrength(SOLO_NONE, mVarianten));
		for (int c = 0; c < nRequiredCards; c++) {
			if (isAcceptor) {
				cards[c] = playerCards.get(nPlayerCards - c - 1);
			} else {
				cards[c] = playerCards.get(c);
			}
		}
		return cards;
	}

	public void setArmutSwapOffer(int player, Card[] offeredCards) {
		if (player < 0 || player > 3)
			return;

		// Stores the array itself; armutAnnehmen later matches its cards against mHands by
		// isSameAs.
		mArmutSwapOffers[player] = offeredCards;
	}

	public void armutAnnehmen(int acceptor, Card[] acceptorCards, Context context, int swapCardCount) {
		// Die Karten können nun getauscht werden:

		if (getSoloArt() != SOLO_UNKNOWN || mArmutSwapOffers[mArmutOfferer] == null)
			return;

		setSolo(mArmutOfferer, SOLO_POVERTY);

		// The trumps among the returned cards are counted only for the UI message.
		int trumpCardsCount = 0;
		for (Card returnedCard : acceptorCards) {
			if (returnedCard == null)
				continue;
			if (returnedCard.isTrump(-1,
					SOLO_NONE, mVarianten))
				trumpCardsCount++;
		}

		// The offered cards are looked up in mHands: after a Parcel the offer holds copies.
		for (Card initiatorCard : mArmutSwapOffers[mArmutOfferer]) {
			// Stops at the first card that matches and still belongs to the offerer, so of two
			// identical cards only one moves.
			for (int h = 0; initiatorCard != null && h < NUMBER_TOTAL_CARDS; h++) {
				if (initiatorCard.isSameAs(mHands[h]) && mHands[h].getPossessor() == mArmutOfferer) {
					mHands[h].setPossessor(acceptor);
					break;
				}
			}
		}

		// Returned cards get the offerer as owner directly, so they have to be the Card objects
		// held in mHands for the hand to change.
		for (Card acceptorCard : acceptorCards) {
			if (acceptorCard != null)
				acceptorCard.setPossessor(mArmutOfferer);
		}

		// Find newly visible (hyper)piglets:
		checkForPiglets(true);

		// Offerer TEAM_POVERTY (counted as Re), acceptor TEAM_RE, the other two Kontra, all made
		// public at once.
		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
			if (p == mArmutOfferer) {
				mPlayersTeams[p] = TEAM_POVERTY;
				updateObviousTeams(p, TEAM_POVERTY, 0, 1, 2, 3);
			} else if (p == acceptor) {
				mPlayersTeams[p] = TEAM_RE;
				updateObviousTeams(p, TEAM_RE, 0, 1, 2, 3);
			} else {
				mPlayersTeams[p] = TEAM_CONTRA;
				updateObviousTeams(p, TEAM_CONTRA, 0, 1, 2, 3);
			}
		}
		
		if (context != null) {
			mRoundLog.append(context.getString(R.string.report_item_armut_accept_x, mNames[acceptor]));
		}
		writeTeamsToRoundLog(context);
		
		if (mUICallback != null) {
			mUICallback.onArmutAccepted(mNames[acceptor],
					mNames[mArmutOfferer], swapCardCount, trumpCardsCount, mArmutOfferer, acceptorCards);
		}
	}

	public int getProbabilityThatSuitWillBeTrumped(int color, int soloArt) {
		// Starts from the suit estimate and adds 15 per card when the turn player holds more than
		// three non-trump cards of that suit. Example: estimate 20 and four own cards give 20 + 60
		// = 80.
		int percentage = mFarbenStechWahrscheinlichkeit[color];
		int ownCardsOfColor = 0;

		List<Card> ownCards = getCards(mPlayersTurn);
		for (Card card : ownCards) {
			// Only count own cards of that suit that are not trump:
			if (card.getSuit() != color
					|| card.isTrump(-1, soloArt,
							mVarianten))
				continue;

			ownCardsOfColor++;
		}

		if (ownCardsOfColor > 3)
			percentage += ownCardsOfColor * 15;
		return percentage;
	}

	public static String soloToString(int soloArt, boolean isFrenchDeck, Context context) {
		// Returns null for SOLO_NONE, for unknown codes and whenever context is null. Suit, queen,
		// jack, king and jack-and-queen solos have French and German deck names.
		String s = null;
		if (context != null) {
			switch (soloArt) {
			case SOLO_NONE:
				break;
			case SOLO_FLESHLESS:
				s = context.getString(R.string.solo_fleshless);
				break;
			case SOLO_SUIT_SOLO_DIAMONDS:
				s = isFrenchDeck ? context
						.getString(R.string.solo_color_diamonds) : context
						.getString(R.string.solo_color_diamonds_german);
				break;
			case SOLO_SUIT_SOLO_HEARTS:
				s = isFrenchDeck ? context.getString(R.string.solo_color_hearts)
						: context
								.getString(R.string.solo_color_hearts_german);
				break;
			case SOLO_SUIT_SOLO_SPADES:
				s = isFrenchDeck ? context.getString(R.string.solo_color_spades)
						: context.getString(R.string.solo_color_spades_german);
				break;
			case SOLO_SUIT_SOLO_CLUBS:
				s = isFrenchDeck ? context.getString(R.string.solo_color_clubs)
						: context.getString(R.string.solo_color_clubs_german);
				break;
			case SOLO_MARRIAGE:
				s = context.getString(R.string.solo_marriage);
				break;
			case SOLO_POVERTY:
				s = context.getString(R.string.solo_armut);
				break;
			case SOLO_DISCARD:
				s = context.getString(R.string.solo_schmeissen);
				break;
			case SOLO_QUEENS:
				s = isFrenchDeck ? context.getString(R.string.solo_queens)
						: context.getString(R.string.solo_queens_german);
				break;
			case SOLO_JACKS:
				s = isFrenchDeck ? context.getString(R.string.solo_jacks)
						: context.getString(R.string.solo_jacks_german);
				break;
			case SOLO_KINGS:
				s = isFrenchDeck ? context.getString(R.string.solo_koenig)
						: context.getString(R.string.solo_koenig_german);
				break;
			case SOLO_PICTURES:
				s = context.getString(R.string.solo_koehler);
				break;
			case SOLO_JACKS_AND_QUEENS:
				s = isFrenchDeck ? context.getString(R.string.solo_jacks_queens)
						: context.getString(R.string.solo_jacks_queens_german);
				break;
			}
		}
		return s;
	}

	public static boolean isFrenchDeck(int blattID) {
		// True for CARD_DECK_MODERN and CARD_DECK_ASSFRENCH only.
		return blattID == CARD_DECK_MODERN || blattID == CARD_DECK_ASSFRENCH;
	}

	public int roundPointsToOverallPoints(int roundPoints, Context context) {
		// Positive results: Re wins, negative results: Kontra wins, 0: no
		// winner. Kontra winning outside a solo or poverty earns one special
		// point for Kontra.
		int gamePoints = 4;
		// Examples: 240 gives 5. 190 gives 3, or -1 when Re had announced RE_30 and so missed its
		// own target. 130 gives 1.
		if (roundPoints >= 240) {
			gamePoints = 5;
		} else if (roundPoints > 210) {
			if (mAnsagen[0] >= ANNOUNCEMENT_RE_0)
				gamePoints = -1;
		} else if (roundPoints > 180) {
			if (mAnsagen[0] >= ANNOUNCEMENT_RE_30)
				gamePoints = -1;
			else
				gamePoints = 3;
		} else if (roundPoints > 150) {
			if (mAnsagen[0] >= ANNOUNCEMENT_RE_60)
				gamePoints = -1;
			else
				gamePoints = 2;
		} else if (roundPoints > 120
				|| (roundPoints == 120 && mAnsagen[0] == 0 && mAnsagen[1] < 0)) {
			// Exactly 120 counts as a Re win only when Re announced nothing and Kontra did
			// announce.
			if (mAnsagen[0] >= ANNOUNCEMENT_RE_90)
				gamePoints = -1;
			else
				gamePoints = 1;
		} else if (roundPoints <= 0) {
			// Re took no points at all: Kontra wins 5. Outside solos and poverty, Kontra also gets
			// one special point.
			if (!isRealSolo(getSoloArt()) && getSoloArt() != SOLO_POVERTY) {
				// The special point goes to the lowest-indexed Kontra player only. At scoring,
				// points are summed per team, so the team receives it once.
				for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
					if (mPlayersTeams[p] <= -1) {
						mSonderpunkte[p]++;
						break;
					}
				}

				if (context != null)
					mRoundLog.append(context
							.getString(R.string.report_item_contra_wins_olds));
			}
			gamePoints = -5;
		} else if (roundPoints < 30) {
			// Kontra's announcement is negative, so "greater than" means Kontra did not promise
			// this much. Example: Re has 100 and Kontra said only Kontra (-1 > -2): Kontra wins 1.
			// Had Kontra said CONTRA_90 (-2), Re would win 1.
			if (mAnsagen[1] > ANNOUNCEMENT_CONTRA_0) {
				if (!isRealSolo(getSoloArt()) && getSoloArt() != SOLO_POVERTY) {
					for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
						if (mPlayersTeams[p] <= -1) {
							mSonderpunkte[p]++;
							break;
						}
					}

					if (context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_contra_wins_olds));
				}
				gamePoints = -4;
			} else {
				gamePoints = 1;
			}
		} else if (roundPoints < 60) {
			if (mAnsagen[1] > ANNOUNCEMENT_CONTRA_30) {
				if (!isRealSolo(getSoloArt()) && getSoloArt() != SOLO_POVERTY) {
					for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
						if (mPlayersTeams[p] <= -1) {
							mSonderpunkte[p]++;
							break;
						}
					}

					if (context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_contra_wins_olds));
				}
				gamePoints = -3;
			} else {
				gamePoints = 1;
			}
		} else if (roundPoints < 90) {
			if (mAnsagen[1] > ANNOUNCEMENT_CONTRA_60) {
				if (!isRealSolo(getSoloArt()) && getSoloArt() != SOLO_POVERTY) {
					for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
						if (mPlayersTeams[p] <= -1) {
							mSonderpunkte[p]++;
							break;
						}
					}

					if (context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_contra_wins_olds));
				}
				gamePoints = -2;
			} else {
				gamePoints = 1;
			}
		} else if (roundPoints <= 120) {
			// At exactly 120, Kontra wins when Kontra announced nothing or Re made any
			// announcement.
			if ((roundPoints < 120 && mAnsagen[1] > ANNOUNCEMENT_CONTRA_90)
					|| (roundPoints == 120 && (mAnsagen[1] == 0 || mAnsagen[0] > 0))) {
				if (!isRealSolo(getSoloArt()) && getSoloArt() != SOLO_POVERTY) {
					for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
						if (mPlayersTeams[p] <= -1) {
							mSonderpunkte[p]++;
							break;
						}
					}

					if (context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_contra_wins_olds));
				}
				gamePoints = -1;
			} else {
				gamePoints = 1;
			}
		} else {
			if (context != null)
				mRoundLog.append(context
						.getString(R.string.report_item_no_winner));
			gamePoints = 0;
		}
		return gamePoints;
	}

	public int getScoreHistory(int playerId, int round) {
		// round indexes the rolling window: 0 is the oldest entry and
		// SCORE_HISTORY_NUMBER_OF_ROUNDS - 1 the newest.
		return mScoreHistory[playerId][round];
	}

	private void saveScoreHistory(int playerId, int points) {
		// Rounds without scoring leave both the total and the history untouched.
		if (mWithoutScoring)
			return;

		this.mOverallPoints[playerId] += points;

		// shift by one to make space for latest entry:
		int n = mScoreHistory[playerId].length - 1;
		for (int i = 0; i < n; i++) {
			mScoreHistory[playerId][i] = mScoreHistory[playerId][i + 1];
		}

		// save lastest entry:
		mScoreHistory[playerId][n] = this.mOverallPoints[playerId];
	}

	/**
	 * Scores the finished round (unless reshuffling or dealing the same cards
	 * again) and deals the next round.
	 * 
	 * @param randomNumberGenerator
	 *            Used to reshuffle.
	 * @param context
	 *            Used for personalization of round report.
	 * @param isReshuffling
	 *            Whether this is a re-shuffle.
	 * @param sameCardsAgain
	 *            Whether the cards of the last round are dealt again without
	 *            scoring.
	 * @return Text description of what happened in that round, or null if the
	 *         round was not scored.
	 */
	public String startNextRound(Random randomNumberGenerator, Context context,
			boolean isReshuffling, boolean sameCardsAgain) {
		String roundLogOutput = null;

		synchronized (mStartNewRoundLock) {
			// A reshuffle or a deal with the same cards skips all scoring and only deals again.
			if (!sameCardsAgain && !isReshuffling) {
				String winningParty = context != null ? context
						.getString(R.string.bid_re) : "Re";
				// Re's level minus Kontra's negative level adds both parties' announcement levels.
				// Example: Re said RE_90 (2) and Kontra nothing: 2, plus 1 for Re's announcement
				// gives 3.
				int pointsAnsagen = mAnsagen[0] - mAnsagen[1];
				int ansagenFactor = 1;
				// With RE_CONTRA_DOUBLE, each plain Re or Kontra doubles the result instead of
				// adding a point. Example: RE_90 alone gives 2 - 1 = 1 with factor 2.
				if (isVariant(mVarianten, FLAG_VARIANT_RE_CONTRA_DOUBLE)) {
					if (mAnsagen[0] > 0) {
						pointsAnsagen--;
						ansagenFactor *= 2;
					}
					if (mAnsagen[1] < 0) {
						pointsAnsagen--;
						ansagenFactor *= 2;
					}
				} else {
					if (mAnsagen[0] > 0)
						pointsAnsagen++;
					if (mAnsagen[1] < 0)
						pointsAnsagen++;
				}
				int sonderpunkteFactor = 1;
				// Taken before the counter is decremented, so the round that uses up the last bock
				// round is still doubled.
				boolean isBockRound = mRemainingBockRounds > 0
						&& isVariant(mVarianten, FLAG_VARIANT_BUCK_ROUNDS);

				if (!mWithoutScoring) {
					if (isVariant(mVarianten, FLAG_VARIANT_BUCK_ROUNDS)
							&& mRemainingBockRounds > 0)
						mRemainingBockRounds--;
					// Allows this round's scoring to start new bock rounds, once.
					mBockRoundStartedThisRound = false;
				}

				int pointsToAssign = 0;
				// Up to three winners; -1 marks an unused slot.
				int[] assignToPlayers = new int[3];

				// Each branch matches one layout of Re players (team >= 1) against Kontra and
				// scores Re's summed card points. Exactly 120 Re points start bock rounds. A
				// negative result makes the Kontra players the winners, flips the sign and sets
				// sonderpunkteFactor to -1.
				if (mPlayersTeams[0] >= 1) {
					if (mPlayersTeams[1] <= -1 && mPlayersTeams[2] <= -1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(
								mPoints[0], context);
						if (mPoints[0] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 0;
							assignToPlayers[1] = -1;
							assignToPlayers[2] = -1;
							// With BUCK_ROUNDS_AFTER_RE_CONTRA, winning against an announcement of
							// the losing party starts bock rounds.
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 1;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = 3;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					} else if (mPlayersTeams[1] >= 1 && mPlayersTeams[2] <= -1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[0]
								+ mPoints[1], context);
						if (mPoints[0] + mPoints[1] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 1;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 2;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}

					} else if (mPlayersTeams[1] <= -1 && mPlayersTeams[2] >= 1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[0]
								+ mPoints[2], context);
						if (mPoints[0] + mPoints[2] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 1;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					} else if (mPlayersTeams[1] <= -1 && mPlayersTeams[2] <= -1
							&& mPlayersTeams[3] >= 1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[0]
								+ mPoints[3], context);
						if (mPoints[0] + mPoints[3] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 1;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					}
				} else if (mPlayersTeams[1] >= 1) {
					if (mPlayersTeams[0] <= -1 && mPlayersTeams[2] <= -1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(
								mPoints[1], context);
						if (mPoints[1] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 1;
							assignToPlayers[1] = -1;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = 3;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					} else if (mPlayersTeams[0] <= -1 && mPlayersTeams[2] >= 1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[1]
								+ mPoints[2], context);
						if (mPoints[1] + mPoints[2] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 1;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}

					} else if (mPlayersTeams[0] <= -1 && mPlayersTeams[2] <= -1
							&& mPlayersTeams[3] >= 1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[1]
								+ mPoints[3], context);
						if (mPoints[1] + mPoints[3] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 1;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 2;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					}
				} else if (mPlayersTeams[2] >= 1) {
					if (mPlayersTeams[0] <= -1 && mPlayersTeams[1] <= -1
							&& mPlayersTeams[3] <= -1) {
						pointsToAssign = roundPointsToOverallPoints(
								mPoints[2], context);
						if (mPoints[2] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 2;
							assignToPlayers[1] = -1;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 1;
							assignToPlayers[2] = 3;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}

					} else if (mPlayersTeams[0] <= -1 && mPlayersTeams[1] <= -1
							&& mPlayersTeams[3] >= 1) {
						pointsToAssign = roundPointsToOverallPoints(mPoints[2]
								+ mPoints[3], context);
						if (mPoints[2] + mPoints[3] == 120)
							newBockRound();

						if (pointsToAssign >= 0) {
							assignToPlayers[0] = 2;
							assignToPlayers[1] = 3;
							assignToPlayers[2] = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[1] < 0)
								newBockRound();
						} else {
							winningParty = context != null ? context
									.getString(R.string.bid_kontra) : "Kontra";
							assignToPlayers[0] = 0;
							assignToPlayers[1] = 1;
							assignToPlayers[2] = -1;
							pointsToAssign *= -1;
							sonderpunkteFactor = -1;
							if (isVariant(mVarianten,
									FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
									&& mAnsagen[0] > 0)
								newBockRound();
						}
					}
				} else if (mPlayersTeams[3] >= 1) {
					pointsToAssign = roundPointsToOverallPoints(mPoints[3],
							context);
					if (mPoints[3] == 120)
						newBockRound();

					if (pointsToAssign >= 0) {
						assignToPlayers[0] = 3;
						assignToPlayers[1] = -1;
						assignToPlayers[2] = -1;
						if (isVariant(mVarianten,
								FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
								&& mAnsagen[1] < 0)
							newBockRound();
					} else {
						winningParty = context != null ? context
								.getString(R.string.bid_kontra) : "Kontra";
						assignToPlayers[0] = 0;
						assignToPlayers[1] = 1;
						assignToPlayers[2] = 2;
						pointsToAssign *= -1;
						sonderpunkteFactor = -1;
						if (isVariant(mVarianten,
								FLAG_VARIANT_BUCK_ROUNDS_AFTER_RE_CONTRA)
								&& mAnsagen[0] > 0)
							newBockRound();
					}
				}

				// Becomes 3 below when the soloist is among the winners. It only scales the total
				// shown in the log.
				int winnersSoloFactor = 1;
				if (isRealSolo(getSoloArt()) && context != null)
					mRoundLog.append(context
							.getString(R.string.report_item_solo_3x));

				if (isVariant(mVarianten, FLAG_VARIANT_RE_CONTRA_DOUBLE)) {
					if (mAnsagen[0] > 0 && context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_re_2x));
					if (mAnsagen[1] < 0 && context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_kontra_2x));
				}

				// Net special points from Re's side: Re players' counts minus Kontra's. The factor
				// turns this into the winners' side. Example: Re 1 and Kontra 2 with Kontra
				// winning give (1 - 2) * -1 = 1.
				int sonderpunkteTotal = 0;
				for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
					if (mPlayersTeams[p] <= -1) {
						sonderpunkteTotal -= mSonderpunkte[p];
					} else if (mPlayersTeams[p] >= 1) {
						sonderpunkteTotal += mSonderpunkte[p];
					}
				}
				sonderpunkteTotal *= sonderpunkteFactor;

				// points for "Bid"
				if (pointsToAssign == 0)
					pointsAnsagen = 0;

				// If the game result is zero, the announcement points are cleared first. Example:
				// game 1 plus announcements 3 with factor 1 gives 4, a bock round doubles that to
				// 8, and only then are the special points added, multiplied by the announcement
				// factor but not doubled.
				int newOverallPoints = (pointsToAssign + pointsAnsagen)
						* ansagenFactor;

				if (isBockRound) {
					newOverallPoints *= 2;
					if (context != null)
						mRoundLog.append(context
								.getString(R.string.report_item_bock_2x));
				}

				newOverallPoints += (sonderpunkteTotal * ansagenFactor);
				// A round worth zero points starts bock rounds:
				if (newOverallPoints == 0)
					newBockRound();

				// Each winner gains newOverallPoints and each loser loses it, with the soloist's
				// share tripled. Example: a soloist winning 4 gets +12 and each of the three
				// others -4, so the totals still sum to zero.
				int winningTeamCardPoints = 0;
				if (assignToPlayers[0] != -1) {
					int soloFactor = 1;
					if (isRealSolo(getSoloArt())
							&& assignToPlayers[0] == getSoloPlayer()) {
						soloFactor = 3;
						winnersSoloFactor = 3;
					}
					saveScoreHistory(assignToPlayers[0], newOverallPoints
							* soloFactor);
					// Sums the card points of the winners for the report line.
					winningTeamCardPoints += mPoints[assignToPlayers[0]];
				}
				if (assignToPlayers[1] != -1) {
					int soloFactor = 1;
					if (isRealSolo(getSoloArt())
							&& assignToPlayers[1] == getSoloPlayer()) {
						soloFactor = 3;
						winnersSoloFactor = 3;
					}
					saveScoreHistory(assignToPlayers[1], newOverallPoints
							* soloFactor);
					winningTeamCardPoints += mPoints[assignToPlayers[1]];
				}
				if (assignToPlayers[2] != -1) {
					int soloFactor = 1;
					if (isRealSolo(getSoloArt())
							&& assignToPlayers[2] == getSoloPlayer()) {
						soloFactor = 3;
						winnersSoloFactor = 3;
					}
					saveScoreHistory(assignToPlayers[2], newOverallPoints
							* soloFactor);
					winningTeamCardPoints += mPoints[assignToPlayers[2]];
				}

				// Every player not listed as a winner is a loser.
				for (int p = 0; p < 4; p++) {
					if (p == assignToPlayers[0] || p == assignToPlayers[1]
							|| p == assignToPlayers[2])
						continue;

					int soloFactor = isRealSolo(getSoloArt())
							&& p == getSoloPlayer() ? 3 : 1;
					saveScoreHistory(p, -newOverallPoints * soloFactor);
				}

				if (context != null) {
					String pointsStr = context.getResources()
							.getQuantityString(R.plurals.points,
									pointsToAssign, pointsToAssign);
					mRoundLog.append(String.format(
							context.getString(R.string.report_item_round_points),
							winningParty, winningTeamCardPoints, pointsStr));
				}

				if (sonderpunkteTotal != 0 && context != null) {
					String pointsStr = context.getResources()
							.getQuantityString(R.plurals.special_points,
									sonderpunkteTotal, sonderpunkteTotal);
					mRoundLog.append(String.format(context
							.getString(R.string.report_item_special_points), winningParty,
							pointsStr));
				}

				if (pointsAnsagen != 0 && context != null) {
					String pointsStr = context.getResources()
							.getQuantityString(R.plurals.points, pointsAnsagen,
									pointsAnsagen);
					mRoundLog.append(String.format(context
							.getString(R.string.report_item_bid_points), winningParty,
							pointsStr));
				}

				int totalPoints = newOverallPoints * winnersSoloFactor;
				if (context != null) {
					String pointsStr = context.getResources()
							.getQuantityString(R.plurals.points, totalPoints,
									totalPoints);
					mRoundLog
							.append(String.format(context.getString(R.string.report_item_total_points), pointsStr,
									winningParty));
					if (mRemainingBockRounds > 0
							&& isVariant(mVarianten, FLAG_VARIANT_BUCK_ROUNDS))
						mRoundLog.append(context
								.getString(R.string.report_item_next_is_bock));
				}

				// The dealer moves on only after a scored round; a same-cards deal steps it back
				// inside shuffleAndServe instead.
				Dealer.setNext(this);
				roundLogOutput = mRoundLog.toString();
				// Replaces the $0$ to $3$ placeholders written during the round with each player's
				// final team name. Placeholders name players, so the team is resolved only now.
				roundLogOutput = roundLogOutput
						.replace(getTeamPlaceHolder(0),
								getTeamName(mPlayersTeams[0], context));
				roundLogOutput = roundLogOutput
						.replace(getTeamPlaceHolder(1),
								getTeamName(mPlayersTeams[1], context));
				roundLogOutput = roundLogOutput
						.replace(getTeamPlaceHolder(2),
								getTeamName(mPlayersTeams[2], context));
				roundLogOutput = roundLogOutput
						.replace(getTeamPlaceHolder(3),
								getTeamName(mPlayersTeams[3], context));
			}

			// start new round
			if (sameCardsAgain)
				mWithoutScoring = true;
			else
				mWithoutScoring = false;
			// mWithoutScoring is set before dealing, so the next round knows it is unscored and
			// cannot change scores or bock rounds.
			shuffleAndServe(randomNumberGenerator, sameCardsAgain);
		} // synchronized
		
		return roundLogOutput;
	}

	private void newBockRound() {
		// Adds four bock rounds at most once per scored round. Example: a 120-point tie and a
		// zero-point round in the same scoring add 4, not 8.
		if (mWithoutScoring)
			return;

		if (isVariant(mVarianten, FLAG_VARIANT_BUCK_ROUNDS)
				&& !mBockRoundStartedThisRound) {
			mRemainingBockRounds += 4;
			mBockRoundStartedThisRound = true;
		}
	}

	public int getGamesPlayed() {
		return mGamesPlayedCount;
	}

	public boolean isEnd() {
		return mIsEnd;
	}

	public int getPoints(int player) {
		// -1 for an index outside 0 to 3.
		return (player >= 0 && player <= 3) ? mOverallPoints[player] : -1;
	}

	public int[] getPartners(int player) {
		// Returns up to two other players whose team, as player sees it, equals player's true team
		// exactly, filled from the left with -1 in unused slots. Marriage (2) and Re (1) do not
		// match here.
		int playersTeam = mPlayersTeams[player];
		int[] partners = new int[] { -1, -1 };

		for (int i = 0; i < 4; i++) {
			if (getPlayersTeam(i, player) != 0
					&& getPlayersTeam(i, player) == playersTeam && i != player) {
				for (int k = 0; k < 2; k++) {
					if (partners[k] == -1) {
						partners[k] = i;
						break;
					}
				}
			}
		}

		return partners;
	}

	public int getOpponentsPoints(int player) {
		if (player < 0 || player > 3)
			return -1;

		int opponentsPoints = 0;
		// Players whose team is unknown to player count as opponents. player's own points count
		// too while the game type is unknown, because every team reads 0 then.
		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {

			if (!playersSameTeam(player, p, false))
				opponentsPoints += mPoints[p];
		}
		return opponentsPoints;
	}

	public int getCurrentPoints(int player) {
		return (player >= 0 && player <= 3) ? mPoints[player] : -1;
	}

	public int getActivePlayer() {
		return mPlayersTurn;
	}

	/**
	 * Every change of turn goes through here, so the UI hears of each one.
	 */
	private void setPlayersTurn(int player) {
		mPlayersTurn = player;
		if (mUICallback != null) {
			mUICallback.onPlayersTurnChanged(player);
		}
	}

	public String getPlayerName(int player) {
		return (player >= 0 && player <= 3) ? mNames[player] : null;
	}

	public String[] getPlayerNames() {
		return mNames;
	}

	public Card[] getStapel() {
		return mStapel;
	}

	private int getCardsInTrick() {
		// Counts filled slots; slots fill in order, so this is also the index of the next free
		// slot.
		int nCards = mStapel.length;
		int counter = 0;
		for (int i = 0; i < nCards; i++) {
			if (mStapel[i] != null)
				counter++;
		}
		return counter;
	}

	public boolean isTrickEmpty() {
		return getCardsInTrick() == 0;
	}

	public Card[] getLastStich(int requestedStich) {
		// Tricks are numbered from 1 and read as four consecutive entries of the play history;
		// trick 3 is entries 8 to 11. Returns null if that trick is not complete yet.
		if (requestedStich < 1 || requestedStich > 12)
			return null;

		int cardsToSkip = (requestedStich - 1) * 4;

		Card[] stichCards = new Card[4];
		for (int c = 0; c < 4; c++) {
			if (mPlacedCardSequence[cardsToSkip + c] == null)
				return null;

			stichCards[c] = mPlacedCardSequence[cardsToSkip + c];
		}
		return stichCards;
	}

	/**
	 * Cards already played in this round.
	 * 
	 * @return Array of played cards; slots not filled yet are null.
	 */
	public Card[] getCardsAlreadyPlayed() {
		return mSchonAbgelegteKarten;
	}

	public List<Card> getCards(int player) {
		// Returns a new list in deal order each call, so sorting it leaves mHands unchanged.
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}

		List<Card> cards = new ArrayList<Card>();
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mHands[i] != null)
				if (mHands[i].getPossessor() == player)
					cards.add(mHands[i]);
		}
		return cards;
	}

	public Card[] getCardsArray(int player) {
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}

		// Always CARDS_PER_PLAYER long, with trailing nulls once cards have been played.
		Card[] cards = new Card[CARDS_PER_PLAYER];
		int counter = 0;
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mHands[i] != null)
				if (mHands[i].getPossessor() == player) {
					cards[counter] = mHands[i];
					counter++;
				}
		}
		return cards;
	}

	/** Checks whether the player still holds an ace of a suit with no chance of being trumped. */
	public boolean hasStillAcesToServe(int player, int soloArt) {
		Card[] cards = getCardsArray(player);
		int n = cards.length;
		for (int i = 0; i < n; i++) {
			if (cards[i] != null) {
				// An ace counts only while the trump estimate for its suit is 0. That estimate
				// also adds the turn player's own cards of the suit.
				if (cards[i].getRank() == Card.RANK_ACE
						&& getProbabilityThatSuitWillBeTrumped(
								cards[i].getSuit(), soloArt) == 0)
					return true;
			}
		}
		return false;
	}

	public int getTrickNumber() {
		return mTrickNumber;
	}

	public static String getTeamName(int teamID, Context context) {
		// Any positive team, marriage and poverty included, is named Re; 0 and below are named
		// Kontra.
		if (teamID > 0)
			return context != null ? context.getString(R.string.bid_re) : "Re";
		else
			return context != null ? context.getString(R.string.bid_kontra) : "Kontra";
	}

	private static String getTeamPlaceHolder(int player) {
		// Example: player 2 gives "$2$", which startNextRound later replaces with that player's
		// team name.
		return "$" + String.valueOf(player) + "$";
	}

	/**
	 * Calculates the points of the current trick, assigns them to the player
	 * who won it and writes special points to the log of this round.
	 * 
	 * @param context
	 *            Context for writing to log.
	 * @throws InvalidGameStateException 
	 */
	public void calculatePoints(Context context) throws InvalidGameStateException {
		// Scores only the current trick. finishStack calls it once, before the trick is cleared
		// and mCurrentPlayerHighest is reset, so the winner is still known here.
		int points = 0;
		int nStapel = mStapel.length;
		if (nStapel > 4) {
			return;
		}

		for (int i = 0; i < nStapel; i++) {
			if (mStapel[i] == null)
				continue;

			// Special points for catching a fox or winning with (or catching) the Charlie:
			if (!isRealSolo(getSoloArt())) {
				// A fox scores only when it is won by the other team, judged by true teams. With
				// FOX_AT_END, a player who wins their own fox in the last trick also scores.
				if (mStapel[i].isFox(getSoloArt())) {
					if (!playersSameTeam(mCurrentPlayerHighest,
							mStapel[i].getPossessor(), true)) {
						if (context != null)
							mRoundLog.append(context.getString(R.string.report_item_fox_for_x,
											getTrickNumber(),
											getTeamPlaceHolder(mCurrentPlayerHighest)));
						mSonderpunkte[mCurrentPlayerHighest]++;
					} else if (isVariant(mVarianten, GameState.FLAG_VARIANT_FOX_AT_END)
							&& mStapel[i].getPossessor() == mCurrentPlayerHighest
							&& (getTrickNumber() == 12 || (getTrickNumber() == 10 && isVariant(
									mVarianten,
									GameState.FLAG_VARIANT_WITHOUT_NINES)))) {
						if (context != null)
							mRoundLog.append(context
									.getString(R.string.report_item_fox_end_for_x,
											getTrickNumber(),
											getTeamPlaceHolder(mCurrentPlayerHighest)));
						mSonderpunkte[mCurrentPlayerHighest]++;
					}
				}

				// The Charlie counts only in the last trick, 12, or 10 without nines. Winning that
				// trick with it scores; with CATCH_CHARLIE, an opponent who wins the trick it lies
				// in also scores.
				if (mStapel[i].isCharlie()
						&& (getTrickNumber() == 12
								|| (getTrickNumber() == 10 && isVariant(
										mVarianten,
										GameState.FLAG_VARIANT_WITHOUT_NINES)))) {
					if (mStapel[i].getPossessor() == mCurrentPlayerHighest) {
						if (context != null)
							mRoundLog.append(context
									.getString(R.string.report_item_karl_for_x,
											getTrickNumber(),
											getTeamPlaceHolder(mCurrentPlayerHighest)));
						mSonderpunkte[mCurrentPlayerHighest]++;
					} else if (isVariant(mVarianten,
							GameState.FLAG_VARIANT_CATCH_CHARLIE)
							&& !playersSameTeam(mStapel[i].getPossessor(),
									mCurrentPlayerHighest, true)) {
						if (context != null)
							mRoundLog.append(context
									.getString(R.string.report_item_karl_caught_by_x,
											getTrickNumber(),
											getTeamPlaceHolder(mCurrentPlayerHighest)));
						mSonderpunkte[mCurrentPlayerHighest]++;
					}
				}
			}

			// all cards contribute to gaining points:
			points += mStapel[i].getPips();
		}

		// mandatory announcement for at least 30 points in the first trick,
		// doppelkopf when at least 40 points gained:
		if (!isRealSolo(getSoloArt()) && points >= 30) {
			if (isVariant(mVarianten,
					GameState.FLAG_VARIANT_MANDATORY_ANNOUNCEMENT)) {
				if (getTrickNumber() == 1) {
					// The winner of a first trick worth 30 or more is made to announce Re or
					// Kontra, whichever that winner's team is still allowed.
					if (kannAnsageMachen(mCurrentPlayerHighest,
							ANNOUNCEMENT_RE)) {
						macheAnsage(mCurrentPlayerHighest, ANNOUNCEMENT_RE,
								context);
					} else if (kannAnsageMachen(mCurrentPlayerHighest,
							ANNOUNCEMENT_CONTRA)) {
						macheAnsage(mCurrentPlayerHighest, ANNOUNCEMENT_CONTRA,
								context);
					}
				}
			}
			// A trick of 40 or more points is a doppelkopf, worth one special point to the winner
			// outside real solos.
			if (points >= 40) {
				if (context != null)
					mRoundLog.append(context
							.getString(R.string.report_item_doppelkopf_for_x,
									getTrickNumber(),
									getTeamPlaceHolder(mCurrentPlayerHighest)));
				mSonderpunkte[mCurrentPlayerHighest]++;
			}
		}

		// Example: cards worth 11, 10, 4 and 3 add 28 to the trick winner.
		if (mCurrentPlayerHighest >= 0 && mCurrentPlayerHighest < mPoints.length) {
			mPoints[mCurrentPlayerHighest] += points;
		} else {
			throw new InvalidGameStateException(toString(),
					"Trying to update points for player " + mCurrentPlayerHighest + " in calculatePoints()", mLastImportState);
		}

	}

	/**
	 * Checks whether a known partner of a player has already trumped a suit.
	 * 
	 * @param player
	 *            The player whose partners are checked.
	 * @param color
	 *            The suit to check for.
	 * @return True if a partner has trumped {@code color}.
	 */
	public boolean partnerTrumpsSuit(int player, int color) {
		if (color < 0 || color > 3)
			return false;
		if (player < 0 || player > 3)
			return false;

		// Only partners known to player are checked, so an unrevealed partner's trumping does not
		// count.
		int[] partners = getPartners(player);
		for (int p = 0; p < partners.length; p++) {
			if (partners[p] != -1) {
				if (mPlayerTrumpsColor[partners[p]][color] == 1)
					return true;
			}
		}

		return false;
	}

	public int getPlayersTeam(int player, boolean omniscience, int requestingUser) {
		// Asking about oneself returns one's true team.
		return getPlayersTeam(player, omniscience, requestingUser, true);
	}

	public int getPlayersTeam(int player, boolean omniscience, int requestingUser,
			boolean returnTruthIfSelf) {
		// Before the game type is decided every team reads 0. After that, omniscience or asking
		// about oneself (when returnTruthIfSelf is set) gives the true team, another player in
		// range gets the requester's inferred view, and anyone else gets 0.
		if (player < 0 || player > 3)
			return 0;
		if (mSolo[1] == SOLO_UNKNOWN) // game type not decided yet
			return 0;

		if (omniscience || (player == requestingUser && returnTruthIfSelf)) {
			return mPlayersTeams[player];
		} else if (requestingUser >= 0 && requestingUser <= 3) {
			return mObviousPlayersTeams[requestingUser][player];
		} else
			return 0;

	}

	/**
	 * Team of a player as known to all players.
	 * 
	 * @param p
	 *            Whose team to check for.
	 * @return Chosen player's public team.
	 */
	public int getPublicTeam(int p) {
		// A team is public only when all four views agree, including the player's own view of
		// themselves, since the true team is ignored here. Example: views Re, Re, Re, unknown give
		// TEAM_NONE. Marriage and poverty are tested before Re, because they also count into the
		// Re slot.
		int[] teamOccurrences = new int[4]; // 0: Kontra (public)
											// 1: Re (public)
											// 2: Hochzeit(but keeps Re in 1!)
											// 3: Armut (but keeps Re in 1!)
		for (int v = 0; v < 4; v++) {
			int team = getPlayersTeam(p, false, v, false); // ignore
															// returnTruthIfSelf
			if (team == TEAM_CONTRA)
				teamOccurrences[0]++;
			else if (team == TEAM_RE)
				teamOccurrences[1]++;
			else if (team == TEAM_MARRIAGE) {
				teamOccurrences[1]++;
				teamOccurrences[2]++;
			} else if (team == TEAM_POVERTY) {
				teamOccurrences[1]++;
				teamOccurrences[3]++;
			}
		}

		// determine final, public team:
		if (teamOccurrences[0] == 4)
			return TEAM_CONTRA;
		else if (teamOccurrences[2] == 4)
			return TEAM_MARRIAGE;
		else if (teamOccurrences[3] == 4)
			return TEAM_POVERTY;
		else if (teamOccurrences[1] == 4)
			return TEAM_RE;
		else
			return TEAM_NONE;
	}

	public int getPlayersTeam(int player, int requestingUser) {
		// Asking about oneself returns one's true team.
		return getPlayersTeam(player, false, requestingUser, true);
	}

	/**
	 * Initializes the round: cards shuffled and served, or the cards of the
	 * last round dealt again.
	 */
	private void shuffleAndServe(Random rnd, boolean sameCardsAgain) {
		// A same-cards deal moves the dealer back one before the first lead is set.
		if (sameCardsAgain) {
			Dealer.setPrevious(this);
		}
		// The player after the dealer leads the first trick.
		setPlayersTurn((mGeber + 1) % 4);
		mObviousPlayersTeams = new int[4][4]; 	// Reset.
		mPoints = new int[4];
		mVorbehalte = new int[] { -1, -1, -1, -1 }; // Neue Vorbehalte.
		mTrickNumber = 1;
		mFarbenStechWahrscheinlichkeit = new int[4];

		if (isVariant(mVarianten, GameState.FLAG_VARIANT_WITHOUT_NINES)) {
			mFarbenStechWahrscheinlichkeit[Card.SUIT_HEARTS] = 50; // without nines, hearts
													// are more likely to be
													// trumped
		}

		mPlayerTrumpsColor = new byte[4][4];
		mAnsagen = new int[2];
		mLetzteAnsage = new int[] { -1, -1 };
		mPlayerWithPiglets = -1;
		mPlayerWithHyperPiglets = -1;
		mRoundLog = new StringBuilder();
		mSonderpunkte = new int[4];
		mHochzeitDecisionStich = 0;
		// The finished round's game type is saved before the reset. On the very first deal mSolo
		// is null, so the pair reads -1, -1.
		mSoloPreviousRound = (mSolo != null ? mSolo : new int[]{-1,-1});
		mSolo = new int[] { -1, -1 };
		mIsEnd = false;
		mStackComplete = false;
		mCurrentPlayerHighest = -1;
		mArmutOfferer = -1;
		mArmutPendingSwapCardCount = 0;
		mArmutSwapOffers = new Card[4][MAX_SWAP_CARDS];
		mStapel = new Card[4];
		mSchonAbgelegteKarten = new Card[NUMBER_TOTAL_CARDS];
		mPlayersTeams = new int[4];
		mHands = new Card[NUMBER_TOTAL_CARDS];

		List<Card> cardsToDistribute;

		// The same cards come from the play history in play order, and each card keeps the owner
		// it had when it was played. A normal deal shuffles mAllCards in place.
		if (sameCardsAgain) {
			// fill list with played cards:
			cardsToDistribute = new ArrayList<Card>(mAllCards.size());
			for (Card oldCard : mPlacedCardSequence) {
				if (oldCard != null)
					cardsToDistribute.add(oldCard);
			}
		} else {
			// karten mischen und verteilen:
			Collections.shuffle(mAllCards, rnd);
			cardsToDistribute = mAllCards;
		}

		int card_number = 0;
		for (Card currentCard : cardsToDistribute) {
			int possessor;
			if (sameCardsAgain) {
				possessor = currentCard.getPossessor();
			} else {
				// Card i goes to player i % 4, so each player gets every fourth card of the
				// shuffled deck.
				possessor = card_number % NUMBER_OF_PLAYERS;
			}
			currentCard.reset();
			currentCard.setPossessor(possessor);
			// Each trump club queen raises its owner's team by one, so holding both gives
			// TEAM_MARRIAGE (2).
			if (currentCard.isTrump(-1, SOLO_NONE,
					mVarianten)) {
				if (currentCard.isCrossQueen()) {
					mPlayersTeams[possessor]++;
				}
			}
			mHands[card_number] = currentCard;
			card_number++;
		}
		// The piglet search runs only after every card has its owner.
		checkForPiglets(true);

		// Players without a club queen become Kontra.
		for (int i = 0; i < 4; i++) {
			if (mPlayersTeams[i] == 0) {
				mPlayersTeams[i] = -1;
			}
		}

		if (mUICallback != null) {
			mUICallback.onPlayerTeamChange(0, 0, 0);
			mUICallback.onPlayerTeamChange(1, 0, 0);
			mUICallback.onPlayerTeamChange(2, 0, 0);
			mUICallback.onPlayerTeamChange(3, 0, 0);

			mUICallback.onSoloArtChange(0);
			mUICallback.onTeamPointsChange();
		}
	}
	
	private void checkForPiglets(boolean searchPiglets) {
		// Marks candidates as a pair when a later candidate has the same owner as the first
		// candidate found. Example: both copies of a candidate held by player 1 are marked; held
		// by players 1 and 3, neither is marked.
		Card firstOne = null;
		for (Card currentCard : mHands) {
			if (currentCard == null)
				continue;

			boolean isCandidate = searchPiglets ? currentCard
					.isPossiblePiglet(mVarianten) : currentCard
					.isPossibleHyperSchwein(mVarianten);
			if (isCandidate) {
				if (firstOne != null) {
					if (currentCard.getPossessor() == firstOne.getPossessor()) {
						currentCard
								.setSpecialRole(searchPiglets ? Card.SPECIAL_ROLE_PIGLET
										: Card.SPECIAL_ROLE_HYPER_PIGLET);
						firstOne.setSpecialRole(searchPiglets ? Card.SPECIAL_ROLE_PIGLET
								: Card.SPECIAL_ROLE_HYPER_PIGLET);
					}
				} else {
					firstOne = currentCard;
				}
			}
		}
	}

	private void writeTeamsToRoundLog(Context context) {
		// Players with team >= 1 are listed as Re, all others as Kontra.
		StringBuilder playersRe = new StringBuilder();
		StringBuilder playersKontra = new StringBuilder();

		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
			if (mPlayersTeams[p] >= 1) {
				playersRe.append(mNames[p] + ", ");
			} else {
				playersKontra.append(mNames[p] + ", ");
			}
		}

		String pRe = playersRe.toString();
		String pKontra = playersKontra.toString();
		// Written only when both lists have a name, each list without its trailing ", ".
		if (pRe.length() > 2 && pKontra.length() > 2) {
			if (mRoundLog.length() > 0)
				mRoundLog.append("\n");
			if (context != null) {
				mRoundLog.append(context.getString(R.string.report_item_re_list,
								pRe.substring(0, pRe.length() - 2)));
				mRoundLog.append(context
						.getString(R.string.report_item_kontra_list,
								pKontra.substring(0, pKontra.length() - 2)));
			}
			mRoundLog.append("\n");
		}
	}

	public boolean isMoveLegal(Card card) {
		// A card is legal on an empty trick or when it follows the lead: trump on a trump lead, or
		// a non-trump card of the led suit. Otherwise it is illegal if its owner holds any card
		// that would follow. Example: hearts led as non-trump and a spade played: illegal while
		// the owner still holds a non-trump heart.
		if (mStapel[0] != null) {
			Card firstCard = mStapel[0];
			int requiredColor = firstCard.getSuit();
			boolean requiredTrump = firstCard.isTrump(-1,
					getSoloArt(), mVarianten);
			if (requiredTrump) {
				requiredColor = -1;
			}

			if (card.getSuit() != firstCard.getSuit()
					|| card.isTrump(requiredColor, getSoloArt(),
							mVarianten) || requiredTrump) {
				if (!(card.isTrump(requiredColor, getSoloArt(),
						mVarianten) && requiredTrump)) {
					for (int h = 0; h < NUMBER_TOTAL_CARDS; h++) {
						if (mHands[h] == null)
							continue;
						if (mHands[h].getPossessor() != card
								.getPossessor())
							continue;

						if (mHands[h].getSuit() == firstCard.getSuit()
								&& !mHands[h].isTrump(requiredColor,
										getSoloArt(), mVarianten)
								&& !requiredTrump) {
							return false;
						} else if (mHands[h].isTrump(requiredColor, getSoloArt(),
								mVarianten) && requiredTrump) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	public boolean hatLetzteAnsageGemacht(int player) {
		// True if player made the last announcement of either party.
		return mLetzteAnsage[0] == player
				|| mLetzteAnsage[1] == player;
	}

	public boolean schweinIsVisible() {
		// Piglets stay hidden in game types where they do not exist, even if a player holds them.
		return mPlayerWithPiglets > -1 && isSchweinSpiel(getSoloArt());
	}

	public boolean hyperschweinIsVisible() {
		return mPlayerWithHyperPiglets > -1 && isSchweinSpiel(getSoloArt());
	}

	public int schweinGetPlayer() {
		return mPlayerWithPiglets;
	}

	public int hyperschweinGetPlayer() {
		return mPlayerWithHyperPiglets;
	}

	/**
	 * Places a card of a player into the current trick.
	 * 
	 * @param card
	 *            The card to be placed.
	 * @param player
	 *            The player who wants to place that card in the current
	 *            trick. A value outside 0-3 is taken as the turn-player.
	 * @param localPlayerID
	 *            The local player, whose view of the teams is not updated
	 *            by inference here.
	 * @param context
	 *            Context necessary for calling some functions.
	 * @return The placed cards or null, if not possible.
	 * @throws InvalidGameStateException 
	 */
	public Card[] placeCard(Card card, int player, int localPlayerID, Context context) throws InvalidGameStateException {
		// The card must belong to player, player must be on turn, and the card has to be found in
		// mHands by equals. Otherwise null is returned before any state changes.
		if (card == null)
			return null;
		else if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}

		if (player != card.getPossessor())
			return null;
		if (player != mPlayersTurn)
			return null;

		boolean foundCardOnHands = false;
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mHands[i] != null) {
				if (mHands[i].equals(card)) {
					mHands[i] = null;
					foundCardOnHands = true;
					break;
				}
			}
		}
		if (!foundCardOnHands)
			return null;
		// Playing a piglet or hyperpiglet makes it public, whether or not it was announced.
		if (card.isPiglet(getSoloArt())) {
			makePigletsPublic(true, player);
		} else if (card.isHyperSchwein(getSoloArt())) {
			makePigletsPublic(false, player);
		}

		// The strength is tested against the cards already in the trick, before this card is
		// added.
		int oldPlayerHighest = mCurrentPlayerHighest;
		if (card.isStrongerThan(mStapel, getSoloArt(), mVarianten,
				getTrickNumber())) {
			mCurrentPlayerHighest = player;
		}

		int cardsOnStack = 1;
		int nStapel = mStapel.length;
		// The card takes the first free slot. Every occupied slot before it is checked for team
		// hints and counted toward cardsOnStack.
		for (int i = 0; i < nStapel; i++) {
			if (mStapel[i] == null) {
				mStapel[i] = card;
				break;
			} else if (mStapel[i].getPossessor() == player) {
				// A second card from the same player in one trick is refused.
				return null;
			} else { // i.e. more than 1 card in the stack
				// A winning club queen that is now beaten marks the new winner as Kontra in every
				// view that has no team for them yet, except the local player's own view.
				if (mStapel[i].isCrossQueen()
						&& mStapel[i].getPossessor() == oldPlayerHighest
						&& mStapel[i].getPossessor() != mCurrentPlayerHighest // Kreuz
																				// Dame
																				// hat...
																				// abgekriegt
						&& mCurrentPlayerHighest >= 0
						&& mCurrentPlayerHighest <= 3) {
					for (int v = 0; v < 4; v++) {
						if (mObviousPlayersTeams[v][mCurrentPlayerHighest] == 0) {
							if (v != localPlayerID)
								updateObviousTeams(mCurrentPlayerHighest, TEAM_CONTRA, v);
						}
					}
				}

				// This branch covers a card that neither follows the non-trump lead suit nor
				// trumps it, that is, a discard.
				if (mStapel[0] != null) {
					if (!mStapel[0].isTrump(-1, getSoloArt(),
							mVarianten)
							&& !mStapel[i].isTrump(mStapel[0].getSuit(),
									getSoloArt(), mVarianten)
							&& mStapel[i].getSuit() != mStapel[0].getSuit()) {
						if (mStapel[i].getRank() >= Card.RANK_TEN) {
							// A high card given into a trick opened by a known
							// player suggests being on that player's team.
							for (int v = 0; v < 4; v++) {
								int geschmiertAnTeam = getPlayersTeam(
										mStapel[0].getPossessor(), false, v);
								if (geschmiertAnTeam != 0
										&& mObviousPlayersTeams[v][mStapel[i]
												.getPossessor()] == 0) {
									if (v != localPlayerID) {
										updateObviousTeams(
												mStapel[i].getPossessor(),
												geschmiertAnTeam, v);
									}
								}
							}
						}
					}
				}

				cardsOnStack++;
			}
		}

		// The first card of the first trick clears the previous round's history. Until then, the
		// history is still available for a same-cards deal.
		if (getTrickNumber() == 1 && cardsOnStack == 1) {
			mPlacedCardSequence = new Card[NUMBER_TOTAL_CARDS];
		}

		saveCardToHistory(card);

		// The loop stores the card in the first free slot and notes whether a club queen was
		// played earlier.
		boolean kreuzDameSchonGelegt = false;
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mSchonAbgelegteKarten[i] == null) {
				mSchonAbgelegteKarten[i] = card;
				break;
			} else if (mSchonAbgelegteKarten[i].isCrossQueen()) {
				kreuzDameSchonGelegt = true;
			}
		}

		// In a normal game the first club queen reveals Re. A second club queen played by a player
		// holding both reveals marriage instead.
		if (card.isCrossQueen() && getSoloArt() == SOLO_NONE) {
			if (!kreuzDameSchonGelegt || mPlayersTeams[player] != TEAM_MARRIAGE) {
				for (int v = 0; v < 4; v++) { // 1. Kreuz-Dame als "Re" wahrscheinlich
					if (mObviousPlayersTeams[v][player] < TEAM_RE)
						updateObviousTeams(player, TEAM_RE, v);
				}

				for (int n = 0; n < NUMBER_OF_PLAYERS; n++) { // other Re players now know all teams
					// The view of each other Re player becomes the array mPlayersTeams itself, so
					// that view also follows later changes to the true teams.
					if (n != player && mPlayersTeams[n] == TEAM_RE)
						mObviousPlayersTeams[n] = mPlayersTeams;
				}
			} else { // 2. Kreuz-Dame als "Hochzeiter" wahrscheinlich
				updateObviousTeams(player, TEAM_MARRIAGE, 0, 1, 2, 3);
			}
		}

		// Example: view v sees players 0 and 2 as Re (1 each), so nObviousRe is 2 and players 1
		// and 3 become Kontra in v. In a marriage one is subtracted because the marriage player
		// counts 2. In a real solo every unknown player becomes Kontra.
		for (int v = 0; v < 4; v++) { // Once both Re players are known, the rest are Kontra:
			int nObviousRe = 0;
			for (int i = 0; i < NUMBER_OF_PLAYERS; i++) {
				if (mObviousPlayersTeams[v][i] >= 1)
					nObviousRe += mObviousPlayersTeams[v][i];
			}
			if (getSoloArt() == SOLO_MARRIAGE)
				nObviousRe--;

			for (int i = 0; i < NUMBER_OF_PLAYERS; i++) {
				if (mObviousPlayersTeams[v][i] == 0
						&& (nObviousRe == 2 || isRealSolo(getSoloArt()))) {
					updateObviousTeams(i, TEAM_CONTRA, v);
				} else {
					// When all four views see player i as marriage (2) while the game type is
					// still normal, the game continues as a diamonds suit solo of that player.
					if (mObviousPlayersTeams[0][i] == 2
							&& mObviousPlayersTeams[1][i] == 2
							&& mObviousPlayersTeams[2][i] == 2
							&& mObviousPlayersTeams[3][i] == 2
							&& getSoloArt() == SOLO_NONE) {
						setSolo(i, SOLO_SUIT_SOLO_DIAMONDS);

						if (context != null)
							mRoundLog.append(context.getString(R.string.report_item_farbsolo_by_x, mNames[i]));
					}
				}
			}
		}

		// Pushes each player's public team and that team's announcement to the UI after every
		// card.
		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) { // Display teams if they have changed
			int publicTeam = getPublicTeam(p);
			
			int publicAnsage = 0;
			if (publicTeam >= 1) {
				publicAnsage = mAnsagen[0];
			} else if (publicTeam <= -1) {
				publicAnsage = mAnsagen[1];
			}

			if (mUICallback != null) {
				mUICallback.onPlayerTeamChange(p, publicTeam, publicAnsage);
			}
		}

		// The turn passes to the next index whether or not the trick is full; finishStack later
		// hands the lead to the winner.
		setPlayersTurn((mPlayersTurn + 1) % NUMBER_OF_PLAYERS);

		if (cardsOnStack == 4) {
			mStackComplete = true;
		}

		return mStapel;
	}

	public boolean isStackComplete() {
		return mStackComplete;
	}

	private void saveCardToHistory(Card c) {
		// Stores a copy, so later changes to the card do not alter the record.
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mPlacedCardSequence[i] == null) {
				mPlacedCardSequence[i] = new Card(c);
				return;
			}
		}
	}

	private boolean isHeartsAround(int stichFarbe) {
		// Hearts around applies only outside real solos, without nines and with its variant on, to
		// a full trick of four non-trump hearts.
		if (isRealSolo(getSoloArt()) || stichFarbe != Card.SUIT_HEARTS || !isVariant(mVarianten, FLAG_VARIANT_WITHOUT_NINES) || !isVariant(mVarianten, GameState.FLAG_VARIANT_HEARTS_AROUND))
			return false;
		if (mStapel[0] == null || mStapel[1] == null || mStapel[2] == null || mStapel[3] == null)
			return false;

		if (mStapel[0].getSuit() != Card.SUIT_HEARTS || mStapel[1].getSuit() != Card.SUIT_HEARTS || mStapel[2].getSuit() != Card.SUIT_HEARTS || mStapel[3].getSuit() != Card.SUIT_HEARTS)
			return false;

		if (mStapel[0].isTrump(stichFarbe, getSoloArt(), mVarianten) || mStapel[1].isTrump(stichFarbe, getSoloArt(), mVarianten) || mStapel[2].isTrump(stichFarbe, getSoloArt(), mVarianten) || mStapel[3].isTrump(stichFarbe, getSoloArt(), mVarianten))
			return false;

		return true;
	}

	/**
	 * Does things to be done when finishing a trick such as determining a
	 * marriage, triggering the calculatePoints()-function and writing points in
	 * the mRoundLog.
	 * 
	 * @return The next player if animations are shown and the round goes on,
	 *         -1 otherwise.
	 * @throws InvalidGameStateException 
	 */
	public int finishStack(Context context) throws InvalidGameStateException {
		// Returns -1 and does nothing until the fourth card of the trick is on the stack.
		if (!mStackComplete)
			return -1;

		int nStapel = mStapel.length;

		int stichFarbe;
		// A trick counts as a non-trump trick unless its lead card is trump; then stichFarbe is
		// -1.
		boolean istFehlfarbenStich = true;
		if (mStapel[0] != null) {
			if (mStapel[0].isTrump(-1, getSoloArt(), mVarianten)) {
				stichFarbe = -1;
				istFehlfarbenStich = false;
			} else
				stichFarbe = mStapel[0].getSuit();
		} else
			stichFarbe = -1;

		if (isHeartsAround(stichFarbe)) {
			if (context != null)
				mRoundLog
						.append(context.getString(R.string.report_item_herz_rum_for_x,
										getTrickNumber(),
										getTeamPlaceHolder(mCurrentPlayerHighest)));
			// The hearts-around special point goes to the trick winner.
			mSonderpunkte[mCurrentPlayerHighest]++;
		}

		// Hochzeit:

		if (getSoloArt() == SOLO_MARRIAGE) {
			// Within the first three tricks, the first trick won by someone other than the
			// marriage player makes that winner the partner. With the non-trump variant only
			// non-trump tricks count.
			if (getTrickNumber() <= 3) {
				boolean hochzeitsPartnerAlreadyFound = false;
				for (int i = 0; i < NUMBER_OF_PLAYERS; i++) {
					// Only TEAM_RE counts as a found partner; the marriage player holds
					// TEAM_MARRIAGE.
					if (mPlayersTeams[i] == TEAM_RE) {
						hochzeitsPartnerAlreadyFound = true;
					}
				}

				// The first other player to win a trick becomes the partner;
				// with the non-trump variant only a non-trump trick counts.
				if (!hochzeitsPartnerAlreadyFound
						&& getSoloPlayer() != mCurrentPlayerHighest
						&& (!isVariant(
								mVarianten,
								GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE) || istFehlfarbenStich)) {
					mPlayersTeams[mCurrentPlayerHighest] = TEAM_RE;
					updateObviousTeams(mCurrentPlayerHighest, TEAM_RE, 0, 1, 2, 3);
					mHochzeitDecisionStich = getTrickNumber();

					if (context != null)
						mRoundLog
								.append(context.getString(R.string.report_item_marriage_partners_found,
												mNames[mCurrentPlayerHighest],
												mNames[getSoloPlayer()]));
					writeTeamsToRoundLog(context);
				}
			}
			// Checked after the partner search, so a partner found in trick 3 prevents the solo.
			// Without a partner by then, the marriage player plays alone as a diamonds solo.
			if (getTrickNumber() == 3 && mHochzeitDecisionStich == 0) {
				setSolo(getSoloPlayer(), SOLO_SUIT_SOLO_DIAMONDS);

				if (context != null)
					mRoundLog.append(context.getString(
							R.string.report_item_marriage_alone_x,
							mNames[getSoloPlayer()]));
				mHochzeitDecisionStich = getTrickNumber();
			}
		}

		// Fehlfarben-Stich: Alle Karten im Stapel ansehen und falls eine
		// getrumpft hat die Farbenwahrscheinlichkeit auf Maximum setzen.
		// Hat sie nur bedient, die Farbenwahrscheinlichkeit erhöhen.
		if (istFehlfarbenStich) {
			// Any card trumping the lead sets the estimate to 100 and records the trumping player.
			// Each following card adds 20 while the estimate is at most 80. Example: four
			// followers take it from 0 to 80.
			for (int i = 0; i < nStapel; i++) {
				if (mStapel[i] == null)
					continue;

				if (mStapel[i].isTrump(stichFarbe, getSoloArt(), mVarianten)) {
					mFarbenStechWahrscheinlichkeit[stichFarbe] = 100;
					mPlayerTrumpsColor[mStapel[i].getPossessor()][stichFarbe] = 1;
				} else if (mFarbenStechWahrscheinlichkeit[stichFarbe] <= 80) {
					mFarbenStechWahrscheinlichkeit[stichFarbe] += 20;
				}
			}
		}

		// Runs before the lead passes, because it credits mCurrentPlayerHighest.
		calculatePoints(context);
		if (mUICallback != null) {
			mUICallback.onTeamPointsChange();
		}

		// The trick winner leads next, and the marker resets for the new trick.
		setPlayersTurn(mCurrentPlayerHighest);
		mCurrentPlayerHighest = -1;

		for (int i = 0; i < nStapel; i++) {
			mStapel[i] = null;
		}

		// The round is over once no card is left in mHands.
		boolean isEnd = true;
		for (int i = 0; i < NUMBER_TOTAL_CARDS; i++) {
			if (mHands[i] != null) {
				isEnd = false;
				break;
			}
		}

		mTrickNumber++;
		mStackComplete = false;

		if (isEnd) {
			setGameFinished();
		}

		if (mUICallback != null) {
			mUICallback.onTrickFinished();
		}

		// Returns the next leader only when animations are on and the round continues, otherwise
		// -1.
		return isVariant(mVarianten, GameState.FLAG_SHOW_ANIMATIONS) && !isEnd ? mPlayersTurn : -1;
	}

	private void setGameFinished() {
		// Counts the game when its last trick is taken; a redeal does not come through here.
		mIsEnd = true;
		mGamesPlayedCount++;

		if (mUICallback != null) {
			mUICallback.onGameFinished();
		}
	}

	public byte getLastRoundResult(int player) {
		if (player < 0 || player > 3)
			return 0;

		// Compares the two newest totals: 1 if the last round gained, -1 if it lost, 0 if
		// unchanged.
		int roundsSaved = mScoreHistory[player].length;
		int prevPoints = mScoreHistory[player][roundsSaved - 1];
		int prevPrevPoints = mScoreHistory[player][roundsSaved - 2];
		if (prevPoints > prevPrevPoints)
			return 1;
		else if (prevPoints < prevPrevPoints)
			return -1;
		else
			return 0;
	}

	private void setSolo(int player, int art) {
		// An out-of-range player stands for the turn player. Every change of game type also
		// re-sends all public teams, since the public team depends on the game type.
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}

		mSolo[0] = player;
		mSolo[1] = art;

		if (mUICallback != null) {
			mUICallback.onSoloArtChange(art);

			for (int p = 0; p < NUMBER_OF_PLAYERS; p++) { // Display teams if
															// they have
															// changed
				int publicAnsage = 0;
				final int publicTeam = getPublicTeam(p);
				if (publicTeam >= 1) {
					publicAnsage = mAnsagen[0];
				} else if (publicTeam <= -1) {
					publicAnsage = mAnsagen[1];
				}

				mUICallback.onPlayerTeamChange(p, publicTeam, publicAnsage);
			}
		}
	}

	public int getSoloArt() {
		return mSolo[1];
	}

	public int getSoloPlayer() {
		return mSolo[0];
	}

	public int getSoloArtPreviousRound() {
		return mSoloPreviousRound[1];
	}

	public int getSoloPlayerPreviousRound() {
		return mSoloPreviousRound[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The fields are written in the exact order the Parcel constructor reads them, and the
		// order of both has to change together.
		out.writeString(mRoundLog.toString());
		out.writeIntArray(mOverallPoints);

		out.writeIntArray(mScoreHistory[0]);
		out.writeIntArray(mScoreHistory[1]);
		out.writeIntArray(mScoreHistory[2]);
		out.writeIntArray(mScoreHistory[3]);

		out.writeInt(mGeber);
		out.writeTypedArray(mPlacedCardSequence, flags);
		out.writeInt(mVarianten);
		out.writeInt(mGamesPlayedCount);
		out.writeIntArray(mPlayersTeams);
		out.writeIntArray(mObviousPlayersTeams[0]);
		out.writeIntArray(mObviousPlayersTeams[1]);
		out.writeIntArray(mObviousPlayersTeams[2]);
		out.writeIntArray(mObviousPlayersTeams[3]);
		out.writeTypedArray(mArmutSwapOffers[0], flags);
		out.writeTypedArray(mArmutSwapOffers[1], flags);
		out.writeTypedArray(mArmutSwapOffers[2], flags);
		out.writeTypedArray(mArmutSwapOffers[3], flags);
		out.writeInt(mArmutOfferer);
		out.writeInt(mArmutPendingSwapCardCount);
		out.writeStringArray(mNames);
		out.writeIntArray(mSolo);
		out.writeIntArray(mSoloPreviousRound);
		out.writeTypedArray(mStapel, flags);
		out.writeTypedArray(mSchonAbgelegteKarten, flags);
		out.writeInt(mCurrentPlayerHighest);
		out.writeIntArray(mPoints);
		out.writeIntArray(mVorbehalte);
		out.writeIntArray(mFarbenStechWahrscheinlichkeit);
		out.writeByteArray(mPlayerTrumpsColor[0]);
		out.writeByteArray(mPlayerTrumpsColor[1]);
		out.writeByteArray(mPlayerTrumpsColor[2]);
		out.writeByteArray(mPlayerTrumpsColor[3]);
		out.writeIntArray(mAnsagen);
		out.writeIntArray(mLetzteAnsage);
		out.writeIntArray(mSonderpunkte);
		out.writeTypedArray(mHands, flags);
		out.writeInt(mPlayersTurn);
		out.writeInt(mTrickNumber);
		out.writeInt(mHochzeitDecisionStich);
		out.writeByte((byte) (mIsEnd ? 1 : 0));
		out.writeByte((byte) (mStackComplete ? 1 : 0));
		out.writeInt(mPlayerWithPiglets);
		out.writeInt(mPlayerWithHyperPiglets);
		out.writeByteArray(mPlayersLeaving);
		out.writeString(mLastImportState);
		out.writeInt(mRemainingBockRounds);
		out.writeByte((byte) (mWithoutScoring ? 1 : 0));
	}

	@Override
	public String toString() {
		return toString(false);
	}

	public String toString(boolean strippedDown) {
		// Fields are joined with the delimiter in the numbered order the parser expects.
		StringBuilder out = new StringBuilder();

		out.append(MyApp.implode(mOverallPoints) + STRINGIFICATION_DELIMITER); //0
		out.append(String.valueOf(mGeber) + STRINGIFICATION_DELIMITER); //1
		out.append(String.valueOf(mVarianten) + STRINGIFICATION_DELIMITER); //2
		out.append(MyApp.implode(mPlayersTeams) + STRINGIFICATION_DELIMITER); //3
		out.append(MyApp.implode(mObviousPlayersTeams[0]) + STRINGIFICATION_DELIMITER); //4
		out.append(MyApp.implode(mObviousPlayersTeams[1]) + STRINGIFICATION_DELIMITER); //5
		out.append(MyApp.implode(mObviousPlayersTeams[2]) + STRINGIFICATION_DELIMITER); //6
		out.append(MyApp.implode(mObviousPlayersTeams[3]) + STRINGIFICATION_DELIMITER); //7
		out.append(MyApp.implode(mNames) + STRINGIFICATION_DELIMITER); //8
		out.append(MyApp.implode(mSolo) + STRINGIFICATION_DELIMITER); //9
		out.append(MyApp.implode(Card.arrayToString(mStapel))
				+ STRINGIFICATION_DELIMITER); //10
		out.append(MyApp.implode(Card.arrayToString(mSchonAbgelegteKarten))
				+ STRINGIFICATION_DELIMITER); //11
		out.append(String.valueOf(mCurrentPlayerHighest)
				+ STRINGIFICATION_DELIMITER); //12
		out.append(MyApp.implode(mPoints) + STRINGIFICATION_DELIMITER); //13
		out.append(MyApp.implode(mVorbehalte)
				+ STRINGIFICATION_DELIMITER); //14
		out.append(MyApp.implode(mFarbenStechWahrscheinlichkeit)
				+ STRINGIFICATION_DELIMITER); //15
		out.append(MyApp.implode(mAnsagen) + STRINGIFICATION_DELIMITER); //16
		out.append(MyApp.implode(mSonderpunkte)
				+ STRINGIFICATION_DELIMITER); //17
		out.append(MyApp.implode(Card.arrayToString(mHands))
				+ STRINGIFICATION_DELIMITER); //18
		out.append(String.valueOf(mPlayersTurn)
				+ STRINGIFICATION_DELIMITER); //19
		out.append(String.valueOf(mTrickNumber)
				+ STRINGIFICATION_DELIMITER); //20
		out.append(String.valueOf(mHochzeitDecisionStich)
				+ STRINGIFICATION_DELIMITER); //21
		out.append(String.valueOf(mIsEnd ? 1 : 0)
				+ STRINGIFICATION_DELIMITER); //22
		out.append(String.valueOf(mStackComplete ? 1 : 0)
				+ STRINGIFICATION_DELIMITER); //23
		out.append(MyApp.implode(Card.arrayToString(mPlacedCardSequence))
				+ STRINGIFICATION_DELIMITER); //24
		// A stripped-down string leaves the round log empty but keeps its position, so later
		// fields keep their indices.
		if (strippedDown) {
			out.append(STRINGIFICATION_DELIMITER);
		} else {
			out.append(mRoundLog.toString() + STRINGIFICATION_DELIMITER); //25
		}
		// Field 26 is always empty; the parser skips it.
		out.append(STRINGIFICATION_DELIMITER); //26
		out.append(String.valueOf(mGamesPlayedCount)
				+ STRINGIFICATION_DELIMITER); //27
		out.append(MyApp.implode(mLetzteAnsage)
				+ STRINGIFICATION_DELIMITER); //28
		out.append(String.valueOf(mContinuedFromRound)
				+ STRINGIFICATION_DELIMITER); //29
		out.append(String.valueOf(mRemainingBockRounds)
				+ STRINGIFICATION_DELIMITER); //30
		// Stripped down, fields 31 to 38 stay empty, and the parser then keeps the defaults for
		// history and trump records.
		if (strippedDown) {
			for (int i = 0; i < 8; i++) {
				out.append(STRINGIFICATION_DELIMITER); //31-38
			}
		} else {
			out.append(MyApp.implode(mScoreHistory[0])
					+ STRINGIFICATION_DELIMITER); //31
			out.append(MyApp.implode(mScoreHistory[1])
					+ STRINGIFICATION_DELIMITER); //32
			out.append(MyApp.implode(mScoreHistory[2])
					+ STRINGIFICATION_DELIMITER); //33
			out.append(MyApp.implode(mScoreHistory[3])
					+ STRINGIFICATION_DELIMITER); //34
			out.append(MyApp.implode(mPlayerTrumpsColor[0])
					+ STRINGIFICATION_DELIMITER); //35
			out.append(MyApp.implode(mPlayerTrumpsColor[1])
					+ STRINGIFICATION_DELIMITER); //36
			out.append(MyApp.implode(mPlayerTrumpsColor[2])
					+ STRINGIFICATION_DELIMITER); //37
			out.append(MyApp.implode(mPlayerTrumpsColor[3])
					+ STRINGIFICATION_DELIMITER); //38
		}
		out.append(String.valueOf(mWithoutScoring ? 1 : 0)
				+ STRINGIFICATION_DELIMITER); //39
		out.append(String.valueOf(mPlayerWithPiglets)
				+ STRINGIFICATION_DELIMITER); //40
		out.append(String.valueOf(mPlayerWithHyperPiglets)
				+ STRINGIFICATION_DELIMITER); //41
		out.append(MyApp.implode(mSoloPreviousRound)
				+ STRINGIFICATION_DELIMITER); //42
		out.append(MyApp.implode(mPlayersLeaving)
				+ STRINGIFICATION_DELIMITER); //43
		// Drops the delimiter after the last field, leaving 44 fields.
		return MyApp.removeLastChars(out, 1).toString();
	}

	public GameState(String importData) throws Exception {
		this();

		String[] fields;
		// The split keeps trailing empty fields, so empty fields still count toward the required
		// length.
		try {
			// keep trailing empty parts
			fields = importData.split(STRINGIFICATION_DELIMITER, -1);

			// At least STRINGIFICATION_PARTS fields are required; fields 39 to 43 are optional and
			// get defaults when missing.
			if (fields.length < STRINGIFICATION_PARTS) {
				throw new Exception("GameState object of unexpected length");
			}

			mLastImportState = importData;
			mOverallPoints = MyApp.explodeToIntArray(fields[0]);
			mGeber = Integer.parseInt(fields[1]);
			mVarianten = Integer.parseInt(fields[2]);
			mPlayersTeams = MyApp.explodeToIntArray(fields[3]);
			mObviousPlayersTeams = new int[4][4];
			mObviousPlayersTeams[0] = MyApp.explodeToIntArray(fields[4]);
			mObviousPlayersTeams[1] = MyApp.explodeToIntArray(fields[5]);
			mObviousPlayersTeams[2] = MyApp.explodeToIntArray(fields[6]);
			mObviousPlayersTeams[3] = MyApp.explodeToIntArray(fields[7]);
			// Names split on commas, matching how toString joins them.
			mNames = fields[8].split(",");
			mSolo = MyApp.explodeToIntArray(fields[9]);
			mStapel = Card.arrayFromString(fields[10].split(","));
			mSchonAbgelegteKarten = Card.arrayFromString(fields[11]
					.split(","));
			mCurrentPlayerHighest = Integer.parseInt(fields[12]);
			mPoints = MyApp.explodeToIntArray(fields[13]);
			mVorbehalte = MyApp.explodeToIntArray(fields[14]);
			mFarbenStechWahrscheinlichkeit = MyApp.explodeToIntArray(fields[15]);
			mAnsagen = MyApp.explodeToIntArray(fields[16]);
			mSonderpunkte = MyApp.explodeToIntArray(fields[17]);
			mHands = Card.arrayFromString(fields[18].split(","));
			mPlayersTurn = Integer.parseInt(fields[19]);
			mTrickNumber = Integer.parseInt(fields[20]);
			mHochzeitDecisionStich = Integer.parseInt(fields[21]);
			mIsEnd = Byte.parseByte(fields[22]) == 1;
			mStackComplete = Byte.parseByte(fields[23]) == 1;
			mPlacedCardSequence = Card.arrayFromString(fields[24].split(","));
			mRoundLog = new StringBuilder(fields[25]);
			mGamesPlayedCount = Integer.parseInt(fields[27]);
			mLetzteAnsage = MyApp.explodeToIntArray(fields[28]);

			// fields[29] is not read; the restored state records the games-played count instead.
			mContinuedFromRound = mGamesPlayedCount;
			mRemainingBockRounds = Integer.parseInt(fields[30]);

			// Empty fields keep the zero arrays from the base constructor.
			if (fields[31] != null && fields[31].length() > 0)
				mScoreHistory[0] = MyApp.explodeToIntArray(fields[31]);
			if (fields[32] != null && fields[32].length() > 0)
				mScoreHistory[1] = MyApp.explodeToIntArray(fields[32]);
			if (fields[33] != null && fields[33].length() > 0)
				mScoreHistory[2] = MyApp.explodeToIntArray(fields[33]);
			if (fields[34] != null && fields[34].length() > 0)
				mScoreHistory[3] = MyApp.explodeToIntArray(fields[34]);

			mPlayerTrumpsColor = new byte[4][4];
			if (fields[35] != null && fields[35].length() > 0)
				mPlayerTrumpsColor[0] = MyApp.explodeToByteArray(fields[35]);
			if (fields[36] != null && fields[36].length() > 0)
				mPlayerTrumpsColor[1] = MyApp.explodeToByteArray(fields[36]);
			if (fields[37] != null && fields[37].length() > 0)
				mPlayerTrumpsColor[2] = MyApp.explodeToByteArray(fields[37]);
			if (fields[38] != null && fields[38].length() > 0)
				mPlayerTrumpsColor[3] = MyApp.explodeToByteArray(fields[38]);

			if (fields.length >= 40)
				mWithoutScoring = Byte.parseByte(fields[39]) == 1;
			else
				mWithoutScoring = false;

			if (fields.length >= 41)
				mPlayerWithPiglets = Integer.parseInt(fields[40]);
			else
				mPlayerWithPiglets = -1;

			if (fields.length >= 42)
				mPlayerWithHyperPiglets = Integer.parseInt(fields[41]);
			else
				mPlayerWithHyperPiglets = -1; 

			if (fields.length >= 43)
				mSoloPreviousRound = MyApp.explodeToIntArray(fields[42]);
			else
				mSoloPreviousRound = mSolo;

			if (fields.length >= 44)
				mPlayersLeaving = MyApp.explodeToByteArray(fields[43]);
			else
				mPlayersLeaving = new byte[4];

			// The deck is built again from the restored variants, so later deals use the right
			// number of cards.
			finishInit(mVarianten);
		} catch (Exception e) {
			// Any parsing failure, the length check included, surfaces as this one generic
			// exception without its cause.
			throw new Exception("Could not parse GameState object");
		}
	}

	/**
	 * Recommends a reservation for a player based on the strength of the hand.
	 * 
	 * @param player
	 *            The player to recommend a reservation for.
	 * @param varianten
	 *            The rule variations specified for the current session.
	 * @return The recommended vorbehalt.
	 */
	public int getRecommendedVorbehalt(int player, int varianten) {
		// Beste Chance auf Solo:
		int bestSoloCode = SOLO_NONE;
		// The solo with the highest strength above the threshold wins; on a tie the one earlier in
		// the list stays.
		int bestSoloPoints = 950; // minimum hand strength for announcing a solo

		List<Integer> moeglicheSolos = new ArrayList<Integer>();
		moeglicheSolos.add(SOLO_JACKS);
		if (kannVorbehaltSagen(player, SOLO_JACKS_AND_QUEENS, varianten)) {
			moeglicheSolos.add(SOLO_JACKS_AND_QUEENS);
		}
		moeglicheSolos.add(SOLO_QUEENS);
		moeglicheSolos.add(SOLO_SUIT_SOLO_HEARTS);
		moeglicheSolos.add(SOLO_SUIT_SOLO_DIAMONDS);
		moeglicheSolos.add(SOLO_SUIT_SOLO_CLUBS);
		moeglicheSolos.add(SOLO_SUIT_SOLO_SPADES);
		moeglicheSolos.add(SOLO_FLESHLESS);
		if (kannVorbehaltSagen(player, SOLO_PICTURES, varianten)) {
			moeglicheSolos.add(SOLO_PICTURES);
		}
		if (kannVorbehaltSagen(player, SOLO_KINGS, varianten)) {
			moeglicheSolos.add(SOLO_KINGS);
		}

		for (Integer moeglichesSolo : moeglicheSolos) {
			int strengthInSolo = getHandStrength(player, moeglichesSolo, false);
			if (strengthInSolo > bestSoloPoints) {
				bestSoloPoints = strengthInSolo;
				bestSoloCode = moeglichesSolo;
			}
		}

		// Without a strong enough solo, the first allowed of discard, poverty and marriage is
		// chosen, otherwise no reservation.
		if (bestSoloCode == SOLO_NONE) {
			if (kannVorbehaltSagen(player, SOLO_DISCARD, varianten))
				bestSoloCode = SOLO_DISCARD;
			else if (kannVorbehaltSagen(player, SOLO_POVERTY, varianten))
				bestSoloCode = SOLO_POVERTY;
			else if (kannVorbehaltSagen(player, SOLO_MARRIAGE, varianten))
				bestSoloCode = SOLO_MARRIAGE;
			else
				bestSoloCode = SOLO_NONE;
		}

		return bestSoloCode;
	}

	public int getHandStrength(int player, int soloArt, boolean possibleArmut) {
		// A heuristic score of how well player could play soloArt, lowered when the opponents
		// already hold card points or have made announcements. Other methods compare it against
		// fixed thresholds.
		if (player < 0 || player > 3)
			player = mPlayersTurn;

		List<Card> cards = getCards(player);
		int score = 0;

		int[] farbenAufHand = new int[4]; // 0: Karo, 1: Heart, ...
		// Count the cards of each suit on the hand:
		int nCards = cards.size();
		for (int i = 0; i < nCards; i++) {
			int farbe = cards.get(i).getSuit();
			if (farbe < 0 || farbe > 3) {
				continue;
			}
			farbenAufHand[farbe]++;
		}

		// Bonus for suits missing on the hand that are unlikely to be trumped:
		for (int f = 0; f < Card.NUMBER_OF_SUITS; f++) {
			// A missing suit with a trump estimate of 0 adds 100, or 60 in a picture solo, and
			// nothing in jack or queen solos.
			if (farbenAufHand[f] == 0
					&& getProbabilityThatSuitWillBeTrumped(f, soloArt) == 0) {
				if (soloArt == SOLO_PICTURES) {
					score += 60;
				} else if (soloArt != SOLO_JACKS
						&& soloArt != SOLO_QUEENS)
					score += 100;
			}
		}

		// Aces per suit; tens and kings count more with both aces of their suit:
		int[] hatFarbAsse = { 0, 0, 0, 0 };
		// Aces are counted during this pass, so a ten or king gets its bonus only if both
		// aces of its suit come earlier in the card list.
		for (int c = 0; c < nCards; c++) {
			// Example in a jack solo: club jack 210, spade jack 180 and an ace 80 give 470 before
			// the other adjustments.
			Card card = cards.get(c);
			int cardRank = card.getRank();
			int cardColor = card.getSuit();
			if (soloArt == SOLO_JACKS) {
				if (cardRank == Card.RANK_JACK) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 100;
						break;
					case Card.SUIT_HEARTS:
						score += 140;
						break;
					case Card.SUIT_SPADES:
						score += 180;
						break;
					case Card.SUIT_CLUBS:
						score += 210;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 80;
					hatFarbAsse[cardColor]++;
				} else if (cardRank == Card.RANK_TEN && hatFarbAsse[cardColor] == 2) {
					score += 75;
				} else if (cardRank == Card.RANK_KING && hatFarbAsse[cardColor] == 2) {
					score += 20;
				}
			} else if (soloArt == SOLO_QUEENS) {
				if (cardRank == Card.RANK_QUEEN) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 100;
						break;
					case Card.SUIT_HEARTS:
						score += 140;
						break;
					case Card.SUIT_SPADES:
						score += 180;
						break;
					case Card.SUIT_CLUBS:
						score += 210;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 80;
					hatFarbAsse[cardColor]++;
				} else if (cardRank == Card.RANK_TEN && hatFarbAsse[cardColor] == 2) {
					score += 75;
				} else if (cardRank == Card.RANK_KING && hatFarbAsse[cardColor] == 2) {
					score += 20;
				}
			} else if (soloArt == SOLO_KINGS) {
				if (cardRank == Card.RANK_KING) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 100;
						break;
					case Card.SUIT_HEARTS:
						score += 140;
						break;
					case Card.SUIT_SPADES:
						score += 180;
						break;
					case Card.SUIT_CLUBS:
						score += 210;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 80;
					hatFarbAsse[cardColor]++;
				} else if (cardRank == Card.RANK_TEN && hatFarbAsse[cardColor] == 2) {
					score += 75;
				} else if (cardRank == Card.RANK_QUEEN && hatFarbAsse[cardColor] == 2) {
					score += 20;
				}
			} else if (soloArt == SOLO_JACKS_AND_QUEENS) {
				if (cardRank == Card.RANK_QUEEN) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 100;
						break;
					case Card.SUIT_HEARTS:
						score += 120;
						break;
					case Card.SUIT_SPADES:
						score += 150;
						break;
					case Card.SUIT_CLUBS:
						score += 200;
						break;
					}
				} else if (cardRank == Card.RANK_JACK) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 25;
						break;
					case Card.SUIT_HEARTS:
						score += 30;
						break;
					case Card.SUIT_SPADES:
						score += 40;
						break;
					case Card.SUIT_CLUBS:
						score += 70;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 60;
				}
			} else if (soloArt == SOLO_FLESHLESS) {
				if (cardRank == Card.RANK_ACE) {
					score += 140;
				} else if (cardRank == Card.RANK_TEN) {
					score += 70;
				} else if (cardRank == Card.RANK_KING) {
					score += 20;
				}
			} else if (soloArt == SOLO_PICTURES) {
				if (cardRank == Card.RANK_QUEEN) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 25;
						break;
					case Card.SUIT_HEARTS:
						score += 30;
						break;
					case Card.SUIT_SPADES:
						score += 40;
						break;
					case Card.SUIT_CLUBS:
						score += 70;
						break;
					}
				} else if (cardRank == Card.RANK_JACK) {
					switch (cardColor) {
					case Card.SUIT_SPADES:
						score += 15;
						break;
					case Card.SUIT_CLUBS:
						score += 20;
						break;
					}
				} else if (cardRank == Card.RANK_KING) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 100;
						break;
					case Card.SUIT_HEARTS:
						score += 120;
						break;
					case Card.SUIT_SPADES:
						score += 150;
						break;
					case Card.SUIT_CLUBS:
						score += 200;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 40;
				}
			} else if (isVariant(mVarianten, GameState.FLAG_VARIANT_STRICT_SUIT_SOLO)
					&& (soloArt == SOLO_SUIT_SOLO_HEARTS
							|| soloArt == SOLO_SUIT_SOLO_SPADES || soloArt == SOLO_SUIT_SOLO_CLUBS)) {
				if ((cardColor == Card.SUIT_DIAMONDS && soloArt == SOLO_SUIT_SOLO_DIAMONDS)
						|| (cardColor == Card.SUIT_HEARTS && soloArt == SOLO_SUIT_SOLO_HEARTS)
						|| (cardColor == Card.SUIT_SPADES && soloArt == SOLO_SUIT_SOLO_SPADES)
						|| (cardColor == Card.SUIT_CLUBS && soloArt == SOLO_SUIT_SOLO_CLUBS)) {
					switch (cardRank) {
					case Card.RANK_NINE:
						score += 50;
						break;
					case Card.RANK_JACK:
						score += 60;
						break;
					case Card.RANK_QUEEN:
						score += 90;
						break;
					case Card.RANK_KING:
						score += 120;
						break;
					case Card.RANK_TEN:
						score += 140;
						break;
					case Card.RANK_ACE:
						score += 160;
						break;
					}
				} else if (cardRank == Card.RANK_ACE) {
					score += 40;
				}
			} else {
				// General points for individual cards:

				if (card.isHyperSchwein(soloArt)) {
					// General weights: hyperpiglet 170, piglet 160, mistress 150, then queens and
					// jacks by suit, any other trump 5 and a non-trump ace 40. The checks run in
					// this order, so each card is scored once, by its highest role.
					score += 170;
				} else if (card.isPiglet(soloArt)) {
					score += 160;
				} else if (card.isMistress(mVarianten, soloArt)) {
					score += 150;
				} else if (cardRank == Card.RANK_QUEEN) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 60;
						break;
					case Card.SUIT_HEARTS:
						score += 90;
						break;
					case Card.SUIT_SPADES:
						score += 120;
						break;
					case Card.SUIT_CLUBS:
						score += 140;
						break;
					}
				} else if (cardRank == Card.RANK_JACK) {
					switch (cardColor) {
					case Card.SUIT_DIAMONDS:
						score += 20;
						break;
					case Card.SUIT_HEARTS:
						score += 30;
						break;
					case Card.SUIT_SPADES:
						score += 40;
						break;
					case Card.SUIT_CLUBS:
						score += 50;
						break;
					}
				} else if (card.isTrump(-1, soloArt,
						mVarianten)) {
					score += 5;
				} else if (cardRank == Card.RANK_ACE) {
					score += 40;
				}
			}
		}

		// Decrease the score for the solo player of a real solo and for the
		// Re partner in a poverty game:
		if (isRealSolo(soloArt) && getSoloPlayer() == player) {
			// A real solo for the soloist lowers the score by 250, poverty for a Re player by 200.
			score -= 250;
		} else if (soloArt == SOLO_POVERTY
				&& getPlayersTeam(player, player) == TEAM_RE) {
			score -= 200; // Armut spielen ist schwieriger als
							// Re sein...
		}

		// Zugabe bei Armut-Möglichkeit:
		if (possibleArmut)
			score += 225;

		// Reduktion bei gegnerischem Punktestand:
		for (int p = 0; p < NUMBER_OF_PLAYERS; p++) {
			// Opponents' card points count three times against the score and the own side's four
			// times for it, player included. Example: opponents 20 and self 10 give -60 + 40.
			if (p != player
					&& !playersSameTeam(player, p, false)) {
				score -= mPoints[p] * 3;
			} else {
				score += mPoints[p] * 4;
			}
		}

		// For weak hands, the score depends on the opponents' announcements:
		if (score < 700) {

			// 0: Re
			// 1: Kontra
			int opponentsAnsagenCode = mPlayersTeams[player] >= 1 ? 1
					: 0;
			// For a score below 700, an opponent announcement replaces it: 300 for a 0
			// announcement, then 225, 150 and 75 for 30, 60 and 90. A plain announcement or none
			// leaves the score as it is.
			if (mAnsagen[opponentsAnsagenCode] >= ANNOUNCEMENT_RE_0
					|| mAnsagen[opponentsAnsagenCode] <= ANNOUNCEMENT_CONTRA_0) {
				score = 300;
			} else if (mAnsagen[opponentsAnsagenCode] >= ANNOUNCEMENT_RE_30
					|| mAnsagen[opponentsAnsagenCode] <= ANNOUNCEMENT_CONTRA_30) {
				score = 225;
			} else if (mAnsagen[opponentsAnsagenCode] >= ANNOUNCEMENT_RE_60
					|| mAnsagen[opponentsAnsagenCode] <= ANNOUNCEMENT_CONTRA_60) {
				score = 150;
			} else if (mAnsagen[opponentsAnsagenCode] >= ANNOUNCEMENT_RE_90
					|| mAnsagen[opponentsAnsagenCode] <= ANNOUNCEMENT_CONTRA_90) {
				score = 75;
			}
		}

		return score;
	}

	public int getRecommendedAnsage(int player) {
		// Nothing is recommended after trick 5.
		if (getTrickNumber() > 5)
			return 0;
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
			if (mPlayersTurn < 0 || mPlayersTurn > 3)
				return 0;
		}

		int opponentsPoints = getOpponentsPoints(player);
		int totalStrength = getHandStrength(player, getSoloArt(), false);

		int ansagenCode = 0;
		// Example: strength 950 with opponents at 40 points gives RE_60, since 950 >= 930 and 40 <
		// 60. The level is not checked against kannAnsageMachen here.
		if (totalStrength >= 1130 && opponentsPoints == 0)
			ansagenCode = ANNOUNCEMENT_RE_0;
		else if (totalStrength >= 1030 && opponentsPoints < 30)
			ansagenCode = ANNOUNCEMENT_RE_30;
		else if (totalStrength >= 930 && opponentsPoints < 60)
			ansagenCode = ANNOUNCEMENT_RE_60;
		else if (totalStrength >= 795 && opponentsPoints < 90)
			ansagenCode = ANNOUNCEMENT_RE_90;
		else if (totalStrength >= 660 && opponentsPoints < 120)
			ansagenCode = ANNOUNCEMENT_RE;

		// Reverse if it is a Contra-Ansage!
		if (mPlayersTeams[player] < 1) {
			if (mPlayersTeams[player] <= -1) {
				ansagenCode = -ansagenCode;
			} else {
				return 0;
			}
		}

		return ansagenCode;
	}

	public void macheAnsage(int player, int ansage, Context context) {
		// Nothing happens unless the announcement is allowed. The party is then taken from the
		// true team: index 0 for Re, 1 for Kontra.
		if (!kannAnsageMachen(player, ansage))
			return;
		if (player < 0 || player > 3)
			player = mPlayersTurn;

		int rekontraCode = mPlayersTeams[player] >= 1 ? 0 : 1;
		mLetzteAnsage[rekontraCode] = player;

		if (context != null) {
			switch (ansage) {
			case ANNOUNCEMENT_CONTRA_0:
			case ANNOUNCEMENT_RE_0: // schwarz
				mRoundLog.append(context.getString(R.string.report_item_bid_0, mNames[player]));
				break;
			case ANNOUNCEMENT_CONTRA_30:
			case ANNOUNCEMENT_RE_30:
				mRoundLog
						.append(context
								.getString(R.string.report_item_bid_30, mNames[player]));
				break;
			case ANNOUNCEMENT_CONTRA_60:
			case ANNOUNCEMENT_RE_60:
				mRoundLog
						.append(context
								.getString(R.string.report_item_bid_60, mNames[player]));
				break;
			case ANNOUNCEMENT_CONTRA_90:
			case ANNOUNCEMENT_RE_90:
				mRoundLog
						.append(context
								.getString(R.string.report_item_bid_90, mNames[player]));
				break;
			case ANNOUNCEMENT_CONTRA:
				mRoundLog.append(context.getString(
						R.string.report_item_bid_kontra, mNames[player]));
				break;
			case ANNOUNCEMENT_RE:
				mRoundLog.append(context.getString(R.string.report_item_bid_re,
						mNames[player]));
				break;
			}
		}

		// The announcer's team becomes known in every view that had none, and the other members of
		// that party get the true team array as their view.
		if (ansage > 0) {
			for (int v = 0; v < 4; v++) { // 1. "public-re"
				if (mObviousPlayersTeams[v][player] == 0)
					updateObviousTeams(player, TEAM_RE, v);
			}
			for (int n = 0; n < 4; n++) { // 2. other Re players now know all teams
				if (n != player && mPlayersTeams[n] == TEAM_RE) {
					mObviousPlayersTeams[n] = mPlayersTeams;
				}
			}
		} else if (ansage < 0) {
			for (int v = 0; v < 4; v++) { // 1. "public-contra"
				if (mObviousPlayersTeams[v][player] == 0)
					updateObviousTeams(player, TEAM_CONTRA, v);
			}
			for (int n = 0; n < 4; n++) { // 2. other Kontra players now know all teams
				if (n != player && mPlayersTeams[n] == TEAM_CONTRA) {
					mObviousPlayersTeams[n] = mPlayersTeams;
				}
			}
		}

		// Overwrites the party's level; kannAnsageMachen only allows a higher level, so the stored
		// value only grows.
		mAnsagen[rekontraCode] = ansage;

		if (mUICallback != null) {
			for (int p = 0; p < NUMBER_OF_PLAYERS; p++) { // Display teams if they have changed
				int publicAnsage = 0;
				final int publicTeam = getPublicTeam(p);
				if (publicTeam >= 1) {
					publicAnsage = mAnsagen[0];
				} else if (publicTeam <= -1) {
					publicAnsage = mAnsagen[1];
				}

				mUICallback.onPlayerTeamChange(p, publicTeam, publicAnsage);
			}
		}
	}

	public boolean kannAnsageMachen(int player, int ansage) {
		// Works in three steps: the announcement has to match the sign of the player's true party,
		// it has to be higher than that party's previous level, and it has to fall within the
		// trick deadlines.
		if (player < 0 || player > 3)
			player = mPlayersTurn;

		int team, gegnerTeam;
		if (mPlayersTeams[player] >= 1) {
			team = 0;
			gegnerTeam = 1;
		} else {
			team = 1;
			gegnerTeam = 0;
		}
		if (ansage > 0 && team == 1)
			return false;
		if (ansage < 0 && team == 0)
			return false;
		// No announcements are possible in a marriage until the partner is settled.
		if (getSoloArt() == SOLO_MARRIAGE && mHochzeitDecisionStich == 0)
			return false; // Hochzeit noch nicht klar!

		// The deadline counts from the marriage decision. Without the late variant, a marriage
		// settled in trick 2 gives offset 2, so a plain Re is possible through trick 3; in a
		// normal game the offset is 1.
		int stichOffset = mHochzeitDecisionStich + 1;
		if (getSoloArt() == SOLO_MARRIAGE
				&& !isVariant(mVarianten, GameState.FLAG_VARIANT_MARRIAGE_LATE_ANNOUNCEMENTS))
			stichOffset--;

		int ansageBisher = mAnsagen[team];
		int gegnerAnsageBisher = mAnsagen[gegnerTeam];

		// A plain Re or Kontra answering the other team's announcement is allowed one trick later:
		boolean lateDoKoSingle = false;
		if (ansage == ANNOUNCEMENT_RE || ansage == ANNOUNCEMENT_CONTRA) {
			// Any announcement by the other team opens this. Example: Re in trick 2 (level 1,
			// offset 1) allows a plain Kontra through trick 3, since 1 + 1 >= 3 - 1.
			if (Math.abs(gegnerAnsageBisher) >= Math.abs(ANNOUNCEMENT_RE)
					&& Math.abs(gegnerAnsageBisher) + stichOffset >= getTrickNumber() - 1)
				lateDoKoSingle = true;
		}

		// Example in a normal game: plain Re (1) is allowed through trick 2 and RE_90 (2) through
		// trick 3, but only after a Re in time. With no earlier announcement, trick 3 fails, since
		// 3 - 1 > 0 + 1.
		if (Math.abs(ansage) <= Math.abs(ansageBisher)) {
			return false; // Ne Ansage ist nicht hoeherwertig als die bis jetzt
							// angesagte
		} else if (Math.abs(ansage) + stichOffset < getTrickNumber()
				&& !lateDoKoSingle) {
			return false; // too late for this announcement
		} else if (getTrickNumber() - stichOffset > Math.abs(ansageBisher) + 1
				&& !lateDoKoSingle) {
			return false; // too late for any further announcement
		} else {
			return true;
		}
	}

	public static String printAnsage(int ansage, String prefix) {
		// Levels print as the prefix and the number. Plain Re and Kontra ignore the prefix, and
		// unknown codes give "".
		String text = "";
		switch (ansage) {
		case ANNOUNCEMENT_RE_0:
			text = prefix + "0";
			break;
		case ANNOUNCEMENT_RE_30:
			text = prefix + "30";
			break;
		case ANNOUNCEMENT_RE_60:
			text = prefix + "60";
			break;
		case ANNOUNCEMENT_RE_90:
			text = prefix + "90";
			break;
		case ANNOUNCEMENT_RE:
			text = " ++";
			break;
		case ANNOUNCEMENT_CONTRA_0:
			text = prefix + "0";
			break;
		case ANNOUNCEMENT_CONTRA_30:
			text = prefix + "30";
			break;
		case ANNOUNCEMENT_CONTRA_60:
			text = prefix + "60";
			break;
		case ANNOUNCEMENT_CONTRA_90:
			text = prefix + "90";
			break;
		case ANNOUNCEMENT_CONTRA:
			text = " ++";
			break;
		}

		return text;
	}

	/**
	 * returns the highest announcement of a party. This is 0 if none was made!
	 * 
	 * @param partei
	 *            0 for Re, 1 for Kontra.
	 * @return The highest announcement of that party, or 0 for an invalid
	 *         party.
	 */
	public int getAnsageByParty(int partei) {
		// Any party other than 0 or 1 gives 0.
		if (partei < 0 || partei > 1)
			return 0;

		return mAnsagen[partei];
	}

	/**
	 * returns the highest announcement of a player's team, or 0 if none was
	 * made.
	 * 
	 * @param player
	 *            The player whose team is looked at.
	 * @return The highest announcement of that team.
	 */
	public int getAnsage(int player) {

		// The party comes from the player's true team; an index outside 0 to 3 stands for the turn
		// player.
		if (player < 0 || player > 3) {
			player = mPlayersTurn;
		}

		int team = mPlayersTeams[player] >= 1 ? 0 : 1;
		return mAnsagen[team];
	}

	public void setName(int index, String name) {
		// Trims the name and removes all spaces, matching the constructor. Indices outside 0 to 3
		// are ignored.
		if (index >= 0 && index <= 3) {
			mNames[index] = name.trim().replaceAll(" ", "");
		}
	}

	private GameState(Parcel in) {
		// Reads the fields in exactly the order writeToParcel wrote them, then rebuilds the deck
		// from the variants.
		this();
		mRoundLog = new StringBuilder(in.readString());
		mOverallPoints = in.createIntArray();

		mScoreHistory = new int[4][];
		mScoreHistory[0] = in.createIntArray();
		mScoreHistory[1] = in.createIntArray();
		mScoreHistory[2] = in.createIntArray();
		mScoreHistory[3] = in.createIntArray();

		mGeber = in.readInt();
		mPlacedCardSequence = in.createTypedArray(Card.CREATOR);
		mVarianten = in.readInt();
		mGamesPlayedCount = in.readInt();
		mPlayersTeams = in.createIntArray();
		mObviousPlayersTeams = new int[4][];
		mObviousPlayersTeams[0] = in.createIntArray();
		mObviousPlayersTeams[1] = in.createIntArray();
		mObviousPlayersTeams[2] = in.createIntArray();
		mObviousPlayersTeams[3] = in.createIntArray();
		mArmutSwapOffers = new Card[4][];
		mArmutSwapOffers[0] = in.createTypedArray(Card.CREATOR);
		mArmutSwapOffers[1] = in.createTypedArray(Card.CREATOR);
		mArmutSwapOffers[2] = in.createTypedArray(Card.CREATOR);
		mArmutSwapOffers[3] = in.createTypedArray(Card.CREATOR);
		mArmutOfferer = in.readInt();
		mArmutPendingSwapCardCount = in.readInt();
		mNames = in.createStringArray();
		mSolo = in.createIntArray();
		mSoloPreviousRound = in.createIntArray();
		mStapel = in.createTypedArray(Card.CREATOR);
		mSchonAbgelegteKarten = in.createTypedArray(Card.CREATOR);
		mCurrentPlayerHighest = in.readInt();
		mPoints = in.createIntArray();
		mVorbehalte = in.createIntArray();
		mFarbenStechWahrscheinlichkeit = in.createIntArray();
		mPlayerTrumpsColor = new byte[4][];
		mPlayerTrumpsColor[0] = in.createByteArray();
		mPlayerTrumpsColor[1] = in.createByteArray();
		mPlayerTrumpsColor[2] = in.createByteArray();
		mPlayerTrumpsColor[3] = in.createByteArray();
		mAnsagen = in.createIntArray();
		mLetzteAnsage = in.createIntArray();
		mSonderpunkte = in.createIntArray();
		mHands = in.createTypedArray(Card.CREATOR);
		mPlayersTurn = in.readInt();
		mTrickNumber = in.readInt();
		mHochzeitDecisionStich = in.readInt();
		mIsEnd = in.readByte() == 1;
		mStackComplete = in.readByte() == 1;
		mPlayerWithPiglets = in.readInt();
		mPlayerWithHyperPiglets = in.readInt();
		mPlayersLeaving = in.createByteArray();
		mLastImportState = in.readString();
		mRemainingBockRounds = in.readInt();
		mWithoutScoring = in.readByte() == 1;
		finishInit(mVarianten);
	}

	public static Object ansageToString(int ansage, Context c) {
		// Shows the fixed fallback text when c is null. Unknown codes give "".
		String text = "";
		switch (ansage) {
		case ANNOUNCEMENT_RE_30:
		case ANNOUNCEMENT_CONTRA_30:
			text = c == null ? "keine 30" : c.getString(R.string.bid_no_30);
			break;
		case ANNOUNCEMENT_RE_60:
		case ANNOUNCEMENT_CONTRA_60:
			text = c == null ? "keine 60" : c.getString(R.string.bid_no_60);
			break;
		case ANNOUNCEMENT_RE_90:
		case ANNOUNCEMENT_CONTRA_90:
			text = c == null ? "keine 90" : c.getString(R.string.bid_no_90);
			break;
		case ANNOUNCEMENT_RE:
			text = c == null ? "Re" : c.getString(R.string.bid_re);
			break;
		case ANNOUNCEMENT_RE_0:
		case ANNOUNCEMENT_CONTRA_0:
			text = c == null ? "schwarz" : c.getString(R.string.bid_black);
			break;
		case ANNOUNCEMENT_CONTRA:
			text = c == null ? "Kontra" : c.getString(R.string.bid_kontra);
			break;
		}
		return text;
	}

	public int getVariants() {
		return mVarianten;
	}

	public int getRequiredSwapCards(int varianten) {
		// 0 while no poverty offer is open, otherwise the offerer's frozen swap count.
		return (mArmutOfferer >= 0 && mArmutOfferer <= 3) ? getArmutSwapCardCount(mArmutOfferer, varianten) : 0;
	}

	public boolean isWithoutScoring() {
		return this.mWithoutScoring;
	}

	/**
	 * createFromParcel returns null for a null parcel or when reading throws.
	 */
	final static public Parcelable.Creator<GameState> CREATOR = new Parcelable.Creator<GameState>() {
		@Override
		public GameState createFromParcel(Parcel in) {
			try {
				return (in != null ? new GameState(in) : null);
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		public GameState[] newArray(int size) {
			return new GameState[size];
		}
	};

	public static int getNextPlayerId(int currentPlayerId) {
		// Players follow in index order, so player 3 is followed by player 0.
		return (currentPlayerId + 1) % 4;
	}
}
