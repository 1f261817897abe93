package com.mellevan.doppelkopf.util;

import com.mellevan.doppelkopf.Card;

/**
 * Lets callers handle card click events
 */
public interface CardClickCallback {

	/**
	 * Called when HandCards was clicked when active
	 * @param card
	 *            the clicked card
	 */
	void chooseCard(Card card);

	/**
	 * Called when HandCards was clicked when inactive
	 */
	void resyncManually();
	
}
