package com.mellevan.doppelkopf.util;

/**
 * Used when parsing card names fails
 */
public class CardParseException extends Exception {
	
	/**
	 * A fixed id keeps serialized instances readable across builds; changing it makes older
	 * serialized forms fail to load.
	 */
	private static final long serialVersionUID = 7049470810391793223L;

    /**
     * Initializes new CardParseException with the given message
     * 
     * @param message
     *            gives details about what was going wrong
     */
	public CardParseException(final String message) {
		super(message);
	}

}
