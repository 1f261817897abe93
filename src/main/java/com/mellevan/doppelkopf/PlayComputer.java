/*
 * Runs one four-player card table session in which the device user plays against computer seats
 * offline, or against remote clients through a bound MultiplayerService online. A GameState object
 * holds the rules state; this activity draws it (hand cards, table stack, player labels), receives
 * change events from it through mUICallback, and starts a ComputerMoves or MultiplayerMoves task
 * so the other seats take their turns. Remote reservations, bids, moves, chat and departures
 * arrive through the MultiplayerCallback methods and are applied to GameState on the UI thread. A
 * round runs from startNewRound through initGameViews and the reservation buttons to
 * setOwnVorbehalt, then card taps in mCardClickCallback, finishStack and onPostMove, which starts
 * the next round when GameState reports the end. Seat numbers 0-3 are rotated by positionToView so
 * the local player always occupies view slot 0.
 */
package com.mellevan.doppelkopf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.intentsoftware.addapptr.AATKit;
import com.mellevan.doppelkopf.util.CardClickCallback;
import com.mellevan.doppelkopf.util.CardParseException;
import com.mellevan.doppelkopf.util.HandCards;
import com.mellevan.doppelkopf.util.InvalidGameStateException;
import com.mellevan.doppelkopf.util.MultiplayerCallback;
import com.mellevan.doppelkopf.util.Room;
import com.mellevan.doppelkopf.util.UICallback;

import im.delight.android.audio.SoundManager;
import im.delight.android.baselib.Screen;
import im.delight.android.baselib.Strings;
import im.delight.android.baselib.UI;
import im.delight.android.monkey.Monkey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Kümmert sich um alle grundlegenden Spielvorgänge
 * 
 */
public class PlayComputer extends Activity implements MultiplayerCallback {
	
	/**
	 * Static buffer shared by every instance of the activity; the code here only empties it, in
	 * onDestroy and when the local player places a card during tricks 3 to 9.
	 */
	public static final StringBuilder mLOG = new StringBuilder();
	
	/**
	 * Keys for the launching intent's extras, read only on a fresh start in onCreate; the trailing
	 * comments give the expected value type, and each missing extra falls back to the default
	 * passed to its getter there.
	 */
	public static final String EXTRA_LOCAL_POSITION_ID = "localPositionID"; // 0-3
	public static final String EXTRA_VARIANTEN = "varianten"; // int
	public static final String EXTRA_SEED = "prngSeed"; // long
	public static final String EXTRA_ONLINE_CHANNEL = "onlineChannel"; // String
	public static final String EXTRA_NAMES = "names"; // String[]
	public static final String EXTRA_PLAYING_TIME = "playingTime"; // int
	public static final String EXTRA_GAME_SPEED = "gameSpeed"; // int
	public static final String EXTRA_BLATT_ID = "blattID"; // int
	public static final String EXTRA_SOUND_ONOFF = "soundOnOff"; // boolean
	public static final String EXTRA_POPUP_ON_BIT = "popupOnBit"; // boolean
	public static final String EXTRA_SAVEDGAME_STATE = "savedGameState"; // String
	public static final String EXTRA_SAVEDGAME_ID = "savedGameID"; // int
	
	/**
	 * Marker values for mSavedGameID. NONE is the default when the intent names no slot; SHARED
	 * marks a game opened from a share, which startNewRound and onPostMove never autosave and
	 * onDestroy never enters in the highscores.
	 */
	public static final int SAVEDGAME_ID_NONE = -1;
	public static final int SAVEDGAME_ID_SHARED = -2;
	/**
	 * Seconds of channel silence allowed online: OnlineCountdownRefresher counts down from this
	 * value since the last channel action and finishes the activity once the count goes negative.
	 */
	public static final int ONLINE_COUNTDOWN_LIMIT = 60;
	/**
	 * Length in milliseconds of each slot's fade-in animation set built in onCreate.
	 */
	private static final int CARD_FADE_IN_DURATION = 240;
	/**
	 * Width of the score table in getScores: four columns padded to 6 characters give 24, which is
	 * also the length of the divider line.
	 */
	private static final int HISTORY_LINE_LENGTH = 24;
	/**
	 * Number of two-winner rounds printed in getScores before a divider line is inserted.
	 */
	private static final int HISTORY_ROUNDS_PER_BLOCK = 4;
	/**
	 * Read from an integer resource in onCreate; sets how long a finished trick flies to its
	 * winner and, tripled, the delay before onGameFinished calls onPostMove.
	 */
	private int mCardMoveDuration;
	/**
	 * Symbol written once or twice before a player name by setPlayerNames.
	 */
	private static final String PIGLET_SYMBOL = "\uD83D\uDC37";
	
	/**
	 * Offline round limit: checkOfflinePlayingTime marks the local player as leaving once
	 * getGamesPlayed reaches it, so Integer.MAX_VALUE means no practical limit.
	 */
	private int mPlayingTime = Integer.MAX_VALUE;
	/**
	 * Speed value handed to every ComputerMoves task; 800 is the default when the intent carries
	 * none.
	 */
	private int mGameSpeed = 800;
	/**
	 * Bitmask of rule flags, tested with GameState.isVariant and passed on to the move, sort and
	 * reservation checks.
	 */
	private int mVarianten = 0;
	/**
	 * Seat (0-3) of the device user; the base of positionToView and viewToPosition and the id used
	 * for every local action.
	 */
	private int mLocalPlayerID;
	
	/**
	 * Direction of the current card choose mode: true when the user picks cards to return for an
	 * Armut offer they accepted, false when picking their own cards to offer;
	 * mSelectionSubmitClick and the restore path in onCreate use it to pick the required count.
	 */
	private boolean mArmutIsIncoming;
	
	private MyApp mApp = null;
	/**
	 * Volatile because RefreshPlayerCardsThread and the multiplayer callbacks read it from threads
	 * other than the UI thread.
	 */
	private volatile GameState mGameState;
	
	private TextView tvCurrentSoloArt;
	private TextView tvSpecialGameInfo;
	/**
	 * Shows the online countdown; offline with FLAG_SHOW_ROUNDPOINTS it shows the running
	 * Re/Kontra points instead.
	 */
	private TextView tvTimeCountDown;
	/**
	 * Player labels indexed by view slot, not by seat; writes go through positionToView.
	 */
	private TextView tvPlayerName[];
	private TextView tvPlayerInfo[];
	private Button btVorbehalt;
	private Button btGesund;
	private View btRepeatGame;
	/**
	 * Table card images indexed by view slot; each view's tag holds the drawable id it currently
	 * shows (0 for none), which refreshStapel compares and moveStichToPlayer copies.
	 */
	private ImageView ivTableCards[];
	/**
	 * Overlay images that take a copy of each table card and animate it toward the trick winner,
	 * so the table slots can be redrawn independently.
	 */
	private ImageView ivFlyCards[];
	private HandCards mHandCards;
	private Button btAnsageMachen;
	private Button btSelectionSubmit;
	
	/**
	 * Background task that plays computer turns offline; replaced by a new instance each time play
	 * must continue, since an AsyncTask instance runs only once.
	 */
	private ComputerMoves mComputerMoves;
	/**
	 * Online counterpart of mComputerMoves, created the same way.
	 */
	private MultiplayerMoves mMultiplayerMoves;
	/**
	 * Dialog references kept so onStop can close them; mLastTrickDialog and mGameOptionsDialog are
	 * reused for several different dialogs, so each tracks only the most recent one.
	 */
	private AlertDialog mVorbehaltAbfrageDialog = null;
	private AlertDialog mGameOptionsDialog = null;
	private AlertDialog mReallyExitDialog = null;
	private AlertDialog mRoundLogDialog = null;
	private AlertDialog mAnsageDialog = null;
	private AlertDialog mLastTrickDialog = null;
	
	/**
	 * Report text of the last finished round as returned by GameState.startNextRound, kept across
	 * recreation.
	 */
	private String mRoundLog = "";
	/**
	 * Last toast shown through showSingleToast, cancelled before the next one and in onStop.
	 */
	private Toast mSingleToast = null;
	private OnlineCountdownRefresher mOnlineCountdownRefresher;
	private String mOnlineChannel = null;
	/**
	 * Result of bindService in onCreate; onDestroy unbinds only when it is true.
	 */
	private boolean mServiceBound;
	/**
	 * Set in onServiceConnected and cleared on disconnect or destroy, so every online path checks
	 * it for null before sending.
	 */
	private MultiplayerService mMultiplayerService;
	/**
	 * Seed for the shared random generator; replaced with MyApp.SEED_NONE right after use in
	 * onCreate.
	 */
	private long mSeed;
	/**
	 * Last seen bid per party, index 0 for Re and 1 for Kontra; onPlayerTeamChange compares
	 * against it to tell a fresh bid from a repeated label update, and startNewRound resets both
	 * to 0.
	 */
	private int[] mLetzteAnsagenNachTeam = new int[2];
	/**
	 * Card deck id used for every drawable lookup and for French or German naming; ids 3 and 4
	 * depend on purchase state (see cardDeckAvailable).
	 */
	private int mBlattID = 1;
	private boolean mSoundsOnOff = true;
	/**
	 * When false, showGameInfoPopup skips every notice not marked showAlways.
	 */
	private boolean mPopupOnBit = false;
	private int mSavedGameID = SAVEDGAME_ID_NONE;
	/**
	 * One fade-in animation set per table view slot, built in onCreate.
	 */
	private AnimationSet mCardTranslation[] = new AnimationSet[4];
	private SoundManager mSoundManager;
	private Monkey mMonkey;
	
	/**
	 * Serializes startNewRound, which is reached from dialog buttons, delayed Handler posts and
	 * GameState callbacks.
	 */
	private final Object mStartNewRoundLock = new Object();
	
	/**
	 * Callback, um Aktualisierungen im UI vorzunehmen, ohne dass sich die Klassen gegenseitig managen müssen
	 */
	private UICallback mUICallback = new UICallback() {
	
		// Called by GameState when a seat's team or bid changes, possibly off the UI thread, so
		// all view work is posted. The new label is built from team and bid; only when it differs
		// from the old label and is not empty does the flash, sound and popup logic run.
		@Override
		public void onPlayerTeamChange(final int player, final int team, final int ansage) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The sign of team gives the party index into mLetzteAnsagenNachTeam: positive
					// values map to 0, negative values to 1, and 0 leaves the party unknown as -1.
					int playersParty = -1; // 0 = Re, 1 = Kontra, -1 = unbekannt
					if (team >= 1) {
						playersParty = 0;
					} else if (team <= -1) {
						playersParty = 1;
					}
					String newString = ""; //$NON-NLS-1$
					// Online, a seat that has not yet announced a reservation shows a waiting
					// text, or the finished text once a player is leaving, instead of its team.
					if (mOnlineChannel != null && !mGameState.hasAnnouncedReservation(player)) {
						newString = getString(isGameFinished() ? R.string.finished : R.string.waiting_for_this_player);
					} else {
						// Each known team gets its label followed by GameState.printAnsage of the
						// bid; a team value matching none of the four constants leaves the label
						// empty, which isNewBid then treats as no change.
						if (team == GameState.TEAM_RE) {
							newString = getString(R.string.team_re) + GameState.printAnsage(ansage, "-"); //$NON-NLS-1$
						} else if (team == GameState.TEAM_CONTRA) {
							newString = getString(R.string.team_kontra) + GameState.printAnsage(ansage, "-"); //$NON-NLS-1$
						} else if (team == GameState.TEAM_MARRIAGE) {
							newString = getString(R.string.team_hochzeit) + GameState.printAnsage(ansage, "-"); //$NON-NLS-1$
						} else if (team == GameState.TEAM_POVERTY) {
							newString = getString(R.string.team_armut) + GameState.printAnsage(ansage, "-"); //$NON-NLS-1$
						}
					}

					// Grün blinken, wenn sich Team geändert hat
					String oldAnsageString = tvPlayerInfo[positionToView(player)].getText().toString();
					// The old text is read before this overwrite because isNewBid needs both
					// values to decide whether anything is announced.
					tvPlayerInfo[positionToView(player)].setText(newString);
					if (PlayComputer.isNewBid(oldAnsageString, newString)) {
						// && binds tighter than ||, so this reads as two alternatives. The first
						// is that the player made the latest bid, the party is known, and that
						// party's bid differs from the value stored last time. The second is that
						// team is TEAM_MARRIAGE or TEAM_POVERTY and the party is unknown or its bid is unchanged. The
						// second alternative lets Hochzeit and Armut labels flash and announce
						// even when no new bid was made.
						if (mGameState.hatLetzteAnsageGemacht(player) && playersParty != -1 && mLetzteAnsagenNachTeam[playersParty] != ansage || (team == GameState.TEAM_MARRIAGE || team == GameState.TEAM_POVERTY) && (playersParty == -1 || mLetzteAnsagenNachTeam[playersParty] == ansage)) {
							// Farbe nur ändern, wenn die Aktion nicht vom Mensch ausging
							if (player != mLocalPlayerID) {
								// Setting the background resource again restarts the transition
								// from its first layer; startTransition(5000) then fades over five
								// seconds. Labels of the local player are not flashed.
								tvPlayerInfo[positionToView(player)].setBackgroundResource(R.drawable.player_data_transition);
								TransitionDrawable fadingToGreen = (TransitionDrawable) tvPlayerInfo[positionToView(player)].getBackground();
								fadingToGreen.startTransition(5000);
							}
							// Each bid code plays its speech sound and raises a popup through the
							// one-argument showGameInfoPopup, which respects mPopupOnBit.
							String actionPlayerName = mGameState.getPlayerName(player);
							switch (ansage) {
								case GameState.ANNOUNCEMENT_RE_0:
								case GameState.ANNOUNCEMENT_CONTRA_0:
									playSound(R.raw.sound_speech_black);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_black));
									break;
								case GameState.ANNOUNCEMENT_RE_30:
								case GameState.ANNOUNCEMENT_CONTRA_30:
									playSound(R.raw.sound_speech_no_30);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_no_30));
									break;
								case GameState.ANNOUNCEMENT_RE_60:
								case GameState.ANNOUNCEMENT_CONTRA_60:
									playSound(R.raw.sound_speech_no_60);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_no_60));
									break;
								case GameState.ANNOUNCEMENT_RE_90:
								case GameState.ANNOUNCEMENT_CONTRA_90:
									playSound(R.raw.sound_speech_no_90);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_no_90));
									break;
								case GameState.ANNOUNCEMENT_CONTRA:
									playSound(R.raw.sound_speech_contra);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_kontra));
									break;
								case GameState.ANNOUNCEMENT_RE:
									playSound(R.raw.sound_speech_re);
									showGameInfoPopup(actionPlayerName + " " + getString(R.string.says_re));
									break;
								// Any code not listed above lands here; only a marriage team whose
								// seat announced SOLO_MARRIAGE gets a sound and popup, every other
								// case stays silent.
								default:
									if (team == GameState.TEAM_MARRIAGE) {
										if (mGameState.hasAnnouncedReservation(player, GameState.SOLO_MARRIAGE)) { // Heirat
											playSound(R.raw.sound_speech_marriage);
											showGameInfoPopup(actionPlayerName + " " + getString(R.string.plays_marriage));
										}
									}
							}
						}
						// Both stored bids are refreshed after any changed label, so the next
						// comparison runs against the values GameState holds now.
						mLetzteAnsagenNachTeam[0] = mGameState.getAnsageByParty(0);
						mLetzteAnsagenNachTeam[1] = mGameState.getAnsageByParty(1);
					}
				}
			});
		}
	
		// Receives the new solo type; the localized name is computed on the calling thread, and a
		// null name hides the label.
		@Override
		public void onSoloArtChange(final int soloArt) {
			// Übersetzen in String außerhalb des UI-Threads
			final String soloArtString = GameState.soloToString(soloArt, GameState.isFrenchDeck(mBlattID), getApplicationContext());
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (soloArtString == null) {
						tvCurrentSoloArt.setVisibility(View.GONE);
					} else {
						// The sound and explanation dialog run only while the label's text is
						// empty and the type is a real solo; hiding the label through a null name
						// leaves its text in place, so this check sees it as non-empty afterwards.
						if (tvCurrentSoloArt.getText().toString().equals("") && GameState.isRealSolo(soloArt)) { //$NON-NLS-1$
							playSound(R.raw.sound_speech_solo);
							showSoloTypeAndPlayer(soloArtString);
						}
						tvCurrentSoloArt.setText(soloArtString);
						tvCurrentSoloArt.setVisibility(View.VISIBLE);
					}
				}
			});
		}
		
		// Sums each party's current points from the local player's view of the teams; if any
		// seat's team is still unknown to the local player the line is hidden.
		@Override
		public void onTeamPointsChange() {
			// Only offline, and only with FLAG_SHOW_ROUNDPOINTS set in mVarianten.
			if (GameState.isVariant(mVarianten, GameState.FLAG_SHOW_ROUNDPOINTS) && mOnlineChannel == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						int pointsRe = 0;
						int pointsKontra = 0;
						boolean pointsAllKnown = true;
						for (int p = 0; p < 4; p++) {
							int currentTeam = mGameState.getPlayersTeam(p, false, mLocalPlayerID);
							if (currentTeam <= -1) {
								pointsKontra += mGameState.getCurrentPoints(p);
							} else if (currentTeam >= 1) {
								pointsRe += mGameState.getCurrentPoints(p);
							} else {
								pointsAllKnown = false;
							}
						}
						if (pointsAllKnown) {
							String pointsFormat;
							// Both numbers take the width of the larger case: Re 121 and Kontra
							// 119 use "%3d", Re 64 and Kontra 56 use "%2d", so the two values stay
							// aligned.
							if (pointsRe < 100 && pointsKontra < 100) {
								pointsFormat = "%2d"; //$NON-NLS-1$
							} else {
								pointsFormat = "%3d"; //$NON-NLS-1$
							}
							tvTimeCountDown.setText(getString(R.string.round_points_format, String.format(pointsFormat, pointsRe), String.format(pointsFormat, pointsKontra)));
							tvTimeCountDown.setVisibility(View.VISIBLE);
						} else {
							tvTimeCountDown.setVisibility(View.GONE);
						}
					}
				});
			}
		}

		// Handles an Armut offer travelling round the table. If the offer has come back to its
		// sender nobody took it; the local seat gets a dialog; a computer seat decides from its
		// hand strength and otherwise passes the offer to seat (recipientID + 1) % 4. Example:
		// sender 2 declined by seats 3, 0 and 1 arrives with recipient 2 and ends in a redeal.
		@Override
		public void onArmutAngebot(final int recipientID, final int senderID, final String playerName, final int swapCardCount, final Card[] swapCards) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (recipientID == senderID) { // Zurückgegeben
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Shown regardless of mPopupOnBit, then the cards are dealt again
								// with isReshuffling true, so no round report appears.
								showGameInfoPopup(getString(R.string.armut_not_accepted), true);
								startNewRound(false, true, false);
							}
						});
					} else if (recipientID == mLocalPlayerID) { // Spieler mit angebotenen Karten
						// The hand is enabled before the dialog so that the choose mode started on
						// acceptance can take taps.
						setHandCardsActive(true);
						// Annehmen oder Ablehnen
						AlertDialog.Builder armutOffer = new AlertDialog.Builder(PlayComputer.this);
						armutOffer.setTitle(String.format(getString(R.string.armut_player_x), playerName));
						armutOffer.setCancelable(false);
						// showHidden true shows the first three slots face down, so the offered
						// cards are only partly visible before the decision.
						View armutOfferView = getArmutOfferView(swapCards, swapCardCount, null, true);
						armutOffer.setView(armutOfferView);
						armutOffer.setPositiveButton(R.string.armut_accept, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// After acceptance the offered cards are shown face up;
										// each then gets the local seat as possessor so the
										// refreshed hand lists them, and choose mode asks for
										// swapCardCount cards to give back.
										showArmutSwappedCards(swapCards, swapCardCount, null);
										// Erhaltene Karten für die Anzeige als eigene markieren
										for (Card card : swapCards) {
											if (card != null) {
												card.setPossessor(mLocalPlayerID);
											}
										}
										PlayComputer.this.refreshPlayerCards();
										// isIncoming true sets mArmutIsIncoming, which makes the
										// submit button call armutAnnehmen instead of offering
										// cards.
										enableCardSelection(true, true, swapCardCount);
									}
								});
							}
						});
						armutOffer.setNegativeButton(R.string.armut_decline, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Declining passes the same offer to the next seat, which
										// may be the sender itself and so end the offer.
										onArmutAngebot((recipientID + 1) % 4, senderID, playerName, swapCardCount, swapCards);
									}
								});
							}
						});
						// Kept in mLastTrickDialog so onStop closes it; the dialog is not
						// cancelable, so one of the two buttons must be chosen.
						mLastTrickDialog = armutOffer.show();
						PlayComputer.preventBackgroundDimming(mLastTrickDialog);
					} else {
						// While another seat considers the offer, the local hand is disabled.
						setHandCardsActive(false);
						// Annehmen oder weiterschieben
						if (ComputerMoves.isAcceptingArmut(mGameState.getHandStrength(recipientID, GameState.SOLO_NONE, true))) {
							// A computer seat accepts when ComputerMoves.isAcceptingArmut approves
							// its hand strength and hands over the recommended swap cards;
							// otherwise the offer moves on to the next seat.
							mGameState.armutAnnehmen(recipientID, mGameState.getRecommendedSwapCards(recipientID, true, mVarianten), getApplicationContext(), swapCardCount);
						} else {
							onArmutAngebot((recipientID + 1) % 4, senderID, playerName, swapCardCount, swapCards);
						}
					}
				}
			});
		}
	
		// Reports a completed Armut exchange. The sender sees the returned cards face up; everyone
		// else sees who took the offer, how many cards moved and, through a plural resource, how
		// many of the returned cards were trumps.
		@Override
		public void onArmutAccepted(final String acceptorName, final String senderName, final int swapCardCount, final int swappedTrumpCardsCount, final int senderID, final Card[] returnedSwapCards) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PlayComputer.this.refreshPlayerCards();
					if (mLocalPlayerID == senderID) { // Zurückgeschickte Karten werden für den Absender sichtbar
						showArmutSwappedCards(returnedSwapCards, null, acceptorName);
					} else {
						String trumpCardsCount = getResources().getQuantityString(R.plurals.returned_trump_cards_count, swappedTrumpCardsCount, swappedTrumpCardsCount);
						showGameInfoPopup(getString(R.string.player_armut_accepted, acceptorName, senderName, swapCardCount, trumpCardsCount), true);
					}
				}
			});
		}
		
		@Override
		public void onDiscard(final int senderID, final String senderName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The hand is enabled first because a new deal follows; the notice comes after
					// startNewRound and appears regardless of mPopupOnBit.
					setHandCardsActive(true); // Mit neuer Verteilung rechnen
					startNewRound(false, true, false);
					showGameInfoPopup(getString(R.string.player_discarded, senderName), true);
				}
			});
		}
		
		@Override
		public void onPlayersTurnChanged(int playersTurn) {
			// Hand activity is recomputed from GameState on every turn change.
			autoSetHandCardsActive();
		}
		
		@Override
		public void onTrickFinished() {
			// Zwischengespeicherte Events weitergeben
			if (mMultiplayerService != null) {
				// Queued multiplayer events are released at trick boundaries; offline the service
				// is null and nothing happens.
				mMultiplayerService.dispatchQueuedEvents();
			}
		}
		
		@Override
		public void onGameFinished() {
			// Verzögert, damit die letzten Karten noch sichtbar wandern
			final int delay = mCardMoveDuration * 3;
			// The Handler is created inside the posted runnable so it uses the main looper even
			// when this callback arrives on a thread without one. Example: with a card move time
			// of 400 ms, onPostMove runs 1200 ms later and, seeing the round end, starts the next
			// round.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							onPostMove();
						}
					}, delay);
				}
			});
		}
	};
	
	/**
	 * Zeigt einen Dialog, der über das getroffene Solo informiert (reine Infoanzeige)
	 */
	private void showSoloTypeAndPlayer(final String soloTypeName) {
		// Builds the solo announcement: who plays which solo and, when the local player had also
		// announced a different real solo, a note explaining precedence. Shown regardless of
		// mPopupOnBit.
		int soloPlayerId = mGameState.getSoloPlayer();
		StringBuilder explanation = new StringBuilder();
		explanation.append(getString(R.string.player_plays_solo, mGameState.getPlayerName(soloPlayerId), soloTypeName));
		if (soloPlayerId != mLocalPlayerID && mGameState.hasAnnouncedReservation(mLocalPlayerID)) {
			int ownReservation = mGameState.getAnnouncedReservation(mLocalPlayerID);
			if (GameState.isRealSolo(ownReservation)) {
				String ownSoloWish = GameState.soloToString(ownReservation, GameState.isFrenchDeck(mBlattID), getApplicationContext());
				explanation.append("\n\n"); //$NON-NLS-1$
				explanation.append(getString(R.string.you_wanted_solo_x, ownSoloWish));
				explanation.append("\n\n"); //$NON-NLS-1$
				explanation.append(getString(R.string.solo_precedence_explanation));
			}
		}
		showGameInfoPopup(explanation.toString(), true);
	}
	
	/**
	 * Erzeugt eine String-Repräsentation des aktuellen Spielstands, die im UI dargestellt werden kann
	 * 
	 * @return Spielstand
	 */
	private String getScores() {
		// Renders the score history as a monospace text table. Columns follow view order, so the
		// local player comes first; each name is upper-cased and cut to three characters in a
		// 6-character column. Up to 40 rounds of cumulative scores follow, then a line of average
		// points per game.
		StringBuilder out = new StringBuilder();
		String dividerLine = Strings.repeat("-", HISTORY_LINE_LENGTH); //$NON-NLS-1$

		// Header: Spielernamen
		int p;
		for (p = 0; p < 4; p++) {
			String playerName = mGameState.getPlayerName(viewToPosition(p)).toUpperCase(Locale.getDefault());
			out.append(Strings.padLeft(playerName.substring(0, Math.min(3, playerName.length())), 6));
		}
		out.append("\n");
		out.append(dividerLine);
		out.append("\n");
		
		// Werte pro Runde
		int roundBlock = 0;
		StringBuilder singleRound = new StringBuilder(HISTORY_LINE_LENGTH);
		// Rounds beyond index 39 are not shown; round r reads each player's cumulative score after
		// that round.
		for (int r = 0; r < 40; r++) {
			singleRound.setLength(0);
			
			int winnersThisRound = 0;
			for (p = 0; p < 4; p++) {
				int userPointsAfterRound = mGameState.getScoreHistory(viewToPosition(p), r);
				// A player counts as a winner when the score rose over the previous round, or over
				// 0 for round 0; a row with no winner, such as an unplayed round, is skipped.
				if (userPointsAfterRound > (r == 0 ? 0 : mGameState.getScoreHistory(viewToPosition(p), r - 1))) {
					winnersThisRound++;
				}
				singleRound.append(Strings.padLeft(String.valueOf(userPointsAfterRound), 6));
			}
			
			if (winnersThisRound > 0) {
				out.append(singleRound);
				out.append("\n");
				// Example: four rows with exactly two risers each bring roundBlock to 4, a divider
				// is printed and the count restarts; rows with one or three risers are printed but
				// not counted.
				if (winnersThisRound == 2) { // Soli zählen nicht zum Block
					roundBlock++;
				}
				if (roundBlock >= HISTORY_ROUNDS_PER_BLOCK) {
					out.append(dividerLine);
					out.append("\n");
					roundBlock = 0;
				}
			}
		}
		out.append("\n\n");
		
		// Fußzeile: Mittelwert des Punktestands
		StringBuilder averageLine = new StringBuilder(HISTORY_LINE_LENGTH);
		for (p = 0; p < 4; p++) {
			float averagePoints;
			if (mGameState.getGamesPlayed() > 0) {
				// Average of total points over games played: 30 points after 4 games shows 7.5,
				// formatted in the default locale. With no games played the column shows 0.
				averagePoints = (float) mGameState.getPoints(viewToPosition(p)) / (float) mGameState.getGamesPlayed();
			} else {
				averagePoints = 0;
			}
			averageLine.append(Strings.padLeft(String.format("%.1f", averagePoints), 6)); //$NON-NLS-1$
		}
		// Dropping the first character of the padded line lets the average sign take its place and
		// keeps the columns under the header: "   7.5" becomes "Ø  7.5".
		out.append("Ø" + averageLine.substring(1));
		
		return out.toString();
	}
	
	/**
	 * Setzt, ob die Karten gerade mit Events befeuert werden können bzw. nicht (transparent dargestellt)
	 * 
	 * @param active Aktuell aktiv
	 */
	private void setHandCardsActive(final boolean active) {
		// Posted to the UI thread so background callers can use it; the null check covers the time
		// after onDestroy has released mHandCards.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mHandCards != null) {
					mHandCards.setActive(active);
				}
			}
		});
	}
	
	/**
	 * Setzt, ob die Karten gerade mit Events befeuert werden können bzw. anhand des Spielstands
	 */
	public void autoSetHandCardsActive() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Because && binds tighter than ||, the solo-unknown test alone is enough to
				// activate the cards in any seat's turn; with no GameState the cards are inactive.
				if (mHandCards != null) {
					// Karten sind aktiv, wenn man an der Reihe ist und der Stapel nicht voll ist oder die Soloauswahl noch aussteht
					mHandCards.setActive(mGameState != null && (mGameState.getActivePlayer() == mLocalPlayerID && !mGameState.isStackComplete() || mGameState.getSoloArt() == GameState.SOLO_UNKNOWN));
				}
			}
		});
	}
	
	/**
	 * Shows the complete stack trace in a non-cancelable dialog, tracked in mLastTrickDialog so
	 * onStop closes it.
	 */
	private void showExceptionAsPopup(final Exception exception) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PlayComputer.this);
				dialogBuilder.setTitle(R.string.error);
				dialogBuilder.setMessage(Log.getStackTraceString(exception));
				dialogBuilder.setNeutralButton(R.string.ok, null);
				dialogBuilder.setCancelable(false);
				mLastTrickDialog = dialogBuilder.show();
			}
		});
	}
	
	/**
	 * Richtung, in die eine Tischkarte zum Spieler fliegt
	 * 
	 * @param cardID ID (0-3)
	 * @param playerID ID (0-3), "Empfänger"
	 * @return Transformation (fromXDelta, toXDelta, fromYDelta, toYDelta)
	 */
	private static float[] getCardToPlayerDirection(int cardID, int playerID) {
		// Returns the four TranslateAnimation values for view slot cardID flying to the winner's
		// view slot playerID; moveStichToPlayer reads the start offsets relative to the card and
		// the end offsets relative to the parent. Cards in line with the winner move one parent
		// size straight; the two side cards also shift half a parent size. Example: winner at view
		// 1 and card 0 give {0, -1, 0, -0.5}.
		float translationDeltas[];
		switch (playerID) {
			case 0: // Unten
				if (cardID == 0 || cardID == 2) {
					translationDeltas = new float[] {
						0.0f, 0.0f, 0.0f, 1.0f
					};
				} else {
					translationDeltas = new float[] {
						0.0f, cardID == 1 ? 0.5f : -0.5f, 0.0f, 1.0f
					};
				}
				break;
			case 1: // Rechts
				if (cardID == 1 || cardID == 3) {
					translationDeltas = new float[] {
						0.0f, -1.0f, 0.0f, 0.0f
					};
				} else {
					translationDeltas = new float[] {
						0.0f, -1.0f, 0.0f, cardID == 0 ? -0.5f : 0.5f
					};
				}
				break;
			case 2: // Oben
				if (cardID == 0 || cardID == 2) {
					translationDeltas = new float[] {
						0.0f, 0.0f, 0.0f, -1.0f
					};
				} else {
					translationDeltas = new float[] {
						0.0f, cardID == 1 ? 0.5f : -0.5f, 0.0f, -1.0f
					};
				}
				break;
			case 3: // Links
				if (cardID == 1 || cardID == 3) {
					translationDeltas = new float[] {
						0.0f, 1.0f, 0.0f, 0.0f
					};
				} else {
					translationDeltas = new float[] {
						0.0f, 1.0f, 0.0f, cardID == 0 ? -0.5f : 0.5f
					};
				}
				break;
			// A winner slot outside 0-3 gets zero deltas, so the cards stay in place.
			default:
				translationDeltas = new float[] {
					0.0f, 0.0f, 0.0f, 0.0f
				};
		}
		return translationDeltas;
	}
	
	/**
	 * "Tote Karten" zum Spieler bewegen, der den Stich gewonnen hat, und dann löschen
	 * 
	 * @param winningPlayer ID des Spielers, dem der Stich gehört
	 */
	public void moveStichToPlayer(int winningPlayer) {
		// Runs only for a valid winner with a current stack; the stack array is only checked for
		// null, since the images come from the table views' tags.
		if (winningPlayer >= 0 && winningPlayer <= 3 && mGameState != null) {
			Card[] stapel = mGameState.getStapel();
			if (stapel != null) {
				for (int c = 0; c < 4; c++) {
					// Both indexes are view slots: c selects the table view, and the winner's seat
					// is rotated with positionToView.
					float moveXY[] = getCardToPlayerDirection(c, positionToView(winningPlayer));
					final ImageView flyingCard = ivFlyCards[c];
					Animation translation = new TranslateAnimation(
						TranslateAnimation.RELATIVE_TO_SELF, moveXY[0], TranslateAnimation.RELATIVE_TO_PARENT, moveXY[1],
						TranslateAnimation.RELATIVE_TO_SELF, moveXY[2], TranslateAnimation.RELATIVE_TO_PARENT, moveXY[3]
					);
					translation.setDuration(mCardMoveDuration);
					// fillAfter keeps the card at its end position until the listener clears the
					// image.
					translation.setFillAfter(true);
					translation.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}
						
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						
						@Override
						public void onAnimationEnd(Animation animation) {
							flyingCard.setImageResource(0);
						}
						
					});
					// The tag is the drawable id refreshStapel last put into this slot; anything
					// else counts as no card.
					Object oldRes = ivTableCards[c].getTag();
					int oldResID;
					if (oldRes instanceof Integer) {
						oldResID = (Integer) oldRes;
					} else {
						oldResID = 0;
					}
					// The copy goes to the overlay before the animation starts, so the table slot
					// can be redrawn empty while the card still flies.
					ivFlyCards[c].setImageResource(oldResID);
					ivFlyCards[c].startAnimation(translation);
				}
			}
		}
		// Runs even for an invalid winner so the hand state matches GameState afterwards.
		autoSetHandCardsActive();
	}
	
	/**
	 * Zeigt eine Historie der bisherigen Partie an
	 * 
	 * @param isFinalScores Endergebnis (Partie zu Ende)?
	 */
	private void showHistory(boolean isFinalScores) {
		// The title uses a plural resource keyed by the number of games played; the final variant
		// is used after the last round.
		int titleResId = isFinalScores ? R.plurals.final_scores_x_rounds : R.plurals.history_x_rounds;
		String windowTitle = getResources().getQuantityString(titleResId, mGameState.getGamesPlayed(), mGameState.getGamesPlayed());
		AlertDialog.Builder showHistory = new AlertDialog.Builder(this);
		showHistory.setTitle(windowTitle);
		showHistory.setMessage(getScores());
		showHistory.setNeutralButton(R.string.ok, null);
		AlertDialog showHistoryDialog = showHistory.create();
		showHistoryDialog.show();
		// Monospace required for proper layout
		TextView message = (TextView) showHistoryDialog.findViewById(android.R.id.message);
		// The message view exists only after show(), so the font is changed afterwards; monospace
		// keeps the 6-character columns of getScores aligned.
		message.setTypeface(Typeface.MONOSPACE);
		message.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
	}

	/**
	 * Erzeugt die View für Armut-Angebot (und -Benachrichtigung)
	 * 
	 * @param cards Karten, die angeboten werden (werden dabei umsortiert)
	 * @param requiredCardCount Anzahl der erforderlichen Karten
	 * @param acceptorName Name des Spielers, der "Armut" akzeptiert hat
	 * @param showHidden Die ersten drei Karten verdeckt anzeigen
	 * @return View
	 */
	private View getArmutOfferView(Card[] cards, Integer requiredCardCount, String acceptorName, boolean showHidden) {
		// Füchse nach hinten sortieren
		for (int i = 0; i < cards.length; i++) {
			// Each fox is swapped with the first non-fox after it, rearranging the caller's array.
			// Example: [fox, A, fox, B] becomes [A, fox, fox, B] and then [A, B, fox, fox].
			if (cards[i] != null && cards[i].isFox(GameState.SOLO_NONE)) {
				for (int k = i + 1; k < cards.length; k++) {
					if (cards[k] != null && !cards[k].isFox(GameState.SOLO_NONE)) {
						// Swap
						Card temp = cards[i];
						cards[i] = cards[k];
						cards[k] = temp;
						break;
					}
				}
			}
		}
		View armutOfferView = View.inflate(this, R.layout.armut_offer, null);
		// The layout has five fixed slots; entries beyond the fifth are not shown, and null or
		// missing entries hide their slot.
		for (int c = 0; c < 5; c++) {
			ImageView cardImage;
			switch (c) {
				case 0:
					cardImage = (ImageView) armutOfferView.findViewById(R.id.card1);
					break;
				case 1:
					cardImage = (ImageView) armutOfferView.findViewById(R.id.card2);
					break;
				case 2:
					cardImage = (ImageView) armutOfferView.findViewById(R.id.card3);
					break;
				case 3:
					cardImage = (ImageView) armutOfferView.findViewById(R.id.card4);
					break;
				case 4:
					cardImage = (ImageView) armutOfferView.findViewById(R.id.card5);
					break;
				default:
					throw new RuntimeException("Swap card index out of bounds: " + c); //$NON-NLS-1$
			}
			if (c >= cards.length || cards[c] == null) {
				cardImage.setVisibility(View.GONE);
			} else {
				// With showHidden the first three cards show the card back; after the fox sort
				// these are the non-fox cards when there are enough of them.
				if (showHidden && c < 3) {
					cardImage.setImageResource(R.drawable.card_back);
				} else {
					cardImage.setImageResource(cards[c].getDrawableID(mBlattID));
				}
				cardImage.setVisibility(View.VISIBLE);
			}
		}
		TextView armutOfferViewHint = (TextView) armutOfferView.findViewById(R.id.hint);
		// The hint appears only in the face-up view: a required count asks the user to choose
		// cards, otherwise the accepting player's name is shown, and one of the two must be given.
		if (!showHidden) {
			if (requiredCardCount != null) {
				String hintText = getString(R.string.choose_swap_cards, requiredCardCount) + "\n\n" + getString(R.string.card_selection_precise); //$NON-NLS-1$
				armutOfferViewHint.setText(hintText);
				armutOfferViewHint.setVisibility(View.VISIBLE);
			} else {
				if (acceptorName == null) {
					throw new RuntimeException("requiredSwapCards and acceptorName must not be both null"); //$NON-NLS-1$
				}
				String hintText = getString(R.string.player_armut_accepted_own, acceptorName);
				armutOfferViewHint.setText(hintText);
				armutOfferViewHint.setVisibility(View.VISIBLE);
			}
		} else {
			armutOfferViewHint.setVisibility(View.GONE);
		}
		return armutOfferView;
	}
	
	/**
	 * Zeigt die bei der Armut getauschten Karten an
	 * 
	 * @param receivedSwapCards Karten (Reihenfolge ist wichtig)
	 * @param requiredSwapCards Anzahl der erforderlichen Karten
	 * @param acceptorName Name des Spielers, der "Armut" akzeptiert hat
	 */
	private void showArmutSwappedCards(Card[] receivedSwapCards, Integer requiredSwapCards, String acceptorName) {
		// Used after acceptance either with a count, when the local player chooses return cards,
		// or with an acceptor name, when the local sender sees what came back; the dialog cannot
		// be cancelled.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.armut_accepted);
		builder.setCancelable(false);
		View armutOfferView = getArmutOfferView(receivedSwapCards, requiredSwapCards, acceptorName, false);
		builder.setView(armutOfferView);
		builder.setNeutralButton(R.string.ok, null);
		mLastTrickDialog = builder.show();
	}
	
	/**
	 * Die Engine hat eine Ausnahme geworfen und kann nicht mehr bedient werden
	 */
	public void exitWithException() {
		// The toast uses the application context and is shown only while the activity is not
		// already finishing; finish is called in either case.
		mSingleToast = Toast.makeText(getApplicationContext(), R.string.exiting_with_error, Toast.LENGTH_LONG);
		if (!isFinishing()) { // Inaktiv
			mSingleToast.show();
		}
		finish();
	}
	
	/**
	 * Zeigt einen Dialog mit dem vorigen Stich an
	 * 
	 * @param afterRound Nach der Runde zeigen
	 */
	private void showPreviousTrick(boolean afterRound) {
		if (mGameState != null) {
			// Chooses the solo type used to rank the trick: while the trick number is at most 1
			// the cards shown come from the previous round, so that round's solo type applies.
			if (mGameState.getTrickNumber() <= 1) {
				// Solo der vorigen Runde verwenden
				showPreviousTrick(-1, mGameState.getSoloArtPreviousRound(), afterRound);
			} else {
				showPreviousTrick(-1, mGameState.getSoloArt(), afterRound);
			}
		}
	}
	
	/**
	 * Zeigt den vorigen Stich an
	 * 
	 * @param offset Wie viele Stiche nach hinten/vorne springen (wobei +1 = vorwärts, -1 = rückwärts)
	 * @param soloType Solotyp für diesen Stich
	 * @param afterRound Nach der Runde zeigen
	 */
	private void showPreviousTrick(int offset, int soloType, boolean afterRound) {
		// Pages through tricks by offset from maxAvailableStack and highlights the highest card.
		// Example: between rounds without nines the bound is 11, so offset -1 shows trick 10 and
		// "previous" leads to trick 9; mid-round in trick 5, offset -1 shows trick 4.
		if (mGameState != null) {
			int maxAvailableStack;
			boolean isPaginationAvailable;
			// Between rounds, the whole previous round can be paged, with upper bound 11 when
			// FLAG_VARIANT_WITHOUT_NINES is set and 13 when it is not. During a round the bound is the current
			// trick number, and paging then works offline only.
			if (mGameState.getTrickNumber() <= 1) {
				if (GameState.isVariant(mVarianten, GameState.FLAG_VARIANT_WITHOUT_NINES)) {
					maxAvailableStack = 11;
				} else {
					maxAvailableStack = 13;
				}
				isPaginationAvailable = true;
			} else {
				maxAvailableStack = mGameState.getTrickNumber();
				isPaginationAvailable = (mOnlineChannel == null);
			}
			// requestedStich is the trick number passed to getLastStich; a null result ends in the
			// toast below.
			final int requestedStich = maxAvailableStack + offset;
			Card[] lastStichCards = mGameState.getLastStich(requestedStich);
			if (lastStichCards != null) {
				AlertDialog.Builder lastStich = new AlertDialog.Builder(this);
				View stichPopup = View.inflate(this, R.layout.stack_popup, null);
				
				// Höchste Karte des Stichs finden und hervorheben
				ImageView cardImage;
				TextView cardNumber;
				Card highestCard = null;
				TextView highestCardNumber = null;
				for (int c = 0; c < 4; c++) {
					// Copied into a final local so each click listener refers to its own card.
					final int cardIndex = c;
					if (lastStichCards[c] != null) {
						cardImage = null;
						cardNumber = null;
						// The slot follows the card owner's view position, so each card appears on
						// its player's side, while the number shows play order within the trick.
						switch (positionToView(lastStichCards[c].getPossessor())) {
							case 0: // Unten
								cardImage = (ImageView) stichPopup.findViewById(R.id.card1);
								cardNumber = (TextView) stichPopup.findViewById(R.id.number1);
								break;
							case 1: // Rechts
								cardImage = (ImageView) stichPopup.findViewById(R.id.card2);
								cardNumber = (TextView) stichPopup.findViewById(R.id.number2);
								break;
							case 2: // Oben
								cardImage = (ImageView) stichPopup.findViewById(R.id.card3);
								cardNumber = (TextView) stichPopup.findViewById(R.id.number3);
								break;
							case 3: // Links
								cardImage = (ImageView) stichPopup.findViewById(R.id.card4);
								cardNumber = (TextView) stichPopup.findViewById(R.id.number4);
								break;
						}
						if (cardImage != null && cardNumber != null) {
							cardImage.setImageResource(lastStichCards[c].getDrawableID(mBlattID));
							
							// Reihenfolge der gespielten Karten
							cardNumber.setText(String.valueOf(c + 1));
							
							// Offline, tapping a card shows the rule code that placed it, unless
							// the code is null or "0"; online the listeners are set to null.
							if (mOnlineChannel == null) {
								View.OnClickListener cardClickCallback = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Ursprung einer Karte anzeigen
										if (lastStichCards[cardIndex].getRulePlacedBy() != null && !lastStichCards[cardIndex].getRulePlacedBy().equals("0")) { //$NON-NLS-1$
											showSingleToast(getString(R.string.ruleCode_x, lastStichCards[cardIndex].getRulePlacedBy()), false);
										}
									}
								};
								cardImage.setOnClickListener(cardClickCallback);
								cardNumber.setOnClickListener(cardClickCallback);
							} else {
								cardImage.setOnClickListener(null);
								cardNumber.setOnClickListener(null);
							}
							// The first card starts as best, and a later card replaces it only if
							// isStrongerThan says it beats the current best under soloType,
							// mVarianten and this trick number, so ties keep the earlier card.
							if (highestCard == null) {
								highestCard = lastStichCards[c];
								highestCardNumber = cardNumber;
							} else {
								if (lastStichCards[c].isStrongerThan(new Card[] {
									highestCard
								}, soloType, mVarianten, requestedStich)) {
									highestCard = lastStichCards[c];
									highestCardNumber = cardNumber;
								}
							}
						}
					}
				}
				// The winning card is marked by a red background on its order number.
				if (highestCardNumber != null) {
					highestCardNumber.setBackgroundColor(Color.RED);
				}
				
				lastStich.setTitle(getString(R.string.string_number_x, requestedStich));
				lastStich.setView(stichPopup);
				
				// "Previous" exists from trick 2 upward and "next" while requestedStich + 1 is
				// below the bound, both only where paging is allowed; each button opens a fresh
				// dialog with the offset moved by one.
				if (requestedStich - 1 >= 1 && isPaginationAvailable) { // Stich #0 gibt es nicht
					lastStich.setNegativeButton(R.string.previous, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// recursion
							showPreviousTrick(offset - 1, soloType, afterRound);
						}
					});
				}
				// After a round (afterRound true), closing with OK shows the fullscreen ad
				// placement through AATKit.
				lastStich.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (afterRound) {
							// end of round: ad
							AATKit.showPlacement(mApp.getAddApptrFullscreenPlacementId());
						}
					}
				});
				if (requestedStich + 1 < maxAvailableStack && isPaginationAvailable) {
					lastStich.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// recursion
							showPreviousTrick(offset + 1, soloType, afterRound);
						}
					});
				}
				// Not cancelable, so the user leaves through one of the buttons.
				lastStich.setCancelable(false);
				mLastTrickDialog = lastStich.show();
				
			} else {
				showSingleToast(getString(R.string.nothing_to_see_here), false);
			}
		}
	}
	
	/**
	 * Verhindert das Abdunkeln des Hintergrunds (Flag FLAG_DIM_BEHIND entfernen)
	 * 
	 * @param dialog
	 */
	private static void preventBackgroundDimming(AlertDialog dialog) {
		// Failures such as a missing window are swallowed; the dialog then keeps its dimming.
		try {
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} catch (Exception e) {
			// Ignorieren
		}
	}
	
	/**
	 * Ermittelt, ob das Kartenblatt verfügbar (ggf. gekauft) ist
	 * 
	 * @param blattID #ID des Kartenblatts
	 * @return Verfügbarkeit laut Verkaufsstatus
	 */
	private boolean cardDeckAvailable(int blattID) {
		// Without MyApp every deck counts as unavailable, so onCreate sends the user to Addons and
		// finishes.
		if (mApp == null) {
			return false;
		} else if (blattID == 3) {
			// Französisches Altenburger Kartenblatt muss käuflich erworben werden
			return mApp.billing_hasBought("billing_altenburg_fr");
		} else if (blattID == 4) {
			// Deutsches Altenburger Kartenblatt muss käuflich erworben werden
			return mApp.billing_hasBought("billing_altenburg_de");
		} else {
			// Alle anderen Kartenblätter sind immer verfügbar
			return true;
		}
	}
	
	/**
	 * Blendet die Optionen für die Kartenauswahl wieder aus
	 */
	private void disableCardSelection() {
		// Leaves choose mode; see enableCardSelection.
		enableCardSelection(false, false, 0);
	}
	
	/**
	 * Blendet die Optionen für die Kartenauswahl zur Bestätigung ein bzw. aus
	 * 
	 * @param enabled Kartenauswahl aktivieren?
	 * @param isIncoming Spieler erhält ein Armut-Angebot
	 * @param swapCardCount Anzahl der Karten, die ausgewählt werden sollen
	 */
	private void enableCardSelection(boolean enabled, boolean isIncoming, int swapCardCount) {
		// Turning selection on swaps the bid button for the submit button and puts the hand into
		// choose mode for swapCardCount cards. Turning it off keeps the hand active and hides
		// submit but does not bring back the bid button; askForAnsage shows it when a bid is
		// possible.
		if (enabled) {
			mArmutIsIncoming = isIncoming;
			btAnsageMachen.setVisibility(View.GONE);
			btSelectionSubmit.setVisibility(View.VISIBLE);
			setHandCardsActive(true);
			if (mHandCards != null) {
				mHandCards.setChooseMode(true, swapCardCount);
			}
		} else {
			if (mHandCards != null) {
				mHandCards.setChooseMode(false, 0);
			}
			setHandCardsActive(true);
			btSelectionSubmit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fragt nach, ob man das Online-Spiel wirklich verlassen will
	 */
	private void announceScheduledLeave() {
		// Asks before leaving an online game. On yes, EVENT_LEAVE is sent when GameState has not
		// yet marked the local seat as leaving, then the seat is marked; other clients handle the
		// event in onLeave.
		AlertDialog.Builder leaveOnlineGame = new AlertDialog.Builder(this);
		leaveOnlineGame.setTitle(R.string.exit_game);
		leaveOnlineGame.setMessage(R.string.exit_game_info);
		leaveOnlineGame.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// playerLeaving(seat) returning true means the leave was already recorded, so the
				// event is not sent twice.
				if (!mGameState.playerLeaving(mLocalPlayerID)) {
					// Eigenen Abgang melden
					if (mMultiplayerService != null) {
						mMultiplayerService.send(MultiplayerService.EVENT_LEAVE, String.valueOf(mLocalPlayerID));
					} else {
						showSingleToast(getString(R.string.waiting_for_connection));
					}
				}
				if (mGameState != null) {
					mGameState.setPlayerLeaving(mLocalPlayerID);
				}
			}
		});
		leaveOnlineGame.setNegativeButton(R.string.no, null);
		mReallyExitDialog = leaveOnlineGame.show();
	}
	
	/**
	 * Long-duration variant.
	 */
	private void showSingleToast(String text) {
		showSingleToast(text, true);
	}
	
	/**
	 * Zeigt einen Toast an und bricht den vorigen ab
	 * 
	 * @param text Text
	 * @param isLongToast
	 */
	private void showSingleToast(final String text, final boolean isLongToast) {
		// Posted to the UI thread; cancelling the previous toast keeps messages from queuing up,
		// and nothing is shown while the activity finishes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mSingleToast != null) {
					mSingleToast.cancel();
				}
				mSingleToast = Toast.makeText(PlayComputer.this, text, isLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
				if (!isFinishing()) {
					mSingleToast.show();
				}
			}
		});
	}
	
	/**
	 * Variant that respects mPopupOnBit.
	 */
	private void showGameInfoPopup(String text) {
		showGameInfoPopup(text, false);
	}
	
	/**
	 * Zeigt einen Popup-Dialog mit einer Benachrichtigung an (neuer Spielstatus, wenn gewünscht)
	 * 
	 * @param text Text
	 * @param showAlways Benachrichtigung unabhängig von der Einstellung zeigen?
	 */
	private void showGameInfoPopup(String text, boolean showAlways) {
		// Builds and shows the dialog directly, so callers must be on the UI thread. The reference
		// goes into mRoundLogDialog, the same field as the round report, so onStop closes
		// whichever was shown last.
		if (mPopupOnBit || showAlways) {
			AlertDialog.Builder gameInfo = new AlertDialog.Builder(this);
			gameInfo.setTitle(R.string.game_info);
			gameInfo.setMessage(text);
			gameInfo.setCancelable(false);
			gameInfo.setNeutralButton(R.string.ok, null);
			if (!isFinishing()) {
				mRoundLogDialog = gameInfo.show();
			}
		}
	}
	
	/**
	 * Erzeugt einen String-Log der Chat-Kommunikation
	 * 
	 * @return Log (HTML)
	 */
	private CharSequence getChatLog() {
		// Formats the service's chat history as HTML. Each message is inserted at the front, so
		// the result lists messages in reverse of the collection's order, separated by line
		// breaks; unparsable entries are skipped and an empty result gives null, which the menu
		// turns into a toast. Needs a connected service.
		StringBuilder out = new StringBuilder();
		Collection<String> chatMessagePayloads = mMultiplayerService.getChatLog();
		for (String chatMessagePayload : chatMessagePayloads) {
			if (chatMessagePayload != null) {
				ChatMessage chatMessage = parseChatMessage(chatMessagePayload);
				if (chatMessage != null) {
					if (out.length() > 0) {
						out.insert(0, "<br />");
					}
					out.insert(0, chatMessage.toString(true));
				}
			}
		}
		return out.length() == 0 ? null : Html.fromHtml(out.toString());
	}
	
	private void proceedToNextPlayer() {
		// Starts a fresh task each time, since an AsyncTask instance can run only once: the
		// computer player offline, the remote-move handler online.
		if (mOnlineChannel == null) {
			mComputerMoves = new ComputerMoves(this, true, mVarianten, mGameSpeed, mLocalPlayerID, mBlattID);
			mComputerMoves.execute(mGameState);
		} else {
			mMultiplayerMoves = new MultiplayerMoves(this, true, mLocalPlayerID);
			mMultiplayerMoves.execute(mGameState);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Do not preserve sound resources
		if (mSoundManager != null) {
			// Sound resources are released while paused; playSound stays silent until onResume
			// creates a new manager.
			mSoundManager.cancel();
			mSoundManager = null;
		}
		// Tasks are detached so they stop driving a paused activity; onResume attaches them again.
		if (mComputerMoves != null) {
			mComputerMoves.setActivity(null, mBlattID);
		}
		if (mMultiplayerMoves != null) {
			mMultiplayerMoves.setActivity(null);
		}
		// Online, a notification offers the way back while the activity is in the background;
		// onResume cancels it.
		if (mOnlineChannel != null && mMultiplayerService != null) {
			mMultiplayerService.showReturnNotification();
		}
		
		// Ad auto reload is stopped with the activity and started again in onResume.
		int addApptrFullscreenPlacementId = mApp.getAddApptrFullscreenPlacementId();
		AATKit.stopPlacementAutoReload(addApptrFullscreenPlacementId);
		AATKit.onActivityPause(this);
	}
	
	/**
	 * Setzt den eigenen Vorbehalt und schickt ihn im Online-Spiel weiter
	 * 
	 * @param vorbehalt Vorbehalt
	 */
	private void setOwnVorbehalt(final int vorbehalt) {
		setOwnVorbehalt(vorbehalt, false);
	}
	
	/**
	 * Setzt den eigenen Vorbehalt und schickt ihn im Online-Spiel weiter
	 * 
	 * @param vorbehalt Vorbehalt
	 * @param hasSelectedCards Karten für die Armut bereits ausgewählt?
	 */
	private void setOwnVorbehalt(final int vorbehalt, final boolean hasSelectedCards) {
		// The three reservation buttons are hidden and disabled first, so the choice cannot be
		// made twice.
		btVorbehalt.setVisibility(View.GONE);
		btVorbehalt.setClickable(false);
		btGesund.setVisibility(View.GONE);
		btGesund.setClickable(false);
		btRepeatGame.setVisibility(View.GONE);
		btRepeatGame.setClickable(false);
		
		// Armut needs the offered cards first: this starts choose mode for the required count, and
		// mSelectionSubmitClick calls back with hasSelectedCards true to complete the declaration.
		if (vorbehalt == GameState.SOLO_POVERTY && !hasSelectedCards) { // Armut: erst Karten auswählen
			enableCardSelection(true, false, mGameState.getArmutSwapCardCount(mLocalPlayerID, mVarianten));
		} else {
			setHandCardsActive(mGameState.getActivePlayer() == mLocalPlayerID);
			// The reservation reaches GameState before anything is sent; the payload below is
			// "seat code username", which onVorbehalt on other clients splits on single spaces and
			// accepts only as exactly three parts.
			mGameState.vorbehaltSagen(mLocalPlayerID, vorbehalt, GameState.isFrenchDeck(mBlattID), getApplicationContext(), mVarianten);
			if (mOnlineChannel != null) { // Wenn es ein Spiel mit Spielkommunikation ist...
				String pushString = mLocalPlayerID + " " + String.valueOf(vorbehalt) + " " + mApp.getUsername(); //$NON-NLS-1$ //$NON-NLS-2$
				if (mMultiplayerService != null) {
					// Sent only while still in trick 1.
					if (mGameState.getTrickNumber() == 1) {
						mMultiplayerService.send(MultiplayerService.EVENT_VORBEHALT, pushString);
					}
				}
				// Online, the local seat's name is set to the account name that the payload
				// carries.
				mGameState.setName(mLocalPlayerID, mApp.getUsername());
			}
			// When the local player is the active seat, the bid button is prepared right away.
			if (mGameState.getActivePlayer() == mLocalPlayerID) {
				askForAnsage();
			}
			refreshPlayerCards();
			setPlayerNames();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A new SoundManager loads every sound this activity plays; playSound does nothing while
		// the field is null.
		mSoundManager = new SoundManager(this, 2);
		mSoundManager.start();
		mSoundManager.load(R.raw.sound_speech_solo);
		mSoundManager.load(R.raw.sound_speech_marriage);
		mSoundManager.load(R.raw.sound_fx_card1);
		mSoundManager.load(R.raw.sound_fx_card2);
		mSoundManager.load(R.raw.sound_fx_card3);
		mSoundManager.load(R.raw.sound_fx_card4);
		mSoundManager.load(R.raw.sound_speech_re);
		mSoundManager.load(R.raw.sound_speech_contra);
		mSoundManager.load(R.raw.sound_speech_no_90);
		mSoundManager.load(R.raw.sound_speech_no_60);
		mSoundManager.load(R.raw.sound_speech_no_30);
		mSoundManager.load(R.raw.sound_speech_black);
		mSoundManager.load(R.raw.sound_speech_piglet);
		mSoundManager.load(R.raw.sound_fx_shuffle);
		
		// Reattaching the running tasks lets them continue updating this activity.
		if (mComputerMoves != null) {
			mComputerMoves.setActivity(this, mBlattID);
		}
		if (mMultiplayerMoves != null) {
			mMultiplayerMoves.setActivity(this);
		}
		
		// Catches up with moves that finished while paused: redraws the stack, starts a new round
		// if the current one ended, or prepares bids on the local turn.
		onPostMove();
		
		if (mOnlineChannel != null && mMultiplayerService != null) {
			mMultiplayerService.cancelReturnNotification();
		}
		
		AATKit.onActivityResume(this);
		int addApptrFullscreenPlacementId = mApp.getAddApptrFullscreenPlacementId();
		AATKit.startPlacementAutoReload(addApptrFullscreenPlacementId);
	}
	
	@Override
	public void onBackPressed() {
		// Leaving without confirmation needs all of: trick number at most 1 with an empty trick,
		// reservations not all declared, and a player marked as leaving.
		boolean gameReachedEnd = mGameState != null && mGameState.getTrickNumber() <= 1 && mGameState.isTrickEmpty() // Stich 1
			&& !mGameState.allReservationsDeclared() // Vorbehalte
			&& isGameFinished(); // Gecancelt/beendet
		
		// Nicht nachfragen, wenn die Partie bereits beendet ist
		if (mGameState == null || gameReachedEnd) {
			finish();
		} else {
			askReallyExit();
		}
	}
	
	/**
	 * Frag nach, ob man die Partie wirklich beenden möchte
	 */
	private void askReallyExit() {
		// Confirms quitting; online, EVENT_LEFT is sent before finishing, which other clients
		// handle in onLeft by marking this seat as gone so the computer plays for it.
		AlertDialog.Builder reallyExit = new AlertDialog.Builder(this);
		reallyExit.setTitle(R.string.really_exit_title);
		reallyExit.setMessage(mOnlineChannel == null ? R.string.really_exit_offline : R.string.really_exit_online);
		reallyExit.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (mOnlineChannel != null && mMultiplayerService != null) {
					mMultiplayerService.send(MultiplayerService.EVENT_LEFT, String.valueOf(mLocalPlayerID));
				}
				finish();
			}
		});
		reallyExit.setNegativeButton(R.string.no, null);
		mReallyExitDialog = reallyExit.show();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// GameState travels as a Parcelable; every view state and setting below is read back key
		// by key in the restore branch of onCreate, so the keys must match there.
		if (mGameState != null) {
			savedInstanceState.putParcelable("gameState", mGameState); //$NON-NLS-1$
		}
		savedInstanceState.putBoolean("mHandCardsIsActive", mHandCards.isActive()); //$NON-NLS-1$
		savedInstanceState.putInt("btVorbehaltVisibility", btVorbehalt.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putBoolean("btVorbehaltClickable", btVorbehalt.isClickable()); //$NON-NLS-1$
		savedInstanceState.putInt("btGesundVisibility", btGesund.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putBoolean("btGesundClickable", btGesund.isClickable()); //$NON-NLS-1$
		savedInstanceState.putInt("btRepeatGameVisibility", btRepeatGame.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putBoolean("btRepeatGameClickable", btRepeatGame.isClickable()); //$NON-NLS-1$
		savedInstanceState.putInt("ansageMachenVisibility", btAnsageMachen.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putInt("btSelectionSubmitVisibility", btSelectionSubmit.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putInt("soloArtVisibility", tvCurrentSoloArt.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putInt("specialGameInfoVisibility", tvSpecialGameInfo.getVisibility()); //$NON-NLS-1$
		savedInstanceState.putString("specialGameInfoText", tvSpecialGameInfo.getText().toString()); //$NON-NLS-1$
		savedInstanceState.putInt("timeCountDownVisibility", tvTimeCountDown.getVisibility()); //$NON-NLS-1$
		// The size is saved in pixels and restored with COMPLEX_UNIT_PX, so it round-trips exactly
		// whatever unit first set it.
		savedInstanceState.putFloat("timeCountDownTextSize", tvTimeCountDown.getTextSize()); //$NON-NLS-1$
		savedInstanceState.putString("soloArtText", tvCurrentSoloArt.getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("tvPlayerInfo0", tvPlayerInfo[0].getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("tvPlayerInfo1", tvPlayerInfo[1].getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("tvPlayerInfo2", tvPlayerInfo[2].getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("tvPlayerInfo3", tvPlayerInfo[3].getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("timeCountDownText", tvTimeCountDown.getText().toString()); //$NON-NLS-1$
		savedInstanceState.putString("roundLog", mRoundLog); //$NON-NLS-1$
		savedInstanceState.putString("mOnlineChannel", mOnlineChannel); //$NON-NLS-1$
		savedInstanceState.putInt("mLocalPlayerID", mLocalPlayerID); //$NON-NLS-1$
		savedInstanceState.putInt("mVarianten", mVarianten); //$NON-NLS-1$
		savedInstanceState.putInt("mPlayingTime", mPlayingTime); //$NON-NLS-1$
		savedInstanceState.putInt("mGameSpeed", mGameSpeed); //$NON-NLS-1$
		savedInstanceState.putInt("mBlattID", mBlattID); //$NON-NLS-1$
		savedInstanceState.putLong("mSeed", mSeed); //$NON-NLS-1$
		savedInstanceState.putInt("mSavedGameID", mSavedGameID); //$NON-NLS-1$
		savedInstanceState.putBoolean("mSoundsOnOff", mSoundsOnOff); //$NON-NLS-1$
		savedInstanceState.putBoolean("mPopupOnBit", mPopupOnBit); //$NON-NLS-1$
		savedInstanceState.putBoolean("isCardChooseMode", mHandCards != null ? mHandCards.isChooseMode() : false); //$NON-NLS-1$
		savedInstanceState.putBoolean("mArmutIsIncoming", mArmutIsIncoming); //$NON-NLS-1$
		// Counterpart of mApp.attach in the restore branch of onCreate.
		mApp.detach(this, mBlattID);
	}
	
	private void createMonkey() {
		throw new RuntimeException("Can't create monkey when monkey tests are disabled");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fullscreen, don't let screen shut off
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Media volume keys
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setContentView(R.layout.play);
		
		// Klassenlader für die Threads explizit setzen
		Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
		
		// MyApp supplies the random generator, the username, saved games, purchase state and ad
		// placement ids used throughout.
		mApp = (MyApp) getApplication();
		
		// Einblend-Animationen der Tischkarten
		mCardTranslation[0] = new AnimationSet(true);
		mCardTranslation[1] = new AnimationSet(true);
		mCardTranslation[2] = new AnimationSet(true);
		mCardTranslation[3] = new AnimationSet(true);
		// Each slot's set turns the card to 0 degrees around its centre while sliding it in by one
		// card size: slot 0 from -45 degrees and one own height below, slot 1 from -30 degrees and
		// one width to the left, slot 2 from 30 degrees and one height above, slot 3 from 45
		// degrees and one width to the right.
		mCardTranslation[0].addAnimation(new RotateAnimation(-45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		mCardTranslation[0].addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0));
		mCardTranslation[1].addAnimation(new RotateAnimation(-30, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		mCardTranslation[1].addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0));
		mCardTranslation[2].addAnimation(new RotateAnimation(30, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		mCardTranslation[2].addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_SELF, 0));
		mCardTranslation[3].addAnimation(new RotateAnimation(45, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f));
		mCardTranslation[3].addAnimation(new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0));
		// The duration is set on each set, which applies it to both animations inside.
		mCardTranslation[0].setDuration(CARD_FADE_IN_DURATION);
		mCardTranslation[1].setDuration(CARD_FADE_IN_DURATION);
		mCardTranslation[2].setDuration(CARD_FADE_IN_DURATION);
		mCardTranslation[3].setDuration(CARD_FADE_IN_DURATION);
		
		mCardMoveDuration = getResources().getInteger(R.integer.card_move_duration);
		
		// Views verbinden
		findViewById(R.id.menu_general).setOnClickListener(mMenuGeneralClick);
		View menuMultiplayer = findViewById(R.id.menu_multiplayer);
		menuMultiplayer.setOnClickListener(mMenuMultiplayerClick);
		btVorbehalt = (Button) findViewById(R.id.vorbehalt);
		btVorbehalt.setOnClickListener(vorbehaltClick);
		btGesund = (Button) findViewById(R.id.gesund);
		btGesund.setOnClickListener(gesundClick);
		btRepeatGame = findViewById(R.id.repeat_game);
		btRepeatGame.setOnClickListener(repeatGameClick);
		btAnsageMachen = (Button) findViewById(R.id.ansage_machen);
		btSelectionSubmit = (Button) findViewById(R.id.selection_submit);
		btSelectionSubmit.setOnClickListener(mSelectionSubmitClick);
		tvCurrentSoloArt = (TextView) findViewById(R.id.current_solo_art);
		tvSpecialGameInfo = (TextView) findViewById(R.id.special_game_info);
		tvTimeCountDown = (TextView) findViewById(R.id.time_count_down);
		tvPlayerName = new TextView[4];
		tvPlayerName[0] = (TextView) findViewById(R.id.player1_name);
		tvPlayerName[1] = (TextView) findViewById(R.id.player2_name);
		tvPlayerName[2] = (TextView) findViewById(R.id.player3_name);
		tvPlayerName[3] = (TextView) findViewById(R.id.player4_name);
		tvPlayerInfo = new TextView[4];
		tvPlayerInfo[0] = (TextView) findViewById(R.id.player1_data);
		tvPlayerInfo[1] = (TextView) findViewById(R.id.player2_data);
		tvPlayerInfo[2] = (TextView) findViewById(R.id.player3_data);
		tvPlayerInfo[3] = (TextView) findViewById(R.id.player4_data);
		mHandCards = (HandCards) findViewById(R.id.hand_cards);
		// Drawing the hand surface on top keeps it above the rest of the layout; card taps go to
		// mCardClickCallback.
		mHandCards.setZOrderOnTop(true);
		mHandCards.setCardClickCallback(mCardClickCallback);
		ivTableCards = new ImageView[4];
		ivTableCards[0] = (ImageView) findViewById(R.id.card_player0);
		ivTableCards[1] = (ImageView) findViewById(R.id.card_player1);
		ivTableCards[2] = (ImageView) findViewById(R.id.card_player2);
		ivTableCards[3] = (ImageView) findViewById(R.id.card_player3);
		ivFlyCards = new ImageView[4];
		ivFlyCards[0] = (ImageView) findViewById(R.id.card_fly0);
		ivFlyCards[1] = (ImageView) findViewById(R.id.card_fly1);
		ivFlyCards[2] = (ImageView) findViewById(R.id.card_fly2);
		ivFlyCards[3] = (ImageView) findViewById(R.id.card_fly3);
		
		// Status line, timer, bid and submit buttons start hidden and appear as the game state
		// requires.
		tvSpecialGameInfo.setVisibility(View.GONE);
		tvTimeCountDown.setVisibility(View.GONE);
		btAnsageMachen.setVisibility(View.GONE);
		btSelectionSubmit.setVisibility(View.GONE);
		
		// Einstellungen nur beim ersten Starten übernehmen, sonst den gespeicherten Zustand wiederherstellen
		if (savedInstanceState == null || savedInstanceState.getParcelable("gameState") == null) { //$NON-NLS-1$
			// Fresh start: the restore branch is taken only when the bundle holds a GameState.
			mApp.clearTasks();
			
			// Einstellungen laden
			Bundle extras = getIntent().getExtras();
			String savedGameState = null;
			String[] playerNames;
			// Settings come from the launching intent; without extras the four seats get the
			// default name and every other field keeps its declared default.
			if (extras != null) {
				mOnlineChannel = extras.getString(EXTRA_ONLINE_CHANNEL);
				mLocalPlayerID = extras.getInt(EXTRA_LOCAL_POSITION_ID, 0);
				mVarianten = extras.getInt(EXTRA_VARIANTEN, 0);
				mSeed = extras.getLong(EXTRA_SEED, MyApp.SEED_AUTO);
				playerNames = extras.getStringArray(EXTRA_NAMES);
				mPlayingTime = extras.getInt(EXTRA_PLAYING_TIME, Integer.MAX_VALUE);
				mGameSpeed = extras.getInt(EXTRA_GAME_SPEED, 800);
				mBlattID = extras.getInt(EXTRA_BLATT_ID, 1);
				// An unavailable deck redirects to Addons with a message; returning here keeps the
				// rest of onCreate from running on a finishing activity.
				if (!cardDeckAvailable(mBlattID)) {
					Intent buyCardDeck = new Intent(this, Addons.class);
					buyCardDeck.putExtra("message", getString(R.string.missing_card_deck)); //$NON-NLS-1$
					startActivity(buyCardDeck);
					finish();
					return;
				}
				mSoundsOnOff = extras.getBoolean(EXTRA_SOUND_ONOFF, true);
				mPopupOnBit = extras.getBoolean(EXTRA_POPUP_ON_BIT, false);
				savedGameState = extras.getString(EXTRA_SAVEDGAME_STATE);
				mSavedGameID = extras.getInt(EXTRA_SAVEDGAME_ID, SAVEDGAME_ID_NONE);
			} else {
				playerNames = new String[] {
					getString(R.string.default_username), getString(R.string.default_username), getString(R.string.default_username), getString(R.string.default_username)
				};
			}
			
			// SEED_NONE marks the generator as already seeded. Because the saved bundle carries SEED_NONE,
			// a restore never reseeds the generator from this value.
			if (mSeed != MyApp.SEED_NONE) {
				mApp.initRandom(mSeed);
				mSeed = MyApp.SEED_NONE;
			}
			
			if (mOnlineChannel != null) {
				// The local seat's name is replaced with the account name when the seat index fits
				// the names array.
				if (mLocalPlayerID >= 0 && mLocalPlayerID < playerNames.length) {
					playerNames[mLocalPlayerID] = mApp.getUsername();
				}
				// Online games lock the screen orientation.
				Screen.lockOrientation(this);
				mGameState = new GameState(playerNames, mVarianten, false, mApp.getRandom());
				mGameState.setUICallback(mUICallback);
				// Anzeige für jeden Spieler initialisieren
				mUICallback.onPlayerTeamChange(0, 0, 0);
				// Seats start with team 0 and bid 0, which online fills each label with the
				// waiting text until that seat declares.
				mUICallback.onPlayerTeamChange(1, 0, 0);
				mUICallback.onPlayerTeamChange(2, 0, 0);
				mUICallback.onPlayerTeamChange(3, 0, 0);
				startNewRound(true, false, false);
				if (mMultiplayerService != null) {
					mMultiplayerService.setLastChannelAction();
				}
				// run() is called directly once; it then reposts itself every second through a
				// Handler.
				mOnlineCountdownRefresher = new OnlineCountdownRefresher();
				mOnlineCountdownRefresher.run();
			} else {
				// Offline: either a new game or a saved game rebuilt from its string form; a
				// string that cannot be parsed finishes the activity.
				if (savedGameState == null) {
					mGameState = new GameState(playerNames, mVarianten, true, mApp.getRandom());
					mGameState.setUICallback(mUICallback);
					startNewRound(true, false, false);
				} else {
					try {
						mGameState = new GameState(savedGameState);
						mGameState.setUICallback(mUICallback);
						// UI aktualisieren
						mVarianten = mGameState.getVariants();
						// The variants come from the saved state rather than the intent, so the
						// rules match the saved game; initGameViews(true) keeps the reservation
						// buttons hidden if the local player had already declared.
						initGameViews(true);
					} catch (Exception e) {
						finish();
					}
				}
				// Offline the timer view shows round points, at 14sp.
				tvTimeCountDown.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			}
		} else {
			mGameState = (GameState) savedInstanceState.getParcelable("gameState"); //$NON-NLS-1$
			mGameState.setUICallback(mUICallback);
			// Restore branch: the views get back exactly what onSaveInstanceState stored.
			setHandCardsActive(savedInstanceState.getBoolean("mHandCardsIsActive")); //$NON-NLS-1$
			btVorbehalt.setVisibility(savedInstanceState.getInt("btVorbehaltVisibility")); //$NON-NLS-1$
			btVorbehalt.setClickable(savedInstanceState.getBoolean("btVorbehaltClickable")); //$NON-NLS-1$
			btGesund.setVisibility(savedInstanceState.getInt("btGesundVisibility")); //$NON-NLS-1$
			btGesund.setClickable(savedInstanceState.getBoolean("btGesundClickable")); //$NON-NLS-1$
			btRepeatGame.setVisibility(savedInstanceState.getInt("btRepeatGameVisibility")); //$NON-NLS-1$
			btRepeatGame.setClickable(savedInstanceState.getBoolean("btRepeatGameClickable")); //$NON-NLS-1$
			btAnsageMachen.setVisibility(savedInstanceState.getInt("ansageMachenVisibility")); //$NON-NLS-1$
			btSelectionSubmit.setVisibility(savedInstanceState.getInt("btSelectionSubmitVisibility")); //$NON-NLS-1$
			tvCurrentSoloArt.setVisibility(savedInstanceState.getInt("soloArtVisibility")); //$NON-NLS-1$
			tvCurrentSoloArt.setText(savedInstanceState.getString("soloArtText")); //$NON-NLS-1$
			tvPlayerInfo[0].setText(savedInstanceState.getString("tvPlayerInfo0")); //$NON-NLS-1$
			tvPlayerInfo[1].setText(savedInstanceState.getString("tvPlayerInfo1")); //$NON-NLS-1$
			tvPlayerInfo[2].setText(savedInstanceState.getString("tvPlayerInfo2")); //$NON-NLS-1$
			tvPlayerInfo[3].setText(savedInstanceState.getString("tvPlayerInfo3")); //$NON-NLS-1$
			tvSpecialGameInfo.setVisibility(savedInstanceState.getInt("specialGameInfoVisibility")); //$NON-NLS-1$
			tvSpecialGameInfo.setText(savedInstanceState.getString("specialGameInfoText")); //$NON-NLS-1$
			tvTimeCountDown.setVisibility(savedInstanceState.getInt("timeCountDownVisibility")); //$NON-NLS-1$
			tvTimeCountDown.setTextSize(TypedValue.COMPLEX_UNIT_PX, savedInstanceState.getFloat("timeCountDownTextSize")); //$NON-NLS-1$
			tvTimeCountDown.setText(savedInstanceState.getString("timeCountDownText")); //$NON-NLS-1$
			mRoundLog = savedInstanceState.getString("roundLog"); //$NON-NLS-1$
			mOnlineChannel = savedInstanceState.getString("mOnlineChannel"); //$NON-NLS-1$
			mLocalPlayerID = savedInstanceState.getInt("mLocalPlayerID"); //$NON-NLS-1$
			mVarianten = savedInstanceState.getInt("mVarianten"); //$NON-NLS-1$
			mPlayingTime = savedInstanceState.getInt("mPlayingTime"); //$NON-NLS-1$
			mGameSpeed = savedInstanceState.getInt("mGameSpeed"); //$NON-NLS-1$
			mBlattID = savedInstanceState.getInt("mBlattID"); //$NON-NLS-1$
			// The same deck check as on a fresh start applies to restored games.
			if (!cardDeckAvailable(mBlattID)) {
				Intent buyCardDeck = new Intent(this, Addons.class);
				buyCardDeck.putExtra("message", getString(R.string.missing_card_deck)); //$NON-NLS-1$
				startActivity(buyCardDeck);
				finish();
				return;
			}
			mSeed = savedInstanceState.getLong("mSeed", MyApp.SEED_AUTO); //$NON-NLS-1$
			mSavedGameID = savedInstanceState.getInt("mSavedGameID"); //$NON-NLS-1$
			mSoundsOnOff = savedInstanceState.getBoolean("mSoundsOnOff"); //$NON-NLS-1$
			mPopupOnBit = savedInstanceState.getBoolean("mPopupOnBit"); //$NON-NLS-1$
			mArmutIsIncoming = savedInstanceState.getBoolean("mArmutIsIncoming", false); //$NON-NLS-1$
			if (mHandCards != null) {
				// The required count follows the same rule as mSelectionSubmitClick: the incoming
				// count when answering an offer, the own Armut count otherwise.
				mHandCards.setChooseMode(savedInstanceState.getBoolean("isCardChooseMode"), mArmutIsIncoming ? mGameState.getRequiredSwapCards(mVarianten) : mGameState.getArmutSwapCardCount(mLocalPlayerID, mVarianten));
			}
			// UI aktualisieren
			initGameViews(true);
			mApp.attach(this, mBlattID);
			
			// A restored online game restarts its countdown, which measures from the service's
			// last channel action once the service is connected.
			if (mOnlineChannel != null) {
				// Online-Partie wieder aufnehmen
				mOnlineCountdownRefresher = new OnlineCountdownRefresher();
				mOnlineCountdownRefresher.run();
			}
		}
		
		// Online-Service initialisieren
		if (mOnlineChannel != null) { // Wenn es ein Spiel mit Spielkommunikation ist...
			// The service arrives asynchronously in mMainServiceConnection, so everything before
			// that runs with mMultiplayerService null and checks for it.
			mServiceBound = bindService(new Intent(this, MultiplayerService.class), mMainServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The multiplayer menu is shown only online; the hand view is told the deck id for its
		// drawables.
		menuMultiplayer.setVisibility(mOnlineChannel == null ? View.GONE : View.VISIBLE);
		mHandCards.setBlattID(mBlattID);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * True once GameState has any seat marked as leaving; offline this happens when
	 * checkOfflinePlayingTime marks the local player.
	 */
	private boolean isGameFinished() {
		return mGameState != null && mGameState.playerLeaving();
	}
	
	/**
	 * Aktualisiert alle UI-Komponenten mit den Werten in der Spiellogik
	 */
	private void initGameViews(boolean isContinuedGame) {
		if (mGameState != null) {
			// Redraws everything from GameState and starts the task that plays the next turns;
			// isContinuedGame is true for restored games, where an already declared reservation
			// must not be asked again.
			setHandCardsActive(true);
			setPlayerNames();
			refreshPlayerCards();
			refreshStapel(mGameState.getStapel());
			
			// Nicht während der Kartenauswahl
			if (mHandCards == null || !mHandCards.isChooseMode()) {
				// The reservation buttons stay hidden for a restored game whose local reservation
				// is known and for a finished game; a finished game also swaps the hand for an
				// exit button and stops the online countdown.
				boolean isResumedRunningGame = (isContinuedGame && mGameState.hasAnnouncedReservation(mLocalPlayerID));
				if (isResumedRunningGame || isGameFinished()) { // Laufendes oder beendetes Spiel
					btVorbehalt.setVisibility(View.GONE);
					btVorbehalt.setClickable(false);
					btGesund.setVisibility(View.GONE);
					btGesund.setClickable(false);
					btRepeatGame.setVisibility(View.GONE);
					btRepeatGame.setClickable(false);
					if (isGameFinished()) {
						mHandCards.setVisibility(View.GONE);
						View exitGame = findViewById(R.id.exit_game);
						exitGame.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
							}
						});
						exitGame.setVisibility(View.VISIBLE);
						
						if (mOnlineChannel != null && mOnlineCountdownRefresher != null) {
							mOnlineCountdownRefresher.stop();
							mOnlineCountdownRefresher = null;
						}
					}
				} else {
					// Otherwise both reservation buttons are shown, the repeat button only when
					// isGameRepeatable, together with the name of the seat that starts.
					btVorbehalt.setVisibility(View.VISIBLE);
					btVorbehalt.setClickable(true);
					btGesund.setVisibility(View.VISIBLE);
					btGesund.setClickable(true);
					if (isGameRepeatable()) {
						btRepeatGame.setVisibility(View.VISIBLE);
						btRepeatGame.setClickable(true);
					} else {
						btRepeatGame.setVisibility(View.GONE);
						btRepeatGame.setClickable(false);
					}
					showBeginningPlayer();
				}
			}
			
			// Aktuelles Solo anzeigen
			if (mUICallback != null) {
				// Repaints the solo label through the same callback GameState uses.
				mUICallback.onSoloArtChange(mGameState.getSoloArt());
			}
			
			btAnsageMachen.setVisibility(View.GONE);
			
			// A new task is started here as in proceedToNextPlayer, so the other seats continue
			// playing after every redraw.
			if (mOnlineChannel == null) {
				mComputerMoves = new ComputerMoves(this, false, mVarianten, mGameSpeed, mLocalPlayerID, mBlattID);
				mComputerMoves.execute(mGameState);
			} else {
				mMultiplayerMoves = new MultiplayerMoves(this, false, mLocalPlayerID);
				mMultiplayerMoves.execute(mGameState);
			}
		}
	}
	
	private boolean isGameRepeatable() {
		// Repeating needs at least one played game, scoring enabled, and an offline table.
		return mGameState.getGamesPlayed() > 0 && !mGameState.isWithoutScoring() && mOnlineChannel == null;
	}
	
	/**
	 * Macht eine "echte" Spielerposition (0-3) zu einer View-Position (Index für Liste, 0-3, lokaler Spieler = 0)
	 * 
	 * @param position ID eines Spielers (0-3)
	 * @return View-Position (0-3)
	 */
	private int positionToView(int position) {
		// Adding 4 keeps the left operand non-negative, since Java's % keeps the sign. Example:
		// local seat 2 puts seat 0 at (0 - 2 + 4) % 4 = 2 and seat 3 at 1.
		return ((position - mLocalPlayerID) + 4) % 4;
	}
	
	/**
	 * Macht eine View-Position zu einer "echten" Spielerposition
	 * 
	 * @param view View-Position (0-3)
	 * @return Position
	 */
	private int viewToPosition(int view) {
		// Inverse of positionToView: local seat 2 and view slot 1 give (2 + 1) % 4 = 3.
		return (mLocalPlayerID + view) % 4;
	}
	
	/**
	 * Schaut, ob die Spielzeit im Offline-Spiel abgelaufen ist
	 */
	private void checkOfflinePlayingTime() {
		// Example: with mPlayingTime 10, the check after the tenth round marks the local seat as
		// leaving, so isGameFinished becomes true and closing the round report opens the final
		// history.
		if (mOnlineChannel == null && mGameState.getGamesPlayed() >= mPlayingTime) {
			mGameState.setPlayerLeaving(mLocalPlayerID);
		}
	}
	
	/**
	 * Startet eine neue Runde (initial, nach einer Runde oder beim Neumischen)
	 * 
	 * @param isFirst Neu gestartetes Spiel?
	 * @param isReshuffling Karten neu geben?
	 * @param sameCardsAgain Dieselben Karten wie zuvor ausgeben?
	 */
	private void startNewRound(boolean isFirst, boolean isReshuffling, boolean sameCardsAgain) {
		// Deals or redeals a round; the lock keeps two triggers, such as a dialog button and a
		// delayed post, from interleaving. Order matters: selection off, bid memory reset,
		// GameState advanced, report shown, game saved, views rebuilt.
		synchronized (mStartNewRoundLock) {
			// A first round has no previous deal to repeat.
			if (isFirst && sameCardsAgain) {
				throw new RuntimeException("You can't distribute the cards from the previous round when it's the first round");
			}
			
			disableCardSelection();
			
			// Online, the local seat must be known before dealing.
			if (mLocalPlayerID == -1 && mOnlineChannel != null) {
				throw new RuntimeException("mLocalPlayerID must not be -1 in startNewRound() when playing online"); //$NON-NLS-1$
			}
			
			// Repeating the same cards plays no shuffle sound.
			if (!sameCardsAgain) {
				playSound(R.raw.sound_fx_shuffle);
			}
			
			// Letzte Ansagen zurücksetzen
			mLetzteAnsagenNachTeam[0] = 0;
			// Both parties forget their last bid so the first bid of the new round is announced.
			mLetzteAnsagenNachTeam[1] = 0;
			
			if (!isFirst) { // Neue Runde
				// Later rounds need an existing state; a null state ends here without touching the
				// views.
				if (mGameState == null) {
					return;
				}
				
				if (sameCardsAgain) {
					// Repeating the same cards is handled as a reshuffle, so no round report is
					// shown.
					isReshuffling = true;
				}
				// GameState deals the next round from the shared generator and returns the report
				// text of the round just played.
				mRoundLog = mGameState.startNextRound(mApp.getRandom(), getApplicationContext(), isReshuffling, sameCardsAgain);
				
				if (isReshuffling == false) { // Nicht beim Neumischen
					// The playing-time check comes before the report, so the dismiss listener
					// below already sees the game as finished.
					checkOfflinePlayingTime();
					
					AlertDialog.Builder showRoundLog = new AlertDialog.Builder(this);
					// getLastRoundResult gives 1 for a win and -1 for a loss; any other value gets
					// the neutral title.
					byte wonOrLost = mGameState.getLastRoundResult(mLocalPlayerID);
					int gameReportTitle;
					if (wonOrLost == 1) {
						gameReportTitle = R.string.capital_won;
					} else if (wonOrLost == -1) {
						gameReportTitle = R.string.capital_lost;
					} else {
						gameReportTitle = R.string.round_log;
					}
					showRoundLog.setTitle(gameReportTitle);
					showRoundLog.setMessage(mRoundLog);
					// OK shows an ad; Tricks opens the trick review of the finished round with
					// afterRound true, so its own OK shows the ad instead.
					showRoundLog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							AATKit.showPlacement(mApp.getAddApptrFullscreenPlacementId());
						}
					});
					showRoundLog.setNegativeButton(R.string.tricks, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showPreviousTrick(true);
						}
					});
					showRoundLog.setCancelable(false);
					if (!isFinishing()) { // Inaktiv
						mRoundLogDialog = showRoundLog.show();
						// Dismissing the report of a finished game opens the final score history,
						// unless the activity is closing.
						mRoundLogDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								if (isGameFinished() && !isFinishing()) {
									showHistory(true);
								}
							}
						});
					}
				} else if (mComputerMoves != null) {
					// A reshuffle interrupts a running computer task so it does not play into the
					// new deal.
					mComputerMoves.cancel(true);
				}
			}
			
			// Offline games are autosaved after every deal, except shared games.
			if (mOnlineChannel == null && mApp != null && mSavedGameID != SAVEDGAME_ID_SHARED) {
				mApp.saveGame(mGameState.toString(), mSavedGameID);
			}
			
			// isContinuedGame false, so the reservation buttons come back for the new deal.
			initGameViews(false);
		}
	}
	
	private void setPlayerNames() {
		if (mGameState != null && tvPlayerName != null) {
			for (int i = 0; i < 4; i++) {
				if (tvPlayerName[positionToView(i)] != null) {
					String pigletPrefix;
					// The hyperschwein holder gets the symbol twice, a schwein holder once; each
					// label reads "prefix name (points)".
					if (mGameState.hyperschweinGetPlayer() == i) {
						pigletPrefix = PIGLET_SYMBOL + PIGLET_SYMBOL + " "; //$NON-NLS-1$
					} else if (mGameState.schweinGetPlayer() == i) {
						pigletPrefix = PIGLET_SYMBOL + " "; //$NON-NLS-1$
					} else {
						pigletPrefix = ""; //$NON-NLS-1$
					}
					tvPlayerName[positionToView(i)].setText(pigletPrefix + mGameState.getPlayerName(i) + " (" + mGameState.getPoints(i) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			}
		}
	}
	
	/**
	 * Zeigt an, welcher Spieler eine Runde anfängt
	 */
	private void showBeginningPlayer() {
		// Uses the active player, who leads before any card is played.
		tvSpecialGameInfo.setText(String.format(getString(R.string.player_x_starts_game), mGameState.getPlayerName(mGameState.getActivePlayer())));
		tvSpecialGameInfo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Blendet eine Karte ein, die gerade am Stapel dazugekommen ist (nur wenn die Variante aktiv ist)
	 * 
	 * @param cardID ID der Karte (Index)
	 */
	private void fadeInTableCard(int cardID) {
		// cardID is a view slot. The fade runs only when FLAG_SHOW_ANIMATIONS is set.
		if (cardID >= 0 && cardID <= 3 && GameState.isVariant(mVarianten, GameState.FLAG_SHOW_ANIMATIONS)) {
			ivTableCards[cardID].startAnimation(mCardTranslation[cardID]);
		}
	}
	
	/**
	 * Aktualisiert den Stapel am Tisch mit den Karten des Spielstatus (auch Schweine-Anzeige)
	 * 
	 * @param stapel Karten des aktuellen Stichs
	 */
	public void refreshStapel(Card[] stapel) {
		// Der Tag enthält die Ressource der aktuell angezeigten Karte
		int[] tableCardResources = new int[4];
		// Redraws the four table slots from the current trick and announces pigs once all
		// reservations are in. Each card's drawable goes to its owner's seat, so the stack order
		// does not matter, and seats without a card keep 0.
		if (stapel != null) {
			for (int c = 0, nStapel = stapel.length; c < nStapel; c++) {
				if (stapel[c] != null) { // Stapel ist nicht immer voll besetzt
					tableCardResources[stapel[c].getPossessor()] = stapel[c].getDrawableID(mBlattID);
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			int resID = tableCardResources[i];
			// A slot with no tag yet counts as empty.
			int oldResID = ivTableCards[positionToView(i)].getTag() == null ? 0 : (Integer) ivTableCards[positionToView(i)].getTag();
			ivTableCards[positionToView(i)].setImageResource(resID);
			// A new non-empty image that differs from the last one fades in and plays a card
			// sound; redrawing the same card stays silent.
			if (resID != 0 && resID != oldResID) {
				// Änderung sichtbar machen
				fadeInTableCard(positionToView(i));
				playSoundForCard();
			}
			// The tag is updated after the comparison so the next refresh compares with this
			// image.
			ivTableCards[positionToView(i)].setTag(resID);
		}
		
		// Pig notices wait until all four seats have announced a reservation.
		if (mGameState.hasAnnouncedReservation(0) && mGameState.hasAnnouncedReservation(1) && mGameState.hasAnnouncedReservation(2) && mGameState.hasAnnouncedReservation(3)) {
			// Schweine anzeigen
			if (mGameState.hyperschweinIsVisible()) {
				// Sound and popup run only when the status label does not already show the
				// hyperschwein text, so repeated refreshes announce once; the popup also names the
				// schwein holder when that is visible as well.
				if (tvSpecialGameInfo.getVisibility() != View.VISIBLE || !tvSpecialGameInfo.getText().toString().equals(getString(R.string.hyperschwein))) {
					playSound(R.raw.sound_speech_piglet);
					StringBuilder announcementText = new StringBuilder();
					if (mGameState.schweinIsVisible()) {
						announcementText.append(String.format(getString(R.string.round_with_piglets), mGameState.getPlayerName(mGameState.schweinGetPlayer())));
						announcementText.append("\n\n");
					}
					announcementText.append(String.format(getString(R.string.round_with_hyperpiglets), mGameState.getPlayerName(mGameState.hyperschweinGetPlayer())));
					showGameInfoPopup(announcementText.toString(), true);
					setPlayerNames();
				}
				tvSpecialGameInfo.setText(R.string.hyperschwein);
				tvSpecialGameInfo.setVisibility(View.VISIBLE);
			} else if (mGameState.schweinIsVisible()) {
				// Same once-only check for a plain schwein, which also re-sorts the hand.
				if (tvSpecialGameInfo.getVisibility() != View.VISIBLE || !tvSpecialGameInfo.getText().toString().equals(getString(R.string.schwein))) {
					playSound(R.raw.sound_speech_piglet);
					showGameInfoPopup(String.format(getString(R.string.round_with_piglets), mGameState.getPlayerName(mGameState.schweinGetPlayer())), true);
					refreshPlayerCards();
					setPlayerNames();
				}
				tvSpecialGameInfo.setText(R.string.schwein);
				tvSpecialGameInfo.setVisibility(View.VISIBLE);
			} else {
				// Without pigs the status line is cleared and hidden, which also removes the
				// starting-player text.
				tvSpecialGameInfo.setText(""); //$NON-NLS-1$
				tvSpecialGameInfo.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Handles onLeave (seat will leave) and onLeft (seat is gone). The payload is the seat number;
	 * values outside 0-3 and unparsable input are ignored. A gone seat is also marked in the
	 * service, which lets autoControlOnlinePlayersGone play for it.
	 */
	private void handleLeaveOrLeft(String userId, final boolean leftAlready) {
		if (mGameState != null) {
			try {
				final int playerLeaveID = Integer.parseInt(userId);
				if (playerLeaveID >= 0 && playerLeaveID <= 3) {
					mGameState.setPlayerLeaving(playerLeaveID);
					if (leftAlready && mMultiplayerService != null) {
						mMultiplayerService.setPlayerGone(playerLeaveID);
					}
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int messageResId = leftAlready ? R.string.x_has_left : R.string.x_is_leaving;
							showSingleToast(getString(messageResId, mGameState.getPlayerName(playerLeaveID)));
							if (leftAlready) {
								String takeOverMessage = getString(R.string.computer_takes_over_from_x, mGameState.getPlayerName(playerLeaveID));
								Toast.makeText(PlayComputer.this, takeOverMessage, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
	
	/**
	 * True when the label changed to something non-empty. Examples: "" to "Re" is new, "Re" to
	 * "Re" is not, and any change to "" is not.
	 */
	private static boolean isNewBid(final String oldString, final String newString) {
		return !newString.equals(oldString) && !newString.equals(""); //$NON-NLS-1$
	}
	
	/**
	 * Aktualisiert die Spielerkarten
	 */
	private void refreshPlayerCards() {
		// Sorting runs on a new thread per call; the constructor reads the solo type from
		// mGameState on the caller's thread.
		new RefreshPlayerCardsThread().start();
	}
	
	/**
	 * Aktualisiert die Spielerkarten mit einer Sortierung für den gewählten Vorbehalt
	 * 
	 * @param previewSoloArt Vorbehalt für die Sortierung
	 */
	private void refreshPlayerCards(int previewSoloArt) {
		// Sorts by the given reservation, so a choice can be previewed before it is confirmed.
		new RefreshPlayerCardsThread(previewSoloArt).start();
	}
	
	/**
	 * Nach einem Spielzug
	 */
	public void onPostMove() { // Main Thread
		// Runs on the main thread after a move, on resume and at round end. Redraws the trick; at
		// round end the next round starts; on the local turn the game is autosaved (offline, not
		// shared) and the bid button is prepared.
		if (mGameState != null) {
			refreshStapel(mGameState.getStapel());
			if (mGameState.isEnd()) {
				startNewRound(false, false, false);
			} else if (mGameState.getActivePlayer() == mLocalPlayerID) {
				if (mOnlineChannel == null && mApp != null && mSavedGameID != SAVEDGAME_ID_SHARED) {
					mApp.saveGame(mGameState.toString(), mSavedGameID);
				}
				System.gc();
				// The bid button is left as it is when no bid is allowed.
				askForAnsage();
			}
		}
	}
	
	/**
	 * Fragt nach einer Ansage
	 */
	public void askForAnsage() {
		// Offers bids only once all four reservations are in; the button's click handler reads the
		// two lists built below.
		if (mGameState != null && mGameState.hasAnnouncedReservation(0) && mGameState.hasAnnouncedReservation(1) && mGameState.hasAnnouncedReservation(2) && mGameState.hasAnnouncedReservation(3)) {
			List<String> moeglicheAnsagen = new ArrayList<String>();
			final List<Integer> moeglicheAnsagenCodes = new ArrayList<Integer>();
			// The re codes, then the contra codes (ANNOUNCEMENT_*), are added in the same order as their labels. The dialog
			// index `which` therefore picks the matching code.
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_RE)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_re)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_RE);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_RE_90)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_90)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_RE_90);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_RE_60)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_60)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_RE_60);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_RE_30)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_30)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_RE_30);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_RE_0)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_black)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_RE_0);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_CONTRA)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_kontra)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_CONTRA);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_CONTRA_90)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_90)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_CONTRA_90);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_CONTRA_60)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_60)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_CONTRA_60);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_CONTRA_30)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_no_30)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_CONTRA_30);
			}
			if (mGameState.kannAnsageMachen(mLocalPlayerID, GameState.ANNOUNCEMENT_CONTRA_0)) {
				moeglicheAnsagen.add(getString(R.string.say_x, getString(R.string.bid_black)));
				moeglicheAnsagenCodes.add(GameState.ANNOUNCEMENT_CONTRA_0);
			}
			int nAnsagen = moeglicheAnsagen.size();
			// With no allowed bid the button is left untouched; ansageMachen and card play hide
			// it.
			if (nAnsagen != 0) {
				CharSequence items[] = new CharSequence[nAnsagen];
				for (int i = 0; i < nAnsagen; i++) {
					items[i] = moeglicheAnsagen.get(i);
				}
				btAnsageMachen.setVisibility(View.VISIBLE);
				// The listener captures this moment's lists; ansageMachen checks again whether the
				// chosen bid is still allowed.
				btAnsageMachen.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						AlertDialog.Builder ask = new AlertDialog.Builder(PlayComputer.this);
						ask.setTitle(R.string.ansage_machen);
						ask.setItems(items, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, final int which) {
								// Example: if Re and "no 90" are both allowed, index 0 is Re and
								// applies at once, while index 1 asks for confirmation first.
								final int ansagenIdentifier = moeglicheAnsagenCodes.get(which);
								// Nur die erste mögliche Ansage ohne Rückfrage
								if (which > 0) {
									AlertDialog.Builder ansageSure = new AlertDialog.Builder(PlayComputer.this);
									ansageSure.setTitle(moeglicheAnsagen.get(which));
									ansageSure.setMessage(R.string.ansage_sure);
									ansageSure.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											ansageMachen(ansagenIdentifier);
										}
									});
									ansageSure.setNegativeButton(R.string.no, null);
									ansageSure.show();
								} else {
									ansageMachen(ansagenIdentifier);
								}
							}
						});
						ask.setNeutralButton(R.string.cancel, null);
						mAnsageDialog = ask.show();
					}
				});
			}
		}
	}
	
	private void ansageMachen(int ansage) {
		// The bid is checked again since the state can change between showing the dialog and the
		// tap. Online the payload "seat code" goes out, matching the two parts onAnsage expects.
		if (mGameState != null && mGameState.kannAnsageMachen(mLocalPlayerID, ansage)) {
			mGameState.macheAnsage(mLocalPlayerID, ansage, getApplicationContext());
			if (mOnlineChannel != null) { // Wenn es ein Spiel mit Spielkommunikation ist...
				String pushString = mLocalPlayerID + " " + String.valueOf(ansage); //$NON-NLS-1$
				if (mMultiplayerService != null) {
					mMultiplayerService.send(MultiplayerService.EVENT_ANSAGE, pushString);
				} else {
					showSingleToast(getString(R.string.waiting_for_connection));
				}
			}
			playSoundForBid(ansage);
			btAnsageMachen.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Plays the matching voice response for a bid (re, contra, no 90, black, ...)
	 * 
	 * @param bid Bid (re, contra, no 90, black, ... - positive and negative)
	 */
	private void playSoundForBid(int bid) {
		// 0 and any code that is not an ANNOUNCEMENT_* bid play nothing.
		switch (bid) {
			case GameState.ANNOUNCEMENT_RE_0:
			case GameState.ANNOUNCEMENT_CONTRA_0:
				playSound(R.raw.sound_speech_black);
				break;
			case GameState.ANNOUNCEMENT_RE_30:
			case GameState.ANNOUNCEMENT_CONTRA_30:
				playSound(R.raw.sound_speech_no_30);
				break;
			case GameState.ANNOUNCEMENT_RE_60:
			case GameState.ANNOUNCEMENT_CONTRA_60:
				playSound(R.raw.sound_speech_no_60);
				break;
			case GameState.ANNOUNCEMENT_RE_90:
			case GameState.ANNOUNCEMENT_CONTRA_90:
				playSound(R.raw.sound_speech_no_90);
				break;
			case GameState.ANNOUNCEMENT_CONTRA:
				playSound(R.raw.sound_speech_contra);
				break;
			case GameState.ANNOUNCEMENT_RE:
				playSound(R.raw.sound_speech_re);
				break;
		}
	}
	
	/**
	 * Spielt einen zufälligen Kartensound ab
	 */
	private void playSoundForCard() {
		// floor(random * 4) yields 0 to 3 with equal chance; each card sound plays at 35 percent
		// volume.
		int randomSound = (int) Math.floor(Math.random() * 4.0d);
		switch (randomSound) {
			case 0:
				playSound(R.raw.sound_fx_card1, 0.35f);
				break;
			case 1:
				playSound(R.raw.sound_fx_card2, 0.35f);
				break;
			case 2:
				playSound(R.raw.sound_fx_card3, 0.35f);
				break;
			case 3:
				playSound(R.raw.sound_fx_card4, 0.35f);
				break;
		}
	}
	
	/**
	 * Spielt einen Sound ab
	 * 
	 * @param soundResourceId Ressourcen-ID
	 */
	public void playSound(int soundResourceId) {
		playSound(soundResourceId, 1);
	}
	
	/**
	 * Spielt einen Sound ab
	 * 
	 * @param soundResourceId Ressourcen-ID
	 * @param volume Lautstärke (zwischen 0.0 und 1.0)
	 */
	public void playSound(int soundResourceId, float volume) {
		// Silent when sound is off or the manager was released in onPause.
		if (mSoundsOnOff && mSoundManager != null) {
			mSoundManager.play(soundResourceId, volume, 0);
		}
	}
	
	/**
	 * Handles computer turn for absent players, or vorbehalt in case the player
	 * left without choosing one.
	 */
	private void autoControlOnlinePlayersGone() {
		// Only in online games, only with active MultiplayerService, only if the round is not over
		if (mOnlineChannel != null && mMultiplayerService != null && mGameState != null && !mGameState.isEnd()) {
			// Called every five seconds from OnlineCountdownRefresher. Before all reservations are
			// in, each gone seat gets a simulated reservation; afterwards, if the active seat is
			// gone, a move is simulated for it. Both go to the service's simulateEvent with the
			// same payload forms real clients send.
			if (mGameState.getTrickNumber() == 1 && !mGameState.allReservationsDeclared()) {
				// Simulate a reservation for all players having left without choosing one
				boolean[] playersGone = mMultiplayerService.getPlayersGone();
				for (int playerId = 0; playerId < playersGone.length; playerId++) {
					if (playersGone[playerId]) {
						// A gone player announces SOLO_MARRIAGE when kannVorbehaltSagen allows it, and SOLO_NONE
						// otherwise. The payload has the same three-part form that onVorbehalt
						// parses.
						int recommendedReservation = mGameState.kannVorbehaltSagen(playerId, GameState.SOLO_MARRIAGE, mVarianten) ? GameState.SOLO_MARRIAGE : GameState.SOLO_NONE;
						String pushString = playerId + " " + recommendedReservation + " " + mGameState.getPlayerName(playerId);
						mMultiplayerService.simulateEvent(MultiplayerService.EVENT_VORBEHALT, pushString);
					}
				}
			} else {
				// Check if the active player has left
				int activePlayer = mGameState.getActivePlayer();
				// The local seat is never simulated, even if marked gone.
				if (activePlayer != mLocalPlayerID && mMultiplayerService.isPlayerGone(activePlayer)) {
					// Simulate a move for that player
					List<Card> playersCards = mGameState.getCards(activePlayer);
					// After sorting by strength under the current solo and variants, the last
					// legal card in that order is chosen.
					Collections.sort(playersCards, Card.sortByStrength(mGameState.getSoloArt(), mGameState.getVariants()));
					Card recommendedCard = null;
					for (Card playersCard : playersCards) {
						if (playersCard != null && mGameState.isMoveLegal(playersCard)) {
							// Playable, but use last of possible
							recommendedCard = playersCard;
						}
					}
					if (recommendedCard != null) {
						String stackHash = mGameState.getStackHash();
						// The current stack hash goes into the payload because onMove applies a
						// move only when the hashes match.
						String pushString = activePlayer + " " + recommendedCard.toString() + " " + stackHash;
						mMultiplayerService.simulateEvent(MultiplayerService.EVENT_MOVE, pushString);
					}
				}
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Open dialogs are closed when the activity stops, so none outlives its window.
		UI.closeDialog(mVorbehaltAbfrageDialog);
		UI.closeDialog(mGameOptionsDialog);
		UI.closeDialog(mReallyExitDialog);
		UI.closeDialog(mRoundLogDialog);
		UI.closeDialog(mAnsageDialog);
		UI.closeDialog(mLastTrickDialog);
		if (mSingleToast != null) {
			mSingleToast.cancel();
		}
		if (mApp != null) {
			// The game that MyApp holds is written to storage once, when the activity stops.
			mApp.writeSavedGame();
		}
		System.gc();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static log is emptied.
		mLOG.setLength(0);
		// Online teardown: unbind, disconnect, drop the callback, then stop the service.
		if (mOnlineChannel != null) {
			if (mMainServiceConnection != null && mServiceBound) {
				// The binding exists only online once onCreate has bound it, so unbinding is
				// limited to that case.
				unbindService(mMainServiceConnection);
			}
			if (mMultiplayerService != null) {
				mMultiplayerService.disconnect();
				mMultiplayerService.setCallback(null); // Prevent leak
				mMultiplayerService = null;
			}
			stopService(new Intent(this, MultiplayerService.class));
		}
		// Tasks are detached and the countdown stopped so none touches this instance afterwards.
		if (mMultiplayerMoves != null) {
			mMultiplayerMoves.setActivity(null); // Unlink to prevent memory leak
		}
		if (mComputerMoves != null) {
			mComputerMoves.setActivity(null, mBlattID); // Unlink to prevent memory leak
		}
		if (mOnlineCountdownRefresher != null) {
			mOnlineCountdownRefresher.stop();
			mOnlineCountdownRefresher = null;
		}
		// GameState stops calling back into this activity. Offline, unshared games add the local
		// player's name, games played and points to the highscores.
		if (mGameState != null) {
			mGameState.setUICallback(null);
			if (mOnlineChannel == null) {
				// Geteilte Spiele nicht in die Highscores übernehmen
				if (mSavedGameID != SAVEDGAME_ID_SHARED) {
					mApp.addHighscore(mGameState.getPlayerName(mLocalPlayerID), mGameState.getGamesPlayed(), mGameState.getPoints(mLocalPlayerID), mSavedGameID);
				}
			}
		}
		// Stop the hand cards thread
		if (mHandCards != null) {
			// The hand view's own thread is stopped and the view dropped; later calls check
			// mHandCards for null.
			mHandCards.stopThread();
			mHandCards = null;
		}
	}
	
	@Override
	public void onConnected() {
		// Not used in this context
	}
	
	@Override
	public void onDisconnected() {
		// Not used in this context
	}
	
	@Override
	public boolean onVorbehalt(String data) {
		// Applies a remote reservation. The payload is "seat code name"; anything but three parts
		// returns false. The local seat's own echo is accepted without change, and any exception
		// finishes the activity. The return value tells the caller whether the reservation was
		// accepted.
		boolean reservationAccepted = false;
		if (mGameState != null) {
			try {
				final String vorbehalte[] = data.split(" ", -1); // Leere Teile am Ende behalten //$NON-NLS-1$
				
				if (vorbehalte.length == 3) {
					final int player = Integer.parseInt(vorbehalte[0]);
					final int vorbehalt = Integer.parseInt(vorbehalte[1]);
					final String username = vorbehalte[2];
					
					if (player >= 0 && player <= 3 && player != mLocalPlayerID) {
						mGameState.setName(player, username); // Vorbehalt kommt mit Namen
						// The name travels with the reservation and is stored before GameState
						// validates it.
						reservationAccepted = mGameState.vorbehaltSagen(player, vorbehalt, GameState.isFrenchDeck(mBlattID), getApplicationContext(), mVarianten);
						if (reservationAccepted) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									PlayComputer.this.refreshPlayerCards();
									PlayComputer.this.setPlayerNames();
									// While reservations are still missing, the starting-player
									// notice is shown again.
									if (!mGameState.allReservationsDeclared()) {
										PlayComputer.this.showBeginningPlayer();
									}
								}
							});
							// An accepted reservation resets the online countdown.
							if (mMultiplayerService != null) {
								mMultiplayerService.setLastChannelAction();
							}
						}
					} else {
						// Ignorieren, ist eigener Vorbehalt
						reservationAccepted = true;
					}
				}
			} catch (Exception e) {
				finish(); // Internal error
			}
		}
		// Hand activity is recomputed in every case.
		autoSetHandCardsActive();
		return reservationAccepted;
	}
	
	@Override
	public void onAnsage(String data) {
		if (mGameState != null) {
			try {
				// Applies a remote bid with payload "seat code"; seat and bid are parsed on the UI
				// thread, where macheAnsage updates the labels through mUICallback, and the local
				// seat's own bids are skipped.
				final String ansagen[] = data.split(" ", -1); // Leere Teile am Ende behalten //$NON-NLS-1$
				if (ansagen.length == 2) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int player = Integer.parseInt(ansagen[0]);
							if (player != mLocalPlayerID) {
								mGameState.macheAnsage(player, Integer.parseInt(ansagen[1]), getApplicationContext());
							}
						}
					});
					// Any well-formed bid resets the countdown.
					if (mMultiplayerService != null) {
						mMultiplayerService.setLastChannelAction();
					}
				}
			} catch (Exception e) {
				// nicht "nach außen" melden
			}
		}
		autoSetHandCardsActive();
	}
	
	@Override
	public boolean onMove(String data) {
		// Applies a remote card. The payload is "seat card stackHash"; the local seat's echo
		// returns true. The card is played only when the hash equals the local stack hash, meaning
		// both sides saw the same trick; otherwise false is returned. Parse errors show a popup.
		if (mGameState != null) {
			try {
				final String move[] = data.split(" ", -1); // Leere Teile am Ende behalten //$NON-NLS-1$
				if (move.length == 3) {
					try {
						final int player = Integer.parseInt(move[0]);
						final Card card = new Card(move[1]);
						final String stackHash = move[2];
						
						if (player == mLocalPlayerID) {
							// Ignorieren, ist eigener Spielzug
							return true;
						}
						if (mGameState.getStackHash().equals(stackHash)) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										// Placed on the UI thread and drawn at once; the trick is
										// finished 2500 ms later so everyone can see the last
										// card.
										final Card stapel[] = mGameState.placeCard(card, player, mLocalPlayerID, getApplicationContext());
										refreshStapel(stapel); // Karte wird angezeigt
										
										// Stich verzögert abschließen
										new Handler().postDelayed(new Runnable() {
											@Override
											public void run() {
												try {
													// finishStack returns the winner's seat, or -1 while
													// the trick is still open.
													int stichGoesTo = mGameState.finishStack(PlayComputer.this);
													if (stichGoesTo != -1) {
														moveStichToPlayer(stichGoesTo);
													}
												} catch (Exception e) {
													exitWithException();
												}
												// The stack is redrawn after finishing, whether or
												// not a trick was collected.
												refreshStapel(stapel);
											}
										}, 2500);
									} catch (NumberFormatException e) {
										showExceptionAsPopup(e);
									} catch (InvalidGameStateException e) {
										showExceptionAsPopup(e);
									}
								}
							});
							if (mMultiplayerService != null) {
								mMultiplayerService.setLastChannelAction();
							}
							return true;
						}
					} catch (CardParseException e) {
						showExceptionAsPopup(e);
					}
					// A mismatched hash still counts as channel activity.
					if (mMultiplayerService != null) {
						mMultiplayerService.setLastChannelAction();
					}
				}
			} catch (Exception e) {
				showExceptionAsPopup(e);
			}
		}
		autoSetHandCardsActive();
		return false;
	}
	
	/**
	 * Sends a chat message and shows it locally
	 */
	private void sendChatMessage(String text) {
		// Sends "seat text" with the text sanitized, then shows it locally at once because onShout
		// skips own messages.
		String pushString = mLocalPlayerID + " " + ChatMessage.sanitizeText(text);
		if (mMultiplayerService != null) {
			mMultiplayerService.send(MultiplayerService.EVENT_SHOUT, pushString);
		} else {
			showSingleToast(getString(R.string.waiting_for_connection));
		}
		ChatMessage chatMessage = parseChatMessage(pushString);
		if (chatMessage != null) {
			showChatMessage(chatMessage);
		}
	}
	
	/**
	 * Parses a serialized chat message string
	 * 
	 * @param payload Payload string, received from an event like onShout, or locally generated
	 * @return ChatMessage if parsing succeeded, else null
	 */
	private ChatMessage parseChatMessage(String payload) {
		ChatMessage message = null;
		try {
			// Splits at the first space only, so the text may contain spaces. Example: "2 hello
			// there" gives seat 2 and "hello there". No space, or a non-number before it, returns
			// null; a seat outside 0-3 keeps a null name.
			final String parts[] = payload.split(" ", 2); // Nur am ersten Leerzeichen trennen, der Rest ist der Text //$NON-NLS-1$
			final int playerId = Integer.parseInt(parts[0]);
			String playerName = null;
			if (mGameState != null) {
				if (playerId >= 0 && playerId < 4) {
					playerName = mGameState.getPlayerName(playerId);
				}
			}
			message = new ChatMessage(playerId, playerName, parts[1]);
		} catch (Exception e) {
			// ignore, return null
		}
		return message;
	}
	
	/**
	 * Displays a chat message per toast
	 */
	private void showChatMessage(final ChatMessage chatMessage) {
		// The preview is cut to ChatMessage.PREVIEW_MAX_LENGTH characters.
		if (chatMessage != null) {
			showSingleToast(Strings.ensureMaxLength(chatMessage.toString(), ChatMessage.PREVIEW_MAX_LENGTH));
		}
	}
	
	@Override
	public void onShout(final String data) {
		ChatMessage chatMessage = parseChatMessage(data);
		// Unparsable messages and the local player's own messages are not shown again.
		if (chatMessage != null && !chatMessage.isSelf(mLocalPlayerID)) { // Own messages are already shown when sending
			showChatMessage(chatMessage);
		}
	}
	
	@Override
	public void onLeave(String data) {
		// Payload is the seat number of a player about to leave.
		handleLeaveOrLeft(data, false);
	}
	
	@Override
	public void onLeft(String data) {
		// Payload is the seat number of a player who has gone; the service then marks that seat
		// for computer play.
		handleLeaveOrLeft(data, true);
	}
	
	@Override
	public void onUserJoined(String userUUID, String userName, boolean isSelf) {
	// Not used in this context
	}
	
	@Override
	public void onUserLeft(String userUUID) {
	// Not used in this context
	}
	
	@Override
	public void onJoinedRoom(String roomUUID) {
	// Not used in this context
	}
	
	@Override
	public void onLeftRoom(String roomUUID) {
	// Not used in this context
	}
	
	@Override
	public void onRoomCreated(String roomUUID, int roomVarianten, String creatorName, String creatorUUID, int roomVisibility) {
	// Not used in this context
	}
	
	@Override
	public void onRoomDeleted(String roomUUID) {
	// Not used in this context
	}
	
	@Override
	public void onRoomChanged(String roomUUID, List<String> userUUIDs) {
	// Not used in this context
	}
	
	@Override
	public void onGameReady(String roomUUID, int localPositionID, int variantsBitmask, long prngSeed) {
	// Not used in this context
	}
	
	@Override
	public void onRoomJoinError(int reasonID) {
	// Not used in this context
	}
	
	@Override
	public void onUpdateAvailable(int latestAppVersion) {
	// Not used in this context
	}
	
	@Override
	public void onMaxPlayerLimit() {
	// Not used in this context
	}
	
	@Override
	public void onFriendAdded(String userUUID) {
	// Not used in this context
	}
	
	@Override
	public void onFriendRemoved(String userUUID) {
	// Not used in this context
	}
	
	@Override
	public void onServiceInactive() {
	// Not used in this context
	}
	
	@Override
	public void onFriendshipAdded(String userName) {
	// Not used in this context
	}
	
	@Override
	public void onFriendshipRemoved(String userName) {
	// Not used in this context
	}
	
	@Override
	public void onDebug(String notice) {
	// Not used in this context
	}
	
	/**
	 * Notifies the user whenever the connection state has changed
	 */
	@Override
	public void onNetworkStateChanged(final boolean available) {
		// Posted to the UI thread because service callbacks may come from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PlayComputer.this, available ? R.string.connection_re_established : R.string.waiting_for_connection, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * This callback connects the Service's events to the UI view
	 */
	private ServiceConnection mMainServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mMultiplayerService = ((MultiplayerService.LocalBinder) service).getService();
			// Registers this activity for service events and starts the countdown from now.
			mMultiplayerService.setCallback(PlayComputer.this);
			mMultiplayerService.setLastChannelAction();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mMultiplayerService = null;
			throw new RuntimeException("Service stopped");
		}
	};
	
	/**
	 * Click on the multiplayer menu button
	 */
	private View.OnClickListener mMenuMultiplayerClick = new View.OnClickListener() {
		// Online menu: custom chat, quick chat, chat log, and leave; the dialog index selects the
		// action.
		public void onClick(View v) {
			if (mGameState != null) {
				final CharSequence gameOptionItems[] = new CharSequence[] {
					getString(R.string.send_custom_message),
					getString(R.string.send_quick_message),
					getString(R.string.show_conversation),
					getString(R.string.exit_game)
				};
				AlertDialog.Builder gameOptions = new AlertDialog.Builder(PlayComputer.this);
				gameOptions.setTitle(R.string.menu_multiplayer);
				gameOptions.setItems(gameOptionItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						if (which < gameOptionItems.length) {
							if (which == 0) { // Custom chat message
								View customMessageView = View.inflate(PlayComputer.this, R.layout.shout_input, null);
								final EditText customMessageInput = (EditText) customMessageView.findViewById(R.id.shout_input_text);
								AlertDialog.Builder customMessage = new AlertDialog.Builder(PlayComputer.this);
								customMessage.setTitle(R.string.send_custom_message);
								customMessage.setView(customMessageView);
								customMessage.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sendChatMessage(customMessageInput.getText().toString());
									}
								});
								customMessage.setNegativeButton(R.string.cancel, null);
								// The keyboard is forced visible so typing can start right away.
								mGameOptionsDialog = customMessage.show();
								// Show keyboard
								mGameOptionsDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
							} else if (which == 1) { // Quick chat message
								final String quickMessageItems[] = getResources().getStringArray(R.array.shout_predefined_messages);
								AlertDialog.Builder quickMessage = new AlertDialog.Builder(PlayComputer.this);
								quickMessage.setTitle(R.string.send_quick_message);
								quickMessage.setItems(quickMessageItems, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										sendChatMessage(quickMessageItems[which]);
									}
								});
								quickMessage.setNeutralButton(R.string.cancel, null);
								mGameOptionsDialog = quickMessage.show();
							} else if (which == 2) { // Conversation
								// A null chat log, meaning nothing parsable, shows a toast
								// instead.
								CharSequence chatLogContent = getChatLog();
								if (chatLogContent == null) {
									Toast.makeText(PlayComputer.this, R.string.nothing_to_see_here, Toast.LENGTH_SHORT).show();
								} else {
									AlertDialog.Builder chatLog = new AlertDialog.Builder(PlayComputer.this);
									chatLog.setTitle(R.string.show_conversation);
									chatLog.setMessage(chatLogContent);
									chatLog.setNeutralButton(R.string.ok, null);
									mGameOptionsDialog = chatLog.show();
								}
							} else if (which == 3) { // Send exit
								announceScheduledLeave();
							}
						}
					}
				});
				gameOptions.setNeutralButton(R.string.cancel, null);
				mGameOptionsDialog = gameOptions.show();
			}
		}
	};
	
	/**
	 * Click on the general menu button
	 */
	private View.OnClickListener mMenuGeneralClick = new View.OnClickListener() {
		// General menu. Offline it lists five items, online only the first three, so the hint and
		// share branches also check for offline play.
		public void onClick(View v) {
			if (mGameState != null) {
				AlertDialog.Builder gameOptions = new AlertDialog.Builder(PlayComputer.this);
				
				final CharSequence gameOptionItems[];
				if (mOnlineChannel == null) { // Special offline features
					gameOptionItems = new CharSequence[] {
						getString(R.string.see_last_cards),
						getString(R.string.history),
						getString(R.string.table_rules),
						getString(R.string.get_hint),
						getString(R.string.share_game)
					};
				} else {
					gameOptionItems = new CharSequence[] {
						getString(R.string.see_last_cards),
						getString(R.string.history),
						getString(R.string.table_rules)
					};
				}
				gameOptions.setTitle(R.string.menu_general);
				gameOptions.setItems(gameOptionItems, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						if (which < gameOptionItems.length) {
							if (which == 0) { // Letzter Stich
								showPreviousTrick(false);
							} else if (which == 1) { // Historie
								showHistory(false);
							} else if (which == 3) { // Hinweis vom Computer
								if (mOnlineChannel == null) {
									// Vorbehalt, Ansage, Karte
									if (mGameState != null) {
										// The hint combines a reservation (only while the local
										// reservation is still open), a bid (when not 0) and a
										// card (only on the local turn); with none of them a toast
										// says there is no hint.
										int cpuRecommendedVorbehalt = mGameState.getRecommendedVorbehalt(mLocalPlayerID, mVarianten);
										int cpuRecommendedAnsage = mGameState.getRecommendedAnsage(mLocalPlayerID);
										Card cpuRecommendedCard = null;
										if (mGameState.getActivePlayer() == mLocalPlayerID) {
											cpuRecommendedCard = ComputerMoves.getRecommendedCard(mGameState, mGameState.getStapel(), mGameState.getCards(mLocalPlayerID), mGameState.getSoloArt(), mVarianten);
										}
										StringBuilder cpuRecommendation = new StringBuilder();
										if (cpuRecommendedVorbehalt != GameState.SOLO_NONE && !mGameState.hasAnnouncedReservation(mLocalPlayerID)) {
											cpuRecommendation.append(String.format(getString(R.string.suggested_reservation_x), GameState.soloToString(cpuRecommendedVorbehalt, GameState.isFrenchDeck(mBlattID), getApplicationContext())) + "\n\n");
										}
										if (cpuRecommendedAnsage != 0) {
											cpuRecommendation.append(String.format(getString(R.string.suggested_bid_x), GameState.ansageToString(cpuRecommendedAnsage, getApplicationContext())) + "\n\n");
										}
										if (cpuRecommendedCard != null) {
											cpuRecommendation.append(String.format(getString(R.string.suggested_card_x), cpuRecommendedCard.toString(GameState.isFrenchDeck(mBlattID), getApplicationContext())));
										}
										if (cpuRecommendation.length() > 0) {
											AlertDialog.Builder hintBox = new AlertDialog.Builder(PlayComputer.this);
											hintBox.setTitle(R.string.get_hint);
											hintBox.setMessage(cpuRecommendation.toString());
											hintBox.setNeutralButton(R.string.ok, null);
											hintBox.show();
										} else {
											Toast.makeText(PlayComputer.this, R.string.computer_no_hint, Toast.LENGTH_SHORT).show();
										}
									}
								}
							} else if (which == 2) { // Varianten-Übersicht
								String variantsListText = Room.variantsToText(PlayComputer.this, mVarianten, "+ ", "\n");
								AlertDialog.Builder builder = new AlertDialog.Builder(PlayComputer.this);
								builder.setTitle(R.string.table_rules);
								builder.setMessage(variantsListText);
								builder.setNeutralButton(R.string.ok, null);
								mLastTrickDialog = builder.show();
							} else if (which == 4 && mOnlineChannel == null) { // Teilen
								try {
									// The shared text wraps the game URI in angle brackets; any
									// failure is ignored.
									String gameStateURI = GameSharer.toURI(mGameState);
									Intent intentInvite = new Intent(Intent.ACTION_SEND);
									intentInvite.setType("text/plain"); //$NON-NLS-1$
									intentInvite.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.shared_game_title));
									intentInvite.putExtra(Intent.EXTRA_TEXT, "<" + gameStateURI + ">");
									startActivity(Intent.createChooser(intentInvite, getString(R.string.share_game)));
								} catch (Exception e) {
									// Ignorieren
								}
							}
						}
					}
				});
				// Cancel just closes the menu.
				gameOptions.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
					}
				});
				mGameOptionsDialog = gameOptions.show();
			}
		}
	};
	
	/**
	 * Click on the repeat game button
	 */
	private View.OnClickListener repeatGameClick = new View.OnClickListener() {
		// After confirmation the round is repeated with the same cards; startNewRound(false,
		// false, true) turns that into a reshuffle with the previous deal.
		public void onClick(View v) {
			if (isGameRepeatable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PlayComputer.this);
				builder.setTitle(R.string.repeat_game_sure_title);
				builder.setMessage(R.string.repeat_game_sure_body);
				builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startNewRound(false, false, true);
					}
				});
				builder.setNegativeButton(R.string.cancel, null);
				mVorbehaltAbfrageDialog = builder.show();
			}
		}
	};
	
	/**
	 * Click on the submit button of the armut card selection
	 */
	private View.OnClickListener mSelectionSubmitClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Collects the chosen cards for an Armut offer or return. The trump check below reads
			// indices 0 to 4, so the array must hold at least five entries; unused entries stay
			// null.
			final Card ownSwapCards[] = new Card[GameState.MAX_SWAP_CARDS];
			// The required count depends on direction, as set by mArmutIsIncoming.
			final int requiredCount = mArmutIsIncoming ? mGameState.getRequiredSwapCards(mVarianten) : mGameState.getArmutSwapCardCount(mLocalPlayerID, mVarianten);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHandCards != null) {
						int selectedCardIndices[] = mHandCards.getSelectedCards();
						List<Integer> validIndices = new LinkedList<Integer>();
						// The first five selection slots are read; -1 means empty, and repeated
						// indexes are counted once. Example: [3, 7, 3, -1, -1] gives [3, 7].
						for (int i = 0; i < 5; i++) {
							if (selectedCardIndices[i] != -1) {
								validIndices.add(selectedCardIndices[i]);
								for (int k = i + 1; k < 5; k++) {
									if (selectedCardIndices[k] == selectedCardIndices[i]) {
										// Ignore duplicate selections of the same card
										selectedCardIndices[k] = -1;
									}
								}
							}
						}
						// A wrong count shows a toast naming the required number.
						if (validIndices.size() == requiredCount) {
							try {
								if (mArmutIsIncoming) {
									boolean selectionIsValid = true;
									// Accepting needs every chosen index to resolve to a card;
									// GameState then takes them in exchange and selection ends.
									for (int c = 0; c < requiredCount; c++) {
										ownSwapCards[c] = mHandCards.getCard(validIndices.get(c));
										if (ownSwapCards[c] == null) {
											selectionIsValid = false;
										}
									}
									if (selectionIsValid) {
										mGameState.armutAnnehmen(mLocalPlayerID, ownSwapCards, getApplicationContext(), requiredCount);
										disableCardSelection();
									} else {
										Toast.makeText(PlayComputer.this, getString(R.string.choose_swap_cards, requiredCount), Toast.LENGTH_SHORT).show();
									}
								} else {
									// Offering: an index without a card ends the handler without a
									// message.
									for (int c = 0; c < requiredCount; c++) {
										ownSwapCards[c] = mHandCards.getCard(validIndices.get(c));
										if (ownSwapCards[c] == null) {
											return;
										}
									}
									// Ensure all trump cards are chosen
									List<Card> ownCards = mGameState.getCards(mLocalPlayerID);
									boolean allTrumpCardsChosen = true;
									for (Card ownCard : ownCards) {
										if (ownCard != null) {
											if (ownCard.isTrump(Card.SUIT_NONE, GameState.SOLO_NONE, mVarianten)) {
												// Cards are compared by reference, so a trump counts
												// as chosen only when the hand holds the very object
												// returned for a selected index.
												if (ownCard != ownSwapCards[0] && ownCard != ownSwapCards[1] && ownCard != ownSwapCards[2] && ownCard != ownSwapCards[3] && ownCard != ownSwapCards[4]) {
													allTrumpCardsChosen = false;
												}
											}
										}
									}
									if (allTrumpCardsChosen) {
										mGameState.setArmutSwapOffer(mLocalPlayerID, ownSwapCards);
										// The offer is stored first, then the reservation is
										// declared with hasSelectedCards true so setOwnVorbehalt
										// does not reopen selection.
										setOwnVorbehalt(GameState.SOLO_POVERTY, true);
										disableCardSelection();
									} else {
										Toast.makeText(PlayComputer.this, R.string.armut_choose_best_cards, Toast.LENGTH_SHORT).show();
									}
								}
							} catch (Exception e) {
								// ignore
							}
						} else {
							Toast.makeText(PlayComputer.this, getString(R.string.choose_swap_cards, requiredCount), Toast.LENGTH_SHORT).show();
						}
					}
				}
			});
		}
	};
	
	/**
	 * Receives taps on hand cards and, in resyncManually, requests to re-check hand activity.
	 */
	private CardClickCallback mCardClickCallback = new CardClickCallback() {
		// Winner seat of the last trick the local player completed, or -1; kept as a field so the
		// delayed runnable reads the value set after finishStack.
		private int stichGoesTo = -1;

		// A tap plays only when no move task is still running, it is the local turn, the local
		// reservation is in, the trick is not full, and the card is non-null and legal; otherwise
		// it is ignored.
		public void chooseCard(final Card card) {
			// Karte nur setzen, wenn keine Züge mehr laufen
			if ((mComputerMoves == null || (mComputerMoves.getStatus() == AsyncTask.Status.FINISHED)) && (mMultiplayerMoves == null || (mMultiplayerMoves.getStatus() == AsyncTask.Status.FINISHED))) {
				if (mGameState.getActivePlayer() == mLocalPlayerID && mGameState.hasAnnouncedReservation(mLocalPlayerID)) {
					if (!mGameState.isStackComplete()) {
						if (card != null) {
							if (mGameState.getTrickNumber() >= 3 && mGameState.getTrickNumber() <= 9) {
								PlayComputer.mLOG.setLength(0);
							}
							if (mGameState.isMoveLegal(card)) {
								try {
									// The hash is taken before placing the card, so it describes
									// the trick other clients still hold; onMove there compares
									// against it.
									String stackHash = mGameState.getStackHash();
									final Card stapel[] = mGameState.placeCard(card, mLocalPlayerID, mLocalPlayerID, getApplicationContext());
									if (mOnlineChannel != null) { // Wenn es ein Spiel mit Spielkommunikation ist...
										String pushString = mLocalPlayerID + " " + card.toString() + " " + stackHash; //$NON-NLS-1$
										if (mMultiplayerService != null) {
											mMultiplayerService.send(MultiplayerService.EVENT_MOVE, pushString);
										} else {
											showSingleToast(getString(R.string.waiting_for_connection));
										}
									}
									refreshStapel(stapel);
									refreshPlayerCards();
									btAnsageMachen.setVisibility(View.GONE);
									
									try {
										// A failure in finishStack ends the activity through
										// exitWithException.
										stichGoesTo = mGameState.finishStack(PlayComputer.this);
									} catch (Exception e) {
										exitWithException();
									}
									// When a trick closed, the next step waits 500 ms before the
									// cards fly; then either the next round starts or a new task
									// plays the following seats.
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											if (stichGoesTo != -1) {
												moveStichToPlayer(stichGoesTo);
											}
											if (mGameState.isEnd()) {
												startNewRound(false, false, false);
											} else {
												proceedToNextPlayer();
											}
										}
									}, stichGoesTo != -1 ? 500 : 0);
									// The hand is disabled until a turn change re-enables it.
									setHandCardsActive(false);
								} catch (Exception e) {
									showExceptionAsPopup(e);
								}
							}
						}
					}
				}
			}
		}

		// Re-evaluates hand activity on request from the hand view.
		public void resyncManually() {
			autoSetHandCardsActive();
		};
	};
	
	/**
	 * Click on the "gesund" button
	 */
	private View.OnClickListener gesundClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mGameState != null) {
				try {
					// Sorting as SOLO_NONE previews the hand for a normal game while the user
					// decides.
					refreshPlayerCards(GameState.SOLO_NONE);
					// Before declaring healthy, a warning appears when Schmeißen, Armut or
					// Hochzeit would be possible. The warning text follows that
					// priority.
					if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_MARRIAGE, mVarianten) || mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_POVERTY, mVarianten) || mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_DISCARD, mVarianten)) {
						int warningTitle;
						int warningBody;
						// Example: a hand allowing both Armut and Hochzeit gets the Armut warning.
						if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_DISCARD, mVarianten)) {
							warningTitle = R.string.solo_schmeissen;
							warningBody = R.string.solo_schmeissen_possible;
						} else if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_POVERTY, mVarianten)) {
							warningTitle = R.string.solo_armut;
							warningBody = R.string.solo_armut_possible;
						} else {
							warningTitle = R.string.silent_marriage;
							warningBody = R.string.silent_marriage_sure;
						}
						AlertDialog.Builder vorbehaltSure = new AlertDialog.Builder(PlayComputer.this);
						vorbehaltSure.setTitle(warningTitle);
						vorbehaltSure.setMessage(warningBody);
						vorbehaltSure.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setOwnVorbehalt(GameState.SOLO_NONE);
							}
						});
						vorbehaltSure.setNegativeButton(R.string.no, null);
						vorbehaltSure.show();
					} else {
						setOwnVorbehalt(GameState.SOLO_NONE);
					}
				} catch (Exception e) {
					// exceptions not crucial here
				}
			}
		}
	};
	
	/**
	 * Click on the vorbehalt button
	 */
	private View.OnClickListener vorbehaltClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (mGameState != null) {
				// Builds the reservation list: Schmeißen, Armut and Hochzeit only when allowed;
				// the suit, queen, jack and fleshless solos always, named for the current deck;
				// jacks-and-queens, kings and Köhler only when allowed.
				List<CharSequence> itemArrayList = new ArrayList<CharSequence>();
				
				// Schmeißen?
				if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_DISCARD, mVarianten)) {
					itemArrayList.add(getString(R.string.solo_schmeissen));
				}
				// Armut?
				if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_POVERTY, mVarianten)) {
					itemArrayList.add(getString(R.string.solo_armut));
				}
				// Hochzeit?
				if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_MARRIAGE, mVarianten)) {
					itemArrayList.add(getString(R.string.hochzeit));
				}
				// Soli
				if (GameState.isFrenchDeck(mBlattID)) {
					itemArrayList.add(getString(R.string.solo_color_diamonds));
					itemArrayList.add(getString(R.string.solo_color_hearts));
					itemArrayList.add(getString(R.string.solo_color_spades));
					itemArrayList.add(getString(R.string.solo_color_clubs));
					itemArrayList.add(getString(R.string.solo_queens));
					itemArrayList.add(getString(R.string.solo_jacks));
					itemArrayList.add(getString(R.string.solo_fleshless));
					if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_JACKS_AND_QUEENS, mVarianten)) {
						itemArrayList.add(getString(R.string.solo_jacks_queens));
					}
				} else {
					itemArrayList.add(getString(R.string.solo_color_diamonds_german));
					itemArrayList.add(getString(R.string.solo_color_hearts_german));
					itemArrayList.add(getString(R.string.solo_color_spades_german));
					itemArrayList.add(getString(R.string.solo_color_clubs_german));
					itemArrayList.add(getString(R.string.solo_queens_german));
					itemArrayList.add(getString(R.string.solo_jacks_german));
					itemArrayList.add(getString(R.string.solo_fleshless));
					if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_JACKS_AND_QUEENS, mVarianten)) {
						itemArrayList.add(getString(R.string.solo_jacks_queens_german));
					}
				}
				
				// Königssolo?
				if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_KINGS, mVarianten)) {
					itemArrayList.add(getString(R.string.solo_koenig));
				}
				// Köhler?
				if (mGameState.kannVorbehaltSagen(mLocalPlayerID, GameState.SOLO_PICTURES, mVarianten)) {
					itemArrayList.add(getString(R.string.solo_koehler));
				}
				
				final CharSequence items[] = itemArrayList.toArray(new CharSequence[itemArrayList.size()]);
				AlertDialog.Builder vorbehaltAbfrage = new AlertDialog.Builder(PlayComputer.this);
				vorbehaltAbfrage.setTitle(R.string.tell_vorbehalt);
				vorbehaltAbfrage.setItems(items, new DialogInterface.OnClickListener() {
					// The chosen label is mapped back to a code; an unknown label throws.
					public void onClick(DialogInterface dialog, int which) {
						final int selectedVorbehalt;
						CharSequence selectedText = items[which];
						// The chosen label is mapped back to a code by its text, so each label
						// must be unique across both decks. Königssolo maps to SOLO_KINGS and Köhler to
						// SOLO_PICTURES, whose codes run the reverse of their list order.
						if (selectedText.equals(getString(R.string.hochzeit))) {
							selectedVorbehalt = GameState.SOLO_MARRIAGE;
						} else if (selectedText.equals(getString(R.string.solo_color_diamonds)) || selectedText.equals(getString(R.string.solo_color_diamonds_german))) {
							selectedVorbehalt = GameState.SOLO_SUIT_SOLO_DIAMONDS;
						} else if (selectedText.equals(getString(R.string.solo_color_hearts)) || selectedText.equals(getString(R.string.solo_color_hearts_german))) {
							selectedVorbehalt = GameState.SOLO_SUIT_SOLO_HEARTS;
						} else if (selectedText.equals(getString(R.string.solo_color_spades)) || selectedText.equals(getString(R.string.solo_color_spades_german))) {
							selectedVorbehalt = GameState.SOLO_SUIT_SOLO_SPADES;
						} else if (selectedText.equals(getString(R.string.solo_color_clubs)) || selectedText.equals(getString(R.string.solo_color_clubs_german))) {
							selectedVorbehalt = GameState.SOLO_SUIT_SOLO_CLUBS;
						} else if (selectedText.equals(getString(R.string.solo_queens)) || selectedText.equals(getString(R.string.solo_queens_german))) {
							selectedVorbehalt = GameState.SOLO_QUEENS;
						} else if (selectedText.equals(getString(R.string.solo_jacks)) || selectedText.equals(getString(R.string.solo_jacks_german))) {
							selectedVorbehalt = GameState.SOLO_JACKS;
						} else if (selectedText.equals(getString(R.string.solo_fleshless))) {
							selectedVorbehalt = GameState.SOLO_FLESHLESS;
						} else if (selectedText.equals(getString(R.string.solo_jacks_queens)) || selectedText.equals(getString(R.string.solo_jacks_queens_german))) {
							selectedVorbehalt = GameState.SOLO_JACKS_AND_QUEENS;
						} else if (selectedText.equals(getString(R.string.solo_koenig))) {
							selectedVorbehalt = GameState.SOLO_KINGS;
						} else if (selectedText.equals(getString(R.string.solo_koehler))) {
							selectedVorbehalt = GameState.SOLO_PICTURES;
						} else if (selectedText.equals(getString(R.string.solo_armut))) {
							selectedVorbehalt = GameState.SOLO_POVERTY;
						} else if (selectedText.equals(getString(R.string.solo_schmeissen))) {
							selectedVorbehalt = GameState.SOLO_DISCARD;
						} else {
							throw new RuntimeException("Unknown vorbehalt: " + selectedText); //$NON-NLS-1$
						}
						// The hand is re-sorted for the chosen reservation before the
						// confirmation, so the user sees the effect; confirming calls
						// setOwnVorbehalt.
						refreshPlayerCards(selectedVorbehalt);
						AlertDialog.Builder vorbehaltSure = new AlertDialog.Builder(PlayComputer.this);
						vorbehaltSure.setTitle(GameState.soloToString(selectedVorbehalt, GameState.isFrenchDeck(mBlattID), getApplicationContext()));
						vorbehaltSure.setMessage(R.string.vorbehalt_sure);
						vorbehaltSure.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								setOwnVorbehalt(selectedVorbehalt);
							}
						});
						vorbehaltSure.setNegativeButton(R.string.no, null);
						AlertDialog warningDialog = vorbehaltSure.show();
						// The table stays undimmed so the re-sorted hand remains visible.
						preventBackgroundDimming(warningDialog);
					}
				});
				mVorbehaltAbfrageDialog = vorbehaltAbfrage.show();
			}
		}
	};
	
	/**
	 * Sortiert die Handkarten des lokalen Spielers in einem eigenen Thread und zeigt sie an
	 */
	private class RefreshPlayerCardsThread extends Thread {
		/**
		 * Solo type by which the local hand is sorted on the worker thread.
		 */
		private int mPreviewSoloArt;
		
		public RefreshPlayerCardsThread() {
			// A solo type of SOLO_UNKNOWN (no solo fixed yet) sorts like SOLO_NONE. The constructor reads mGameState
			// on the calling thread, so the state must be non-null when the thread object is
			// created.
			mPreviewSoloArt = mGameState.getSoloArt() == GameState.SOLO_UNKNOWN ? GameState.SOLO_NONE : mGameState.getSoloArt();
		}
		
		/**
		 * Explicit solo type, used by the reservation dialogs to preview a choice.
		 */
		public RefreshPlayerCardsThread(int previewSoloArt) {
			mPreviewSoloArt = previewSoloArt;
		}
		
		@Override
		public void run() {
			// mHandCards and mGameState are checked again on the worker thread, since either may
			// be gone by then; the list from getCards is sorted in place and handed to the hand
			// view.
			if (mHandCards != null && mGameState != null) {
				List<Card> playerCards = mGameState.getCards(mLocalPlayerID);
				Collections.sort(playerCards, Card.sortByStrength(mPreviewSoloArt, mVarianten));
				mHandCards.setCards(playerCards);
			}
		}
	}
	
	/**
	 * Simple wrapper for incoming and outgoing chat messages
	 */
	private static class ChatMessage {
		/**
		 * Toast preview length and stored text length, in characters.
		 */
		private static final int PREVIEW_MAX_LENGTH = 48;
		private static final int TEXT_MAX_LENGTH = 160;
		
		private int mPlayerId;
		private String mPlayerName;
		private String mText;
		
		/**
		 * The text is sanitized on construction, so every stored message obeys the same limits.
		 */
		public ChatMessage(int playerId, String playerName, String text) {
			mPlayerId = playerId;
			mPlayerName = playerName;
			mText = sanitizeText(text);
		}
		
		/**
		 * @param selfId Own client player ID
		 * @return Whether the message was sent by this client
		 */
		public boolean isSelf(int selfId) {
			return mPlayerId == selfId;
		}
		
		/**
		 * Collapses whitespace, removes angle brackets and limits the length
		 * 
		 * @param text Chat text (message)
		 * @return Cleaned chat text
		 */
		public static String sanitizeText(String text) {
			// Example: "hi   <b>you</b>" becomes "hi byou/b"; the result is then cut to 160
			// characters.
			return Strings.ensureMaxLength(text.replaceAll("\\s+", " ").replace("<", "").replace(">", ""), TEXT_MAX_LENGTH);
		}
		
		/**
		 * @return Formatted chat message for preview usage
		 */
		@Override
		public String toString() {
			return toString(false);
		}
		
		/**
		 * @param asHtml Generate with HTML tags?
		 * @return Formatted chat message
		 */
		public String toString(boolean asHtml) {
			StringBuilder out = new StringBuilder();
			if (asHtml) {
				out.append("<b>");
			}
			// In HTML the name is escaped and bold; the text is appended as is, relying on
			// sanitizeText having removed angle brackets. String.valueOf turns a null name into
			// "null".
			out.append(asHtml ? TextUtils.htmlEncode(String.valueOf(mPlayerName)) : mPlayerName);
			out.append(": ");
			if (asHtml) {
				out.append("</b>");
			}
			out.append(mText);
			return out.toString();
		}
	}
	
	/**
	 * Aktualisiert im Online-Spiel jede Sekunde den Countdown
	 */
	private class OnlineCountdownRefresher implements Runnable {
		/**
		 * Cleared by stop(); the next run then does not repost, ending the loop.
		 */
		private boolean mRunning = true;
		
		@Override
		public void run() {
			// The first run comes from onCreate on the UI thread, so each Handler created here
			// posts to the main looper.
			if (mRunning && mOnlineChannel != null) {
				if (mMultiplayerService != null) {
					// Seconds left equal the limit minus whole seconds since the last channel
					// action. Example: 12.4 s ago gives 60 - 12 = 48, shown as "48"; 7 left shows
					// "07".
					final long secondsLeft = ONLINE_COUNTDOWN_LIMIT - ((System.currentTimeMillis() - mMultiplayerService.getLastChannelAction()) / 1000);
					// A negative value means time is up and the activity finishes; a value above
					// the limit, from a last action in the future, shows nothing while the loop
					// continues.
					if (secondsLeft < 0 || secondsLeft > ONLINE_COUNTDOWN_LIMIT) {
						// Außerhalb des Bereichs: bei abgelaufener Zeit beenden
						if (secondsLeft <= 0) {
							finish();
						}
					} else {
						tvTimeCountDown.setVisibility(View.VISIBLE);
						if (secondsLeft < 10) {
							tvTimeCountDown.setText("0" + String.valueOf(secondsLeft)); //$NON-NLS-1$
						} else {
							tvTimeCountDown.setText(String.valueOf(secondsLeft));
						}
						
						// Periodic check for computer turns
						if (secondsLeft <= ONLINE_COUNTDOWN_LIMIT - 5 && secondsLeft % 5 == 0) {
							// The gone-player check runs at 55, 50 and so on down to 0 seconds
							// left, so the first five seconds after any channel action are
							// skipped.
							autoControlOnlinePlayersGone();
						}
					}
				}
				// Intervall: 1000 ms
				new Handler().postDelayed(this, 1000);
			}
		}
		
		/**
		 * Stops the loop after its next run and hides the timer; errors from the view are ignored.
		 */
		public void stop() {
			mRunning = false;
			try {
				tvTimeCountDown.setVisibility(View.GONE);
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
