// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

public final class Location {
    private final World world;

    /**
     * Holds only a world; Bukkit's Location also has coordinates and facing.
     */
    public Location(World world) {
        this.world = world;
    }

    public World getWorld() {
        return this.world;
    }
}
