// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

public final class Score {
    private final Objective objective;
    private final String entry;

    Score(Objective objective, String entry) {
        this.objective = objective;
        this.entry = entry;
    }

    public void setScore(int score) {
        this.objective.getScores().put(this.entry, score);
    }
}
