// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Team> teams = new LinkedHashMap<>();

    public Objective registerNewObjective(String name, String criteria, String displayName) {
        if (this.objectives.containsKey(name)) {
            throw new IllegalArgumentException("An objective of name '" + name + "' already exists");
        }
        // The criteria argument is ignored here, while Bukkit resolves it into the objective's
        // criteria.
        Objective objective = new Objective(displayName);
        this.objectives.put(name, objective);
        return objective;
    }

    public Team registerNewTeam(String name) {
        if (this.teams.containsKey(name)) {
            throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        }
        Team team = new Team();
        this.teams.put(name, team);
        return team;
    }

    public void resetScores(String entry) {
        this.objectives.values().forEach(objective -> objective.getScores().remove(entry));
    }

    /**
     * Several objectives can share a slot here, and the first one registered is returned.
     */
    public Objective getObjective(DisplaySlot slot) {
        return this.objectives.values().stream().filter(objective -> objective.getDisplaySlot() == slot).findFirst().orElse(null);
    }

    public Team getEntryTeam(String entry) {
        return this.teams.values().stream().filter(team -> team.getEntries().contains(entry)).findFirst().orElse(null);
    }
}
