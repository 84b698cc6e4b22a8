/*
 * Hides score numbers on a sidebar objective by setting Paper's blank number format.
 */
package com.cyralor.playtimeboard.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import org.bukkit.scoreboard.Objective;

public final class ModernScoreNumberFormatter implements ScoreNumberFormatter {

    @Override
    public void apply(final Objective objective) {
        objective.numberFormat(NumberFormat.blank());
    }
}
