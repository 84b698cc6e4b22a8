/*
 * One reward command string, and whether it runs as the console or as the player.
 */
package com.cyralor.playtimeboard.model;

public record RewardCommand(RewardExecutionType executionType, String command) {
}
