/*
 * Declares the events a running game reports to its user interface, one method per event, carrying
 * the player IDs, names, counts or cards involved, such as turn, trick, game end, team and points
 * updates.
 */
package com.mellevan.doppelkopf.util;

import com.mellevan.doppelkopf.Card;

public interface UICallback {
	void onDiscard(final int playerID, final String playerName);
	void onPlayersTurnChanged(final int player);
	void onTrickFinished();
	void onGameFinished();
	void onPlayerTeamChange(final int player, final int team, final int ansage);
	void onSoloArtChange(final int newSoloArt);
	void onArmutAngebot(final int recipientID, final int senderID, final String playerName, final int swapCardCount, final Card[] swapCards);
	void onArmutAccepted(final String acceptorName, final String senderName, final int swapCardCount, final int swappedTrumpCardsCount, final int senderID, final Card[] returnedSwapCards);
	void onTeamPointsChange();
}
