/*
 * A single callback that SidebarView runs once on each new sidebar objective, right after placing
 * it.
 */
package com.cyralor.playtimeboard.scoreboard;

import org.bukkit.scoreboard.Objective;

public interface ScoreNumberFormatter {

    void apply(Objective objective);
}
