/*
 * Loads config.yml into a PluginSettings snapshot and writes changes back to it. When the file is
 * missing, load copies the bundled default, then quotes unquoted MiniMessage values of four known
 * keys, rewriting the file if that changed anything. It then parses the YAML and clamps numeric
 * values into safe ranges. The two setters change the held YamlConfiguration, save it and call
 * load again, so load must have run before settings or either setter is used.
 */
package com.cyralor.playtimeboard.config;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ConfigManager {

    private static final String DEFAULT_SIDEBAR_TITLE = "<gold>Playtime of the Players";
    /**
     * Matched by bare key name at any nesting depth, so any key called "title" in any section is
     * quoted.
     */
    private static final Set<String> AUTO_QUOTED_KEYS = Set.of(
            "title",
            "online-count-format",
            "player-rank-format",
            "rank-format"
    );

    private final PlaytimeBoardPlugin plugin;
    private final File configFile;

    /**
     * Replaced by each load; callers holding an older snapshot do not see later changes.
     */
    private PluginSettings settings;
    private YamlConfiguration configuration;

    public ConfigManager(PlaytimeBoardPlugin plugin) {
        this.plugin = plugin;
        this.configFile = new File(plugin.getDataFolder(), "config.yml");
    }

    public void load() {
        if (!this.configFile.exists()) {
            // Passing false means an existing file is never overwritten by the bundled copy.
            this.plugin.saveResource("config.yml", false);
        }

        YamlConfiguration config = new YamlConfiguration();
        String rawConfig = readConfigFile();
        String sanitizedConfig = sanitizeKnownMiniMessageLines(rawConfig);
        try {
            config.loadFromString(sanitizedConfig);
        } catch (InvalidConfigurationException exception) {
            throw new IllegalStateException("config.yml is invalid: " + firstLine(exception.getMessage()), exception);
        }

        // Also true when only line endings differ, because sanitizing joins lines with the
        // platform separator.
        if (!sanitizedConfig.equals(rawConfig)) {
            writeConfigFile(sanitizedConfig);
        }

        this.configuration = config;

        String sidebarTitle = config.getString("sidebar.title", defaultSidebarTitle());
        // Hard maximum is kept within 1 to 15 and visible entries within 1 to that maximum, so
        // hard-max 20 becomes 15 and visible 0 becomes 1.
        int hardMax = Math.min(15, Math.max(1, config.getInt("sidebar.hard-max-entries", 15)));
        int visibleEntries = Math.min(hardMax, Math.max(1, config.getInt("sidebar.visible-entries", 15)));

        this.settings = new PluginSettings(
                new PluginSettings.GeneralSettings(config.getBoolean("general.enabled", true)),
                new PluginSettings.DatabaseSettings(config.getString("database.file", "playtimeboard.db")),
                new PluginSettings.SidebarSettings(
                        config.getBoolean("sidebar.enabled", true),
                        sidebarTitle,
                        visibleEntries,
                        hardMax,
                        Math.max(20L, config.getLong("sidebar.update-interval-ticks", 100L)),
                        config.getBoolean("sidebar.show-online-count-line", false),
                        config.getBoolean("sidebar.show-player-rank-line", false),
                        config.getBoolean("sidebar.hide-score-numbers-when-supported", true),
                        config.getString("sidebar.online-count-format", "<gray>Online: <white>{online}<gray>/<white>{max}"),
                        config.getString("sidebar.player-rank-format", "<gray>Your rank: <yellow>#{rank}")
                ),
                new PluginSettings.AfkSettings(
                        config.getBoolean("afk.enabled", true),
                        Math.max(10, config.getInt("afk.inactivity-threshold-seconds", 300))
                ),
                new PluginSettings.FormattingSettings(
                        config.getBoolean("formatting.exact-time-show-seconds", true),
                        config.getBoolean("formatting.short-style", true),
                        config.getString("formatting.rank-format", "<yellow>{rank}. <white>{name} <gray>- <aqua>{time}")
                ),
                new PluginSettings.MilestoneSettings(
                        config.getBoolean("milestones.enabled", true),
                        config.getBoolean("milestones.auto-claim", true),
                        config.getBoolean("milestones.notify-player", true),
                        config.getBoolean("milestones.broadcast-global", false),
                        config.getBoolean("milestones.rewards-enabled", true)
                ),
                new PluginSettings.PerformanceSettings(
                        config.getBoolean("performance.async-database", true),
                        Math.max(25, config.getInt("performance.preload-top-limit", 1000))
                ),
                new PluginSettings.DebugSettings(
                        config.getBoolean("debug.log-syncs", false),
                        config.getBoolean("debug.log-scoreboard-updates", false)
                )
        );
    }

    public PluginSettings settings() {
        return this.settings;
    }

    public static String defaultSidebarTitle() {
        return DEFAULT_SIDEBAR_TITLE;
    }

    public void setVisibleEntries(int requestedVisibleEntries) {
        // Clamped against the current hard maximum, so a request of 40 with a hard maximum of 10
        // stores 10, and load then rebuilds the settings from the saved file.
        int bounded = Math.min(this.settings.sidebar().hardMaxEntries(), Math.max(1, requestedVisibleEntries));
        this.configuration.set("sidebar.visible-entries", bounded);
        saveConfiguration();
        load();
    }

    public void setSidebarTitle(String title) {
        this.configuration.set("sidebar.title", title);
        saveConfiguration();
        load();
    }

    private String readConfigFile() {
        try {
            return Files.readString(this.configFile.toPath(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to read config.yml", exception);
        }
    }

    private void writeConfigFile(String content) {
        try {
            Files.writeString(this.configFile.toPath(), content, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to write config.yml", exception);
        }
    }

    private void saveConfiguration() {
        try {
            this.configuration.save(this.configFile);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save config.yml", exception);
        }
    }

    private String sanitizeKnownMiniMessageLines(String rawConfig) {
        List<String> sanitizedLines = new ArrayList<>();
        // The -1 limit keeps trailing empty strings, so a final newline in the file survives the
        // split and join.
        for (String line : rawConfig.split("\\R", -1)) {
            sanitizedLines.add(sanitizeLine(line));
        }
        return String.join(System.lineSeparator(), sanitizedLines);
    }

    // Wraps unquoted MiniMessage values of known keys in single quotes so YAML parses them as plain strings.
    private String sanitizeLine(String line) {
        String trimmed = line.stripLeading();
        // Blank lines, comments and lines without a colon cannot be one of the quoted keys and
        // pass through unchanged.
        if (trimmed.isEmpty() || trimmed.startsWith("#") || !trimmed.contains(":")) {
            return line;
        }

        // The original indentation is kept so nested keys stay in their section.
        int indentLength = line.length() - trimmed.length();
        int colonIndex = trimmed.indexOf(':');
        // The key is everything before the first colon, so a list item such as "- title: x" yields
        // "- title" and is left alone.
        String key = trimmed.substring(0, colonIndex).trim();
        if (!AUTO_QUOTED_KEYS.contains(key)) {
            return line;
        }

        String value = trimmed.substring(colonIndex + 1).trim();
        // An empty value marks a section header, and values already in quotes need no change.
        if (value.isEmpty() || value.startsWith("#") || value.startsWith("\"") || value.startsWith("'")) {
            return line;
        }

        // A trailing comment is split off only where "#" follows whitespace, so "<gray>Your rank:
        // <yellow>#{rank}" stays whole and becomes player-rank-format: '<gray>Your rank:
        // <yellow>#{rank}', whose ": " would otherwise break plain YAML parsing.
        String[] valueAndComment = value.split("\\s+#", 2);
        String comment = valueAndComment.length > 1 ? " #" + valueAndComment[1] : "";
        // Inner single quotes are doubled as YAML single-quoted strings need, so <gold>Player's
        // Board is written as '<gold>Player''s Board'.
        return " ".repeat(indentLength) + key + ": '" + valueAndComment[0].replace("'", "''") + "'" + comment;
    }

    /**
     * Parser messages can span several lines; only the first is kept for the exception text, with
     * a fixed fallback for null or blank input.
     */
    private String firstLine(String input) {
        if (input == null || input.isBlank()) {
            return "Unknown YAML error";
        }
        int newlineIndex = input.indexOf('\n');
        return newlineIndex < 0 ? input : input.substring(0, newlineIndex);
    }
}
