// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

public final class ScoreboardManager {
    private final Scoreboard mainScoreboard = new Scoreboard();

    public Scoreboard getMainScoreboard() {
        return this.mainScoreboard;
    }

    public Scoreboard getNewScoreboard() {
        return new Scoreboard();
    }
}
