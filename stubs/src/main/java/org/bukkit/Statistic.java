// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

/**
 * Holds one constant here; Bukkit's enum has many more.
 */
public enum Statistic {
    PLAY_ONE_MINUTE
}
