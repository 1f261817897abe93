package com.mellevan.doppelkopf;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComputerMoves extends AbstractComputerMoves {

	/**
	 * Returns null when no card is legal. Otherwise it returns one legal card, tagged through
	 * setRulePlayedBy with a code naming the rule that chose it. After the sort, index 0 is the
	 * strongest card. So loops that overwrite their index end on the weakest match, and early
	 * returns take the strongest.
	 */
	public static Card getRecommendedCard(GameState gameState, Card[] trick, List<Card> playersCards, int soloTyp, int variantsBitmask) {
		int myself = gameState.getActivePlayer();
		List<Card> legalCards = new ArrayList<>();   // all legal moves
 		
		for (int j = 0; j < playersCards.size(); j++) {
			if (gameState.isMoveLegal(playersCards.get(j)))
				legalCards.add(playersCards.get(j));			
		}

		//--------------------------------------------------------------
		// --
		// -- Some quick checks
		// --
		//--------------------------------------------------------------
		
		// If no card is valid to play, return null
		if (legalCards.size() == 0)
			return null;

		// If only one card is legal, that's the one that will be played
		else if (legalCards.size()==1)
			return legalCards.get(0).setRulePlayedBy("1");

		//--------------------------------------------------------------
		// --
		// -- Complex logic for deciding the best card
		// --
		//--------------------------------------------------------------	
		
		// sort cards by strength for easier navigation in the code
	    Collections.sort(legalCards, Card.sortByStrength(soloTyp, variantsBitmask));

	    
		//--------------------------------------------------------------
		// -- Basic properties used for several decisions
		//--------------------------------------------------------------
	    
	    // -- get suit in trick (Card.SUIT_NONE if first to serve or if trump was led)
		int suitInTrick = getSuitToFollow(trick, soloTyp, variantsBitmask);
		
		// -- Count trick points and cards in trick
		int trickPoints = 0;
		// Each card counts its pips, plus 20 for a fox that is not the piglet and 20 for a Charlie
		// in the last trick. A 10-pip card and an 11-pip fox give 41.
		int trickSize = 0;
		for (int j = 0; j < trick.length; j++) {
			if (trick[j] != null) {
				trickPoints += trick[j].getPips();
				if (trick[j].isFox(soloTyp) && !trick[j].isPiglet(soloTyp))
					trickPoints += 20;
				if (trick[j].isCharlie() && gameState.isLastTrick())
					trickPoints += 20;
				trickSize++;
			}
		}
		
		// -- Detect if I could come out as Re
		boolean iCouldComeOutAsRe = false;
		if (soloTyp == GameState.SOLO_NONE) {
			// Only in SOLO_NONE. This is true when some player's team is still TEAM_NONE in the view
			// with the false flag, while my team is TEAM_RE in the view with the true flag.
			if ((gameState.getPlayersTeam(myself, false, 0) == GameState.TEAM_NONE ||
				 gameState.getPlayersTeam(myself, false, 1) == GameState.TEAM_NONE ||
				 gameState.getPlayersTeam(myself, false, 2) == GameState.TEAM_NONE || 
				 gameState.getPlayersTeam(myself, false, 3) == GameState.TEAM_NONE) &&
				 gameState.getPlayersTeam(myself, true, myself) == GameState.TEAM_RE)
				iCouldComeOutAsRe = true;
		}
			
		//--------------------------------------------------------------
		//  ----------------------
		// -- IF PLAYING A MARRIAGE
		//  ----------------------
		//--------------------------------------------------------------
		if (soloTyp == GameState.SOLO_MARRIAGE && gameState.getSoloPlayer() == myself &&
			!gameState.marriageIsDetermined()) {
			
			// -- Trump was led: play a weak card that is no ace and no ten
			if (trickSize != 0 && suitInTrick == Card.SUIT_NONE && GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE)) {
				int  cardToPlay = legalCards.size()-1;
				
				// Overwriting leaves cardToPlay on the weakest card that is neither RANK_ACE nor
				// RANK_TEN. Index 0 is also skipped while more than two tricks remain. If every
				// card is skipped, the weakest card is played.
				for (int j = 0; j < legalCards.size(); j++)
					if (j == 0 && gameState.getTricksLeft() > 2)
						continue;
					else if (legalCards.get(j).getRank() == Card.RANK_ACE)
						continue;
					else if (legalCards.get(j).getRank() == Card.RANK_TEN)
						continue;
					else
						cardToPlay = j;
				
				return legalCards.get(cardToPlay).setRulePlayedBy("S");
			}
			
			// The threshold 3 skips low-pip cards, and each kept card raises it to its own pips.
			// So only a later card with strictly more pips replaces it. A fox returns at once, but
			// only after the mistress, piglet and late-trick tests let it through. With nothing
			// kept, the weakest card is played.
			int strongestCard = legalCards.size()-1;
			int strongestCardStrength = 3;
			// try to find the most valuable card we can give away, excluding mistress and piglet
			for (int j = 0; j < legalCards.size(); j++)
				if (legalCards.get(j).getPips() <= strongestCardStrength &&
					!legalCards.get(j).isFox(soloTyp))
					continue;
								
				else if (trickSize == 0 && legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask) &&
						 GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE))
					continue;
				
				else if (legalCards.get(j).isMistress(variantsBitmask, soloTyp))
					continue;
				
				else if (legalCards.get(j).isPiglet(soloTyp))
					continue;
				
				else if (gameState.getTrickNumber() >= 3 && trickSize == 0 && legalCards.get(j).getRank() >= Card.RANK_ACE) {
					continue;
				}
				
				else if (gameState.getTrickNumber() >= 3 && trickSize > 0 && legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber())) {
					// after the first tricks, don't win the trick yourself
					continue;
				}
				
				else if (legalCards.get(j).isFox(soloTyp)) {
					return legalCards.get(j).setRulePlayedBy("R");
				}
				
				else {
					strongestCard = j;
					strongestCardStrength = legalCards.get(j).getPips();
				}
			return legalCards.get(strongestCard).setRulePlayedBy("J");
		}

		//--------------------------------------------------------------
		//  --------------------------------
		// -- I am in the first position (to serve the new trick)
		//  --------------------------------
		//--------------------------------------------------------------
		
		else if (trickSize == 0) {
		
			//--------------------------------------------------------------
			// -- Marriage not yet determined in 3rd trick: lead a fox or a high non-trump card
			//--------------------------------------------------------------

			if (soloTyp == GameState.SOLO_MARRIAGE && !gameState.marriageIsDetermined() &&
					gameState.getTrickNumber() == 3) {
				// Trumps are skipped when FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE is set.
				// The first fox returns; otherwise the weakest card of RANK_TEN or more is played.
				// The fallback is the weakest card, trump or not.
				int  marriageSaveCard = legalCards.size()-1;
				
				for (int j = 0; j < legalCards.size(); j++)
					if (legalCards.get(j).isTrump(Card.SUIT_NONE, soloTyp, variantsBitmask) && GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_NON_TRUMP_SUIT_DETERMINES_MARRIAGE))
						continue;
					
					else if (legalCards.get(j).isFox(soloTyp)) {
						marriageSaveCard = j;
						break;
					}
					
					else if (legalCards.get(j).getRank() >= Card.RANK_TEN)
						marriageSaveCard = j;

				return legalCards.get(marriageSaveCard).setRulePlayedBy("Z");
			}

			// -- Late in a non-solo game: lead a suit the partner can trump, else a weak non-trump card
			if (!GameState.isRealSolo(soloTyp) && gameState.getTrickNumber() >= 6) {
				
				int lastResortCard = -1;
				// Leads the strongest non-trump card of a suit the partner trumps. Failing that,
				// it leads the weakest non-trump card below RANK_TEN. If neither exists, it falls
				// through to the trump logic.
				for (int j = 0; j < legalCards.size(); j++)
					if (legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask))
						continue;
					
					else if (gameState.partnerTrumpsSuit(myself, legalCards.get(j).getSuit()))
						return legalCards.get(j).setRulePlayedBy("c");
					
					else if (legalCards.get(j).getRank() < Card.RANK_TEN)
						lastResortCard = j;

				if (lastResortCard != -1)
					return legalCards.get(lastResortCard).setRulePlayedBy("d");
			}
			
			// Search for the lowest and highest trump to lead, or play a safe ace right away
			int lowestTrump = -1;
			int highestTrump = -1;
			int highestTrumpValue = -1;
			// In this scan, lowestTrump ends on the weakest qualifying trump. highestTrump stays
			// on the first, i.e. strongest, one that is not mistress, piglet or hyperschwein,
			// unless another player's team is already known. RANK_ACE and RANK_TEN trumps count
			// only when opponents cannot beat them.
			for (int j = 0; j < legalCards.size(); j++) {
				if (!legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask) && soloTyp != GameState.SOLO_FLESHLESS) {
					// A non-trump RANK_ACE card is led at once when its suit has zero chance of
					// being trumped, or in SOLO_JACKS and SOLO_QUEENS. In SOLO_JACKS_AND_QUEENS,
					// SOLO_JACKS, SOLO_QUEENS and SOLO_PICTURES this happens only after trick 4.
					if ((soloTyp != GameState.SOLO_JACKS_AND_QUEENS && soloTyp != GameState.SOLO_JACKS && soloTyp != GameState.SOLO_QUEENS && soloTyp != GameState.SOLO_PICTURES ||
						 gameState.getTrickNumber() > 4) &&
						legalCards.get(j).getRank() == Card.RANK_ACE &&
						(gameState.getProbabilityThatSuitWillBeTrumped(legalCards.get(j).getSuit(), soloTyp) == 0 ||
						 soloTyp == GameState.SOLO_FLESHLESS || soloTyp == GameState.SOLO_JACKS || soloTyp == GameState.SOLO_QUEENS)) {
						return legalCards.get(j).setRulePlayedBy("2");
					}
				} else if (legalCards.get(j).getRank() != Card.RANK_ACE && legalCards.get(j).getRank() != Card.RANK_TEN ||
						   !isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask) ||
						   soloTyp == GameState.SOLO_FLESHLESS) {
					if (soloTyp != GameState.SOLO_FLESHLESS) {
						boolean teamAlreadyDisclosed = false;
						for (int playerId = 0; playerId < GameState.NUMBER_OF_PLAYERS; playerId++) {
							// Set when any other player's team is not TEAM_NONE in the view with
							// the false flag.
							if (playerId != myself && gameState.getPlayersTeam(myself, false, playerId) != GameState.TEAM_NONE)
								teamAlreadyDisclosed = true;
						}
						lowestTrump = j;
						if (highestTrump == -1 &&
							(!legalCards.get(j).isMistress(variantsBitmask, soloTyp) &&
							 !legalCards.get(j).isPiglet(soloTyp) &&
							 !legalCards.get(j).isHyperSchwein(soloTyp) || teamAlreadyDisclosed))
							highestTrump = j;
						continue;
					}
					
					// For SOLO_FLESHLESS every card lands here and only highestTrump is tracked.
					// The highest rank wins, and an unbeatable card is pinned with
					// Integer.MAX_VALUE, so only another unbeatable card can replace it.
					if (legalCards.get(j).getRank() > highestTrumpValue) {
						highestTrump = j;
						highestTrumpValue = legalCards.get(j).getRank();
					} else if (!isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask)) {
						highestTrump = j;
						highestTrumpValue = Integer.MAX_VALUE;
					}
				}
			}
			
			// -- Playing against a solo player: lead the lowest non-trump card
			if (GameState.isRealSolo(soloTyp) && soloTyp != GameState.SOLO_FLESHLESS && gameState.getSoloPlayer() != myself) {
				// Ends on the weakest non-trump card, or the weakest card if all are trumps.
				int lowestNonTrump = legalCards.size()-1;
				for (int j = 0; j < legalCards.size(); j++)
					if (!legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask))
						lowestNonTrump = j;
				return legalCards.get(lowestNonTrump).setRulePlayedBy("Q");
			}
			
			// -- Decide between lowest and highest trump
			if (lowestTrump != -1 && highestTrump != -1) {
				if (soloTyp != GameState.SOLO_POVERTY && soloTyp != GameState.SOLO_JACKS && soloTyp != GameState.SOLO_QUEENS && soloTyp != GameState.SOLO_JACKS_AND_QUEENS && soloTyp != GameState.SOLO_KINGS) {
					if (soloTyp == GameState.SOLO_NONE && gameState.getTrickNumber() > 4) {
						if (chancePercent(35))
							lowestTrump = -1;
						else
							highestTrump = -1;
					} else
						highestTrump = -1;
				} else
					lowestTrump = -1;
			}
			
			// The solo player of SOLO_POVERTY leads neither trump candidate.
			if (lowestTrump != -1 && (soloTyp != GameState.SOLO_POVERTY || gameState.getSoloPlayer() != myself))
				return legalCards.get(lowestTrump).setRulePlayedBy("3");
			
			if (highestTrump != -1 && (soloTyp != GameState.SOLO_POVERTY || gameState.getSoloPlayer() != myself))
				return legalCards.get(highestTrump).setRulePlayedBy("H");
			
			// -- Strongest card is a high trump: rather play a weak card
			if (legalCards.get(0).isTrump(Card.SUIT_NONE, soloTyp, variantsBitmask) &&
				legalCards.get(0).getRank() >= Card.RANK_TEN &&
				!legalCards.get(0).isMistress(variantsBitmask, soloTyp) &&
				!legalCards.get(0).isPiglet(soloTyp) ||
				legalCards.get(0).isMistress(variantsBitmask, soloTyp) && GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_SECOND_MISTRESS_TRUMPS) &&
				(!GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_SECOND_MISTRESS_NOT_LAST_TRICK) || !gameState.isLastTrick())) {
				int cardToPlay = legalCards.size()-1;
				// Same rule: weakest card not of RANK_ACE or RANK_TEN, index 0 only when at most
				// two tricks remain, else the weakest card.
				for (int j = 0; j < legalCards.size(); j++)
					if ((j > 0 || gameState.getTricksLeft() <= 2) && legalCards.get(j).getRank() != Card.RANK_ACE &&
						legalCards.get(j).getRank() != Card.RANK_TEN)
						cardToPlay = j;
				return legalCards.get(cardToPlay).setRulePlayedBy("K");
			}
			
			return legalCards.get(0).setRulePlayedBy("4");

		} else if (trickSize != 3 && (trickSize != 2 ||
				   !gameState.playersSameTeam(myself, GameState.getNextPlayerId(myself), false))) {

			// Trick is safe for my team: dump points on it
			if (gameState.currentHighestIsSameTeam(myself) &&
				!isBeatableByOpponents(gameState, trick, soloTyp, variantsBitmask)) {
				int bestCard = legalCards.size()-1;
				int strongestCardStrength = 3;
				int cheapestCard         = -1;
				for (int j = 0; j < legalCards.size(); j++) {
					if (legalCards.get(j).getStrength(soloTyp, variantsBitmask, suitInTrick) <= Card.STRENGTH_QUEEN_OF_SPADES &&
						cheapestCard == -1)
						cheapestCard = j;

					// The pip threshold starts at 3 and rises with each pick, so a card replaces
					// an earlier one only with more pips, or as a fox. Mistress and piglet are
					// never chosen. If nothing qualifies, the weakest card stays chosen.
					if ((legalCards.get(j).getPips() > strongestCardStrength || legalCards.get(j).isFox(soloTyp)) &&
						!legalCards.get(j).isMistress(variantsBitmask, soloTyp) &&
						!legalCards.get(j).isPiglet(soloTyp)) {
							bestCard = j;
							strongestCardStrength = legalCards.get(j).getPips();
						}
				}
				
				// With under 10 pips to dump, a partner in seat (myself + 3) % 4 lets me take over
				// with the strongest card at or below queen-of-spades strength, if it beats the
				// trick. For example, seat 0 checks seat 3.
				if (legalCards.get(bestCard).getPips() < 10) {
					if (cheapestCard != -1 && 
						legalCards.get(cheapestCard).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) &&
						gameState.playersSameTeam(myself, (myself + 3) % 4, false))
						return legalCards.get(cheapestCard).setRulePlayedBy("a");
					
					int cardToPlay = legalCards.size()-1;
					for (int j = 0; j < legalCards.size(); j++)
						if (legalCards.get(j).getRank() != Card.RANK_ACE && legalCards.get(j).getRank() != Card.RANK_TEN)
							cardToPlay = j;
					return legalCards.get(cardToPlay).setRulePlayedBy("b");
				}
				return legalCards.get(bestCard).setRulePlayedBy("P");
			}

			if (trickPoints >= 10) {
				
				if (suitInTrick != Card.SUIT_NONE &&
					trick[0] != null &&
					gameState.getProbabilityThatSuitWillBeTrumped(suitInTrick, soloTyp) == 0
					||
					gameState.currentHighestIsSameTeam(myself) && gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES) {
					
					if (gameState.currentHighestIsSameTeam(myself) &&
						(trick[0].getRank() == Card.RANK_ACE || gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES)) {
						// dump the most valuable card on my team's trick
						int mostValuableCard = legalCards.size()-1;
						int mostValuableCardScore = 3;
						for (int j = 0; j < legalCards.size(); j++)
							if ((legalCards.get(j).getPips() > mostValuableCardScore || legalCards.get(j).isFox(soloTyp)) &&
								!legalCards.get(j).isMistress(variantsBitmask, soloTyp) &&
								!legalCards.get(j).isPiglet(soloTyp)) {
								mostValuableCard = j;
								mostValuableCardScore = legalCards.get(j).getPips();
							}
						return legalCards.get(mostValuableCard).setRulePlayedBy("L");
					}
					
					// Try to find the weakest card that still wins the trick worth taking
					int mostValuableStich = -1;
					for (int j = 0; j < legalCards.size(); j++)
						if (legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) &&
							(legalCards.get(j).getRank() >= Card.RANK_ACE || legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask))) {
							
							// The bonus is 3 only when the next weaker legal card no longer beats
							// the trick, so this is the last card that can win it. For the weakest
							// card, the bonus is 3 only if no winner was chosen yet. With 10 trick
							// points and bonus 3, the card's desired points are compared against
							// 13.
							int bonus;
							if (j+1 < legalCards.size())
								bonus = legalCards.get(j+1).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) ? 0 : 3;
							else
								bonus = mostValuableStich == -1 ? 3 : 0;
							
							int trickPointsPlusPossible = trickPoints + bonus;
							
							if ((trickPointsPlusPossible >= legalCards.get(j).getDesiredPoints(soloTyp, variantsBitmask) ||
								 gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES ||
								 (iCouldComeOutAsRe && legalCards.get(j).isCrossQueen())
								) &&
								(!legalCards.get(j).isMistress(variantsBitmask, soloTyp) || !isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask) || bonus > 0) &&
								// don't replace the cross queen by a RANK_QUEEN card when I could come out as Re
								!(mostValuableStich != -1 && iCouldComeOutAsRe && legalCards.get(mostValuableStich).isCrossQueen() && legalCards.get(j).getRank() == Card.RANK_QUEEN)
							)
								mostValuableStich = j;
						}
					
					if (mostValuableStich != -1)
						return legalCards.get(mostValuableStich).setRulePlayedBy("A");
				}

				// Try to find strongest (but "cheapest/lowest") card we can still play, excluding super strong cards and fox
				int leastPotentCard = legalCards.size()-1;
				for (int j = 0; j < legalCards.size(); j++) {
					// Returns on the first match, which is the strongest qualifying card. A fox, a
					// beatable mistress, and any card once my team holds the trick at
					// queen-of-spades strength or more are excluded.
					if (legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) &&
						(trickPoints >= legalCards.get(j).getDesiredPoints(soloTyp, variantsBitmask) ||
							(gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES && (!gameState.currentHighestIsSameTeam(myself))) ||
							(iCouldComeOutAsRe && legalCards.get(j).isCrossQueen()) ||
							(gameState.getTricksLeft() <= 2 )					  		  
						) &&
						!legalCards.get(j).isFox(soloTyp) &&
						!(legalCards.get(j).isMistress(variantsBitmask, soloTyp) && isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask)) &&
						!(gameState.currentHighestIsSameTeam(myself) && gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES))
						return legalCards.get(j).setRulePlayedBy("B");
					
					// leastPotentCard ends on the weakest card not of RANK_ACE or RANK_TEN, else
					// the weakest card.
					if (legalCards.get(j).getRank() != Card.RANK_ACE && legalCards.get(j).getRank() != Card.RANK_TEN)
						leastPotentCard = j;
				}
				return legalCards.get(leastPotentCard).setRulePlayedBy("C");

			// My team is winning the trick
			} else if (gameState.currentHighestIsSameTeam(myself)) {
				
				int mostValuableStich = legalCards.size()-1;
				int safestCard = -1;
				for (int j = 0; j < legalCards.size(); j++) {
					
					if (legalCards.get(j).getStrength(soloTyp, variantsBitmask, suitInTrick) <= Card.STRENGTH_QUEEN_OF_SPADES &&
							safestCard == -1 &&
							legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber())
						)
							safestCard = j;
					
					// Ends on the weakest card under 10 pips that meets the test, falling back to
					// the weakest card. The test against a lone diamonds ace asks whether a card
					// beats that single card.
					if ((gameState.hasTrickAtLeastJack() ||
						  !GameState.isRealSolo(soloTyp) 
						  && legalCards.get(j).isStrongerThan(new Card[]{new Card(Card.SUIT_DIAMONDS, Card.RANK_ACE)}, soloTyp, variantsBitmask, gameState.getTrickNumber())
						  ||
						  GameState.isRealSolo(soloTyp)) &&
						legalCards.get(j).getPips() < 10
						)
						mostValuableStich = j;
				}
						
				// If the seat before mine is my partner and trump was led, take over with the
				// strongest card up to queen-of-spades strength that beats the trick.
				if (gameState.playersSameTeam(myself, (myself + 3) % 4, false) &&
					safestCard != -1 && suitInTrick == Card.SUIT_NONE)
					return legalCards.get(safestCard).setRulePlayedBy("X");
				
				return legalCards.get(mostValuableStich).setRulePlayedBy("D");
				
			// Any other case (opponents trick) is now treated here
			} else {
				
				int bestCard = -1;
				int cheapestCard = -1;
				for (int j = 0; j < legalCards.size(); j++) {
					// Only winners that are the mistress, below RANK_TEN, played with at most three
					// tricks left, or unbeatable are considered.
					if (legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) &&
						(legalCards.get(j).isMistress(variantsBitmask, soloTyp) ||
							legalCards.get(j).getRank() < Card.RANK_TEN ||
							gameState.getTricksLeft() <= 3 ||
							!isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask)
						)) {
						
						// suit led will not be trumped: win it with a non-trump card
						if ((suitInTrick != Card.SUIT_NONE && gameState.getProbabilityThatSuitWillBeTrumped(suitInTrick, soloTyp) == 0) &&
								!legalCards.get(j).isTrump(suitInTrick, soloTyp, variantsBitmask))
							return legalCards.get(j).setRulePlayedBy("U");
				
						if (gameState.hasStillAcesToServe(myself, soloTyp) &&
								!legalCards.get(j).isFox(soloTyp) && 
								!legalCards.get(j).isPiglet(soloTyp)  &&
							!(legalCards.get(j).isMistress(variantsBitmask, soloTyp) && isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask)))
							return legalCards.get(j).setRulePlayedBy("Y");
						
						if ((trickPoints >= legalCards.get(j).getDesiredPoints(soloTyp, variantsBitmask) ||
								!gameState.hasTrickAtLeastJack() ||
								(iCouldComeOutAsRe && legalCards.get(j).isCrossQueen()) ||
								(gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES)
							) &&
							(!legalCards.get(j).isMistress(variantsBitmask, soloTyp) || !isBeatableByOpponents(gameState, new Card[]{legalCards.get(j)}, soloTyp, variantsBitmask)) &&
							// don't replace the cross queen by a RANK_QUEEN card when I could come out as Re
							!(bestCard != -1 && iCouldComeOutAsRe && legalCards.get(bestCard).isCrossQueen() && legalCards.get(j).getRank() == Card.RANK_QUEEN)
						)
							bestCard = j;
					}
					// Ends on the weakest card not of RANK_ACE or RANK_TEN. Without one, the weakest
					// card overall is played.
					if (legalCards.get(j).getRank() != Card.RANK_ACE && legalCards.get(j).getRank() != Card.RANK_TEN)
						cheapestCard = j;
				}
				
				if (bestCard != -1)
					return legalCards.get(bestCard).setRulePlayedBy("E");
				
				if (cheapestCard != -1)
					return legalCards.get(cheapestCard).setRulePlayedBy("F");

				return legalCards.get(legalCards.size()-1).setRulePlayedBy("G");
			}

		//--------------------------------------------------------------
		// -- Last position, or partner plays after me
		//--------------------------------------------------------------
		} else if (gameState.currentHighestIsSameTeam(myself)) {
			int bestCard = legalCards.size()-1;
			int strongestCardStrength = 3;
			int cheapestCard         = -1;
			for (int j = 0; j < legalCards.size(); j++) {
				if (legalCards.get(j).getStrength(soloTyp, variantsBitmask, suitInTrick) <= Card.STRENGTH_QUEEN_OF_SPADES &&
					cheapestCard == -1 &&
					legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()))
					cheapestCard = j;

				if ((legalCards.get(j).getPips() > strongestCardStrength || legalCards.get(j).isFox(soloTyp)) &&
					!legalCards.get(j).isMistress(variantsBitmask, soloTyp) &&
					!legalCards.get(j).isPiglet(soloTyp)) {
						bestCard = j;
						strongestCardStrength = legalCards.get(j).getPips();
					}
			}
			
			if (gameState.playersSameTeam(myself, (myself + 3) % 4, false) &&
				legalCards.get(bestCard).getPips() < 10 && cheapestCard != -1 && suitInTrick == Card.SUIT_NONE)
				return legalCards.get(cheapestCard).setRulePlayedBy("V");
			
			return legalCards.get(bestCard).setRulePlayedBy("5");

		} else {
			int minimumBeatingCard = -1;
			int cheapestCard = legalCards.size()-1;
			for (int j = 0; j < legalCards.size(); j++) {
				if (legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber())) {
					// A winning RANK_ACE card that is not the piglet, or a winning RANK_TEN card
					// that is not the mistress, returns at once, so the strongest such winner is
					// played.
					if (legalCards.get(j).getRank() == Card.RANK_ACE && !legalCards.get(j).isPiglet(soloTyp) ||
						legalCards.get(j).getRank() == Card.RANK_TEN && !legalCards.get(j).isMistress(variantsBitmask, soloTyp))
						return legalCards.get(j).setRulePlayedBy("6");
					
					if ((trickPoints >= legalCards.get(j).getDesiredPoints(soloTyp, variantsBitmask) ||
						 gameState.getCurrentHighestCardStrength() >= Card.STRENGTH_QUEEN_OF_SPADES ||
						 (iCouldComeOutAsRe && legalCards.get(j).isCrossQueen())) &&
						!(minimumBeatingCard != -1 && iCouldComeOutAsRe && legalCards.get(minimumBeatingCard).isCrossQueen() && legalCards.get(j).getRank() == Card.RANK_QUEEN))
						minimumBeatingCard = j;
				}
				if ((j > 0 || gameState.getTricksLeft() <= 2) && legalCards.get(j).getRank() != Card.RANK_ACE &&
					legalCards.get(j).getRank() != Card.RANK_TEN)
					cheapestCard = j;
			}
			
			if (minimumBeatingCard == -1) {
				// If nothing worth winning was found and even the cheapest card carries 10 or more
				// pips, win with the weakest beating card. If none beats, give the cheapest.
				if (legalCards.get(cheapestCard).getPips() >= 10) {
					// cheapest card is valuable: rather win the trick
					int lastBeatingCard = -1;
					for (int j = 0; j < legalCards.size(); j++)
						if (legalCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber()) &&
							!(lastBeatingCard != -1 && iCouldComeOutAsRe && legalCards.get(lastBeatingCard).isCrossQueen() && legalCards.get(j).getRank() == Card.RANK_QUEEN))
							lastBeatingCard = j;
					
					if (lastBeatingCard == -1)
						return legalCards.get(cheapestCard).setRulePlayedBy("8");
					return legalCards.get(lastBeatingCard).setRulePlayedBy("W");
				}
				return legalCards.get(cheapestCard).setRulePlayedBy("7");
			}
			return legalCards.get(minimumBeatingCard).setRulePlayedBy("9");
		}

	}

	
	/**
	 * Counts copies in the NUMBER_TOTAL_CARDS played slots and the CARDS_PER_PLAYER slots of
	 * getCardsArray(-1). One played and one held gives 2, so false. Any count below
	 * NUMBER_OF_INSTANCES_PER_CARD gives true.
	 */
	protected static boolean opponentsCouldHaveCard(GameState gameState, Card card) {
		/* every card exists twice: if both copies are played or in my hand, the opponents cannot have it */
		int maxCardCount = Card.NUMBER_OF_INSTANCES_PER_CARD;
		int cardCount = 0;
		Card cardsAlreadyPlayed[] = gameState.getCardsAlreadyPlayed();

		for (int k = 0; k < GameState.NUMBER_TOTAL_CARDS; k++)
			if (cardsAlreadyPlayed[k] != null &&
				cardsAlreadyPlayed[k].isSameAs(card)
				)
				cardCount++;
			
		Card cardsInHand[] = gameState.getCardsArray(-1);
		for (int k = 0; k < GameState.CARDS_PER_PLAYER; k++)
			if (cardsInHand[k] != null &&
				cardsInHand[k].isSameAs(card)
				)
				cardCount++;
	
		if (cardCount < maxCardCount) {
			// else it could be in opponents hands
			return true;
		} else
			// no, that card cannot be in the opponents hands
			return false;
	}
		
	
	/**
	 * Callers pass a one-card array to ask whether that card can be beaten. Collects up to
	 * NUMBER_OF_INSTANCES_PER_CARD x NUMBER_OF_SUITS x NUMBER_OF_SYMBOLS candidates and returns
	 * true on the first that beats the trick. An empty list gives false.
	 */
	protected static boolean isBeatableByOpponents(GameState gameState, Card trick[], int soloTyp, int variantsBitmask) {
		int myself = gameState.getActivePlayer();
		int myTeam = gameState.getPlayersTeam(myself, myself);
		List<Card> opponentsCards = new ArrayList<>();
		
		// Construct list with all cards the opponents could hold
		for (int k = 0; k < Card.NUMBER_OF_INSTANCES_PER_CARD; k++) {
			for (int suitID = 0; suitID < Card.NUMBER_OF_SUITS; suitID++) {
			for (int rankID = 0; rankID < Card.NUMBER_OF_SYMBOLS; rankID++) {
	
				// skip nines if FLAG_VARIANT_WITHOUT_NINES is active
				if (rankID == Card.RANK_NINE && GameState.isVariant(variantsBitmask, GameState.FLAG_VARIANT_WITHOUT_NINES)) {
					continue;
				
				// skip the cross queen if not a real solo and my team is known
				} else if (rankID == Card.RANK_QUEEN && suitID == Card.SUIT_CLUBS && !GameState.isRealSolo(soloTyp) && myTeam > -1) {
					continue;
				} else {
					Card card = new Card(suitID, rankID);
					// disclose Schweinchen if necessary
					if (gameState.schweinIsVisible() && card.isFox(soloTyp))
						card.setSpecialRole(Card.SPECIAL_ROLE_PIGLET);
					
					if (opponentsCouldHaveCard(gameState, card))
						opponentsCards.add(card);
				}
			}}
		}
		
		// And now check if the trick would be beaten by any of the remaining cards
		int l = opponentsCards.size();
		for (int j = 0; j < l; j++) {
 
			if (opponentsCards.get(j).isStrongerThan(trick, soloTyp, variantsBitmask, gameState.getTrickNumber())) {
				return true;
			}
		}
			
		
		return false;

	}

	
	/**
	 * Only trick[0] decides. A null lead gives Card.SUIT_NONE, as does a trump lead. The trick
	 * needs at least one slot.
	 */
	protected static int getSuitToFollow(Card trick[], int soloTyp, int variantsBitmask) {
		int suitInTrick = Card.SUIT_NONE;
		
		if (trick[0] != null) {
			suitInTrick = trick[0].getSuit();
			
			// if trump was led, there is no suit to follow
			if (trick[0].isTrump(Card.SUIT_NONE, soloTyp, variantsBitmask))
				suitInTrick = Card.SUIT_NONE;
		}
		
		return suitInTrick;
	}

	
	/**
	 * Math.random() lies in [0, 1), so 0 never returns true and 100 always does. With 35 it
	 * returns true about 35% of the time.
	 */
	protected static boolean chancePercent(int probability) {
		return Math.random() * 100 < probability;
	}
	
	
	/**
	 * Forwards mVarianten as variantsBitmask.
	 */
	@Override
	public Card getRecommendedCard(GameState gameState, Card[] trick,
			List<Card> playersCards, int soloTyp) {
		return ComputerMoves.getRecommendedCard(gameState, trick, playersCards, soloTyp, mVarianten);
	}
	
	public ComputerMoves(Activity context,
		                     boolean showProgress,
		                     int variantenBitmask,
		                     int gameSpeed,
		                     int localPlayerPosition,
		                     int currentDeckID) {
		
		super(context, showProgress, variantenBitmask, gameSpeed, localPlayerPosition, currentDeckID);
		
	}

}
