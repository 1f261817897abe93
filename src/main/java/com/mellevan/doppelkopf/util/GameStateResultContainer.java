package com.mellevan.doppelkopf.util;

import com.mellevan.doppelkopf.GameState;

/**
 * Use as Thread's result, saves a GameState
 */
public final class GameStateResultContainer {

	/** actual result (null if error occured) */
    private final GameState mGameState;

    /** if an error occured, this shows the reason for the failure */
    private final int mResult;

    /**
     * Constructor for the use when everything went right
     * 
     * @param gameState
     *            the resulting game state
     */
    public GameStateResultContainer(final GameState gameState) {
        mGameState = gameState;
        // -1 means no error; error codes come only through the other two constructors.
        mResult = -1;
    }

    /**
     * Constructor for the use when an error occured
     * 
     * @param gameState
     *            can be null if something went wrong
     * @param result
     *            depending on the result it shows a different error message
     */
    public GameStateResultContainer(final GameState gameState,
            final int result) {
        // Lets a failure carry a partial or null game state together with its error code.
        mGameState = gameState;
        mResult = result;
    }

    /**
     * Constructor for the use when an error occured
     * 
     * @param result
     *            depending on the result it shows a different error message
     */
    public GameStateResultContainer(final int result) {
        // For errors with nothing to return; getGameState then yields null.
        mGameState = null;
        mResult = result;
    }

    /**
     * @return the gameState
     */
    public GameState getGameState() {
        return mGameState;
    }

    /**
     * @return the result
     */
    public int getResult() {
        return mResult;
    }
}
