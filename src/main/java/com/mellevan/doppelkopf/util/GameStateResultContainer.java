package com.mellevan.doppelkopf.util;

import com.mellevan.doppelkopf.GameState;

/**
 * Use as Thread's result, saves a GameState
 */
public final class GameStateResultContainer {

	/** actual result (null if error occured) */
    private final GameState mGameState;

    /** the seat that takes the finished trick, or -1 when no trick was finished */
    private final int mResult;

    /**
     * Constructor for the use when everything went right
     * 
     * @param gameState
     *            the resulting game state
     */
    public GameStateResultContainer(final GameState gameState) {
        mGameState = gameState;
        // -1: no trick was finished.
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
     * Constructor for the use when a trick is finished
     * 
     * @param result
     *            the seat that takes the trick
     */
    public GameStateResultContainer(final int result) {
        // Nothing else to return; getGameState then yields null.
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
