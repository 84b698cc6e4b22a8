/*
 * Attaches a rank number to a stored playtime record.
 */
package com.cyralor.playtimeboard.model;

public record RankedPlayerRecord(int rank, PlayerPlaytimeRecord record) {
}
