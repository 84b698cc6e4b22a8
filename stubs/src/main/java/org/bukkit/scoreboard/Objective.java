// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Objective {
    private final Map<String, Integer> scores = new LinkedHashMap<>();
    private String displayName;
    private DisplaySlot displaySlot;
    private NumberFormat numberFormat;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return this.displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        // Unlike Bukkit, other objectives on the same board keep this slot, while Bukkit lets only
        // one objective hold a slot.
        this.displaySlot = displaySlot;
    }

    public NumberFormat numberFormat() {
        return this.numberFormat;
    }

    public void numberFormat(NumberFormat numberFormat) {
        this.numberFormat = numberFormat;
    }

    public Score getScore(String entry) {
        return new Score(this, entry);
    }

    /** Entry to score, for the entries that have one. */
    public Map<String, Integer> getScores() {
        return this.scores;
    }
}
