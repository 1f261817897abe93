package com.mellevan.doppelkopf.util;

import com.mellevan.doppelkopf.Card;

/**
 * Receives events from the running game, such as discards, turn changes, finished tricks and
 * games, and team or point changes.
 */
public interface UICallback {
	void onDiscard(final int playerPos, final String card);
	void onPlayersTurnChanged(final int player);
	void onTrickFinished();
	void onGameFinished();
	void onPlayerTeamChange(final int team, final int player, final int reason);
	void onSoloArtChange(final int newSoloArt);
	void onArmutAngebot(final int player, final int soloArt, final String oldSoloGrund, final int soloPoints, final Card[] armuttrumpfe);
	void onArmutAccepted(final String oldSoloGrund, final String newSoloGrund, final int player, final int newParner, final int soloPoints, final Card[] armutCards);
	void onTeamPointsChange();
}
