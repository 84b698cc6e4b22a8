/*
 * Immutable settings snapshot in which each config area is its own nested record, so callers pass
 * the whole PluginSettings and read fields through accessors such as sidebar().visibleEntries().
 * The records only hold values; none of them checks or validates anything.
 */
package com.cyralor.playtimeboard.config;

public record PluginSettings(
        GeneralSettings general,
        DatabaseSettings database,
        SidebarSettings sidebar,
        AfkSettings afk,
        FormattingSettings formatting,
        MilestoneSettings milestones,
        PerformanceSettings performance,
        DebugSettings debug
) {

    public record GeneralSettings(boolean enabled) {
    }

    public record DatabaseSettings(String fileName) {
    }

    /**
     * Holds both a visible entry count and a hard maximum; nothing here checks how the two relate,
     * so any relationship between them is left to the code that builds and reads this record.
     */
    public record SidebarSettings(
            boolean enabled,
            String title,
            int visibleEntries,
            int hardMaxEntries,
            long updateIntervalTicks,
            boolean showOnlineCountLine,
            boolean showPlayerRankLine,
            boolean hideScoreNumbersWhenSupported,
            String onlineCountFormat,
            String playerRankFormat
    ) {
    }

    public record AfkSettings(boolean enabled, int inactivityThresholdSeconds) {
    }

    public record FormattingSettings(boolean exactTimeShowSeconds, boolean shortStyle, String rankFormat) {
    }

    public record MilestoneSettings(
            boolean enabled,
            boolean autoClaim,
            boolean notifyPlayer,
            boolean broadcastGlobal,
            boolean rewardsEnabled
    ) {
    }

    public record PerformanceSettings(boolean asyncDatabase, int preloadTopLimit) {
    }

    public record DebugSettings(boolean logSyncs, boolean logScoreboardUpdates) {
    }
}
