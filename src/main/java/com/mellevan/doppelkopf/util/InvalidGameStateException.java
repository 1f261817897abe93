package com.mellevan.doppelkopf.util;

/**
 * When loading a game fails
 */
public class InvalidGameStateException extends Exception {

    private static final long serialVersionUID = 7049470810391793221L;

    private String mCurrentGameState;
    private String mComment;
    private String mImportedGameState;

    /**
     * Initializes new InvalidGameStateException with the given messages
     *
     * @param currentGameState  full representation of the current game state
     * @param comment           gives details about what was going wrong
     * @param importedGameState full representation of the to be imported game state
     */
    public InvalidGameStateException(final String currentGameState, final String comment,
                                     final String importedGameState) {
        this.mCurrentGameState = currentGameState;
        this.mComment = comment;
        this.mImportedGameState = importedGameState;
    }

    /**
     * Builds the report from the non-null parts only, in the order current state, imported state,
     * comment, with a blank line between parts; if all are null the result is an empty string.
     * Nothing is passed to super, so getMessage() stays null and this method is the readable form.
     */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        if (mCurrentGameState != null) {
            out.append("Current state:\n" + mCurrentGameState);
        }
        if (mImportedGameState != null) {
            if (out.length() > 0) {
                out.append("\n\n");
            }
            out.append("Imported state:\n" + mImportedGameState);
        }
        if (mComment != null) {
            if (out.length() > 0) {
                out.append("\n\n");
            }
            out.append("Comment:\n" + mComment);
        }
        return out.toString();
    }
}
