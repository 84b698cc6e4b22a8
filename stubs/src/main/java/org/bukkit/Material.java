// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

public enum Material {
    AIR,
    DIAMOND,
    EMERALD,
    GOLD_INGOT,
    IRON_INGOT,
    STONE,
    DIRT;

    public boolean isAir() {
        return this == AIR;
    }
}
