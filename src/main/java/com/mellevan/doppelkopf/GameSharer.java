/*
 * Turns a game state into a shareable link and back. toURI appends the state's string form, as
 * URL-safe Base64 of its UTF-8 bytes without line wraps, to a fixed prefix. fromURI trims the
 * link, removes the prefix and decodes.
 */
package com.mellevan.doppelkopf;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

public class GameSharer {
	
	private static final String CHARSET = "UTF-8"; // UTF-8 is default

	private static final String URI_GAME_VIEW = "https://www.game-share.example/doppelkopf/game/view/?"; // complete URI
	
	private static final int BASE64_FLAGS = (Base64.URL_SAFE | Base64.NO_WRAP);
	
	public static String fromURI(String uri) throws Exception {
		// Input without the prefix is decoded as it stands; invalid Base64 makes decode throw.
		return fromBase64(uri.trim().replace(URI_GAME_VIEW, ""));
	}
	
	private static String fromBase64(String base64) throws Exception {
		return new String(Base64.decode(base64,BASE64_FLAGS));
	}
	
	public static String toURI(GameState gameState) throws UnsupportedEncodingException {
		return URI_GAME_VIEW + toBase64(gameState);
	}
	
	private static String toBase64(GameState gameState) throws UnsupportedEncodingException {
		return Base64.encodeToString(gameState.toString(true).getBytes(CHARSET), BASE64_FLAGS);
	}
	
}
