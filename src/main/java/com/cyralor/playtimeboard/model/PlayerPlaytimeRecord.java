/*
 * Snapshot of one player's stored playtime counters and display toggles.
 */
package com.cyralor.playtimeboard.model;

import java.util.UUID;

public record PlayerPlaytimeRecord(
        UUID uuid,
        String lastKnownName,
        long totalTicks,
        long activeTicks,
        long lastSyncEpochMs,
        boolean sidebarEnabled,
        boolean boardEnabled
) {
    /**
     * Total minus active ticks, floored at zero. For example, 1200 total and 900 active gives 300,
     * while 900 total and 1200 active gives 0.
     */
    public long afkTicks() {
        return Math.max(0L, totalTicks - activeTicks);
    }
}
