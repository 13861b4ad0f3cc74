/*
 * Five turn directions, ordered from left through ahead to right. symbol maps each one to a
 * one-character Unicode string.
 */
package app.model;

/**
 * Definition of different possible directions to turn.
 */
public enum TurnDirection {
    LEFT, LEFTISH, AHEAD, RIGHTISH, RIGHT;

    /**
     * A null direction makes the switch throw NullPointerException. The empty initial value is
     * returned only if a constant has no case.
     */
    public static String symbol(final TurnDirection direction) {
        String symbol = "";
        switch (direction) {
            case LEFT:
                symbol = "\u21b0";
                break;
            case LEFTISH:
                symbol = "\u2196";
                break;
            case AHEAD:
                symbol = "\u2191";
                break;
            case RIGHTISH:
                symbol = "\u2197";
                break;
            case RIGHT:
                symbol = "\u21b1";
                break;
        }
        return symbol;
    }
}
