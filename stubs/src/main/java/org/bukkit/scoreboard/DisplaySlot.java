// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    /**
     * Bukkit also has BELOW_NAME, PLAYER_LIST and team sidebars.
     */
    SIDEBAR
}
