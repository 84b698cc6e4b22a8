/*
 * Implements the formatter contract as a no-op, so the objective's score numbers display
 * unchanged.
 */
package com.cyralor.playtimeboard.scoreboard;

import org.bukkit.scoreboard.Objective;

public final class LegacyScoreNumberFormatter implements ScoreNumberFormatter {

    @Override
    public void apply(final Objective objective) {
    }
}
