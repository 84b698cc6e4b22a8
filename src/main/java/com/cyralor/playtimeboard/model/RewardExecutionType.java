/*
 * Says who a reward command runs as, and parses that choice from text.
 */
package com.cyralor.playtimeboard.model;

public enum RewardExecutionType {
    CONSOLE,
    PLAYER;

    /**
     * Matching ignores case, so "Player" maps to PLAYER. Any other word throws
     * IllegalArgumentException, and null input throws NullPointerException.
     */
    public static RewardExecutionType fromInput(String input) {
        return switch (input.toLowerCase()) {
            case "console" -> CONSOLE;
            case "player" -> PLAYER;
            default -> throw new IllegalArgumentException("Unknown reward execution type: " + input);
        };
    }
}
