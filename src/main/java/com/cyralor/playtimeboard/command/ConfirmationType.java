/*
 * Enumerates the three action kinds a PendingConfirmation can carry.
 */
package com.cyralor.playtimeboard.command;

enum ConfirmationType {
    HARD_RESET_PLAYER,
    HARD_RESET_ALL_OFFLINE,
    SYNC_ALL
}
