/*
 * Package-private set of five modes, from SET to HARD_RESET.
 */
package com.cyralor.playtimeboard.command;

enum ModifyMode {
    SET,
    ADD,
    REMOVE,
    RESET,
    HARD_RESET
}
