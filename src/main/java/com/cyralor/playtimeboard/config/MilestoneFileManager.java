/*
 * Keeps milestones.yml and the in-memory milestone list in step, reading the file into sorted,
 * immutable MilestoneDefinition lists and writing definitions back with header and per-key
 * comments. initializeAndLoad is the startup entry: it seeds a missing file from database
 * milestones or built-in defaults, then always loads and re-saves. Each save builds a fresh
 * YamlConfiguration, so anything not produced by MilestoneDefinition is dropped from the file.
 * Reading accepts three reward-item layouts, but writing emits only the index-keyed one, so
 * loading then saving converts older files. Any parse, validation or write failure surfaces as
 * IllegalStateException.
 */
package com.cyralor.playtimeboard.config;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.model.RewardExecutionType;
import com.cyralor.playtimeboard.util.TimeFormatter;
import com.cyralor.playtimeboard.util.TimeParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class MilestoneFileManager {

    private final PlaytimeBoardPlugin plugin;
    private final TimeParser timeParser;
    private final File file;

    public MilestoneFileManager(PlaytimeBoardPlugin plugin, TimeParser timeParser) {
        this.plugin = plugin;
        this.timeParser = timeParser;
        this.file = new File(plugin.getDataFolder(), "milestones.yml");
    }

    /**
     * Saves the file straight after loading even when it already existed, so ids come back
     * lowercased, entries sorted, legacy reward-item converted and comments restored; an invalid
     * file throws before that save and is left untouched.
     */
    public List<MilestoneDefinition> initializeAndLoad(List<MilestoneDefinition> existingDatabaseMilestones) {
        if (!this.file.exists()) {
            if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
                throw new IllegalStateException("Failed to create plugin data folder.");
            }
            // Database milestones win over defaults, so a deleted file is rebuilt from stored data
            // rather than reset to the eight default entries.
            if (existingDatabaseMilestones.isEmpty()) {
                saveMilestones(defaultMilestones());
            } else {
                saveMilestones(existingDatabaseMilestones);
            }
        }

        List<MilestoneDefinition> loadedMilestones = loadMilestones();
        saveMilestones(loadedMilestones);
        return loadedMilestones;
    }

    /**
     * Returns an empty list when the top-level milestones key is absent, and throws on the first
     * invalid entry instead of skipping it, so one bad milestone blocks the whole load.
     */
    public List<MilestoneDefinition> loadMilestones() {
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException(
                    "milestones.yml is invalid: " + firstLine(exception.getMessage()),
                    exception
            );
        }

        ConfigurationSection root = yaml.getConfigurationSection("milestones");
        if (root == null) {
            return List.of();
        }

        List<MilestoneDefinition> milestones = new ArrayList<>();
        for (String rawId : root.getKeys(false)) {
            ConfigurationSection milestoneSection = root.getConfigurationSection(rawId);
            // Keys whose value is a scalar rather than a nested section are skipped silently.
            if (milestoneSection == null) {
                continue;
            }

            String id = normalizeId(rawId);
            String thresholdInput = milestoneSection.getString("threshold");
            if (thresholdInput == null || thresholdInput.isBlank()) {
                throw new IllegalStateException("Milestone " + id + " is missing a threshold in milestones.yml");
            }

            // Threshold text such as "1h" is turned into ticks by TimeParser; whatever it does
            // with text it cannot parse applies here too.
            long thresholdTicks = this.timeParser.parseToTicks(thresholdInput);
            List<ItemStack> rewardItems = readRewardItems(milestoneSection);
            List<RewardCommand> rewardCommands = readRewardCommands(milestoneSection);
            String playerMessage = emptyToNull(milestoneSection.getString("player-message"));
            String broadcastMessage = emptyToNull(milestoneSection.getString("broadcast-message"));

            milestones.add(new MilestoneDefinition(
                    id,
                    thresholdTicks,
                    milestoneSection.getBoolean("enabled", true),
                    milestoneSection.getBoolean("repeatable", false),
                    rewardItems,
                    rewardCommands,
                    playerMessage,
                    broadcastMessage
            ));
        }

        // Sorting by ticks and then by id gives a stable order when two milestones share a
        // threshold, for example playtime_a before playtime_b at the same 1h.
        milestones.sort(Comparator.comparingLong(MilestoneDefinition::thresholdTicks)
                .thenComparing(MilestoneDefinition::id));
        return List.copyOf(milestones);
    }

    /**
     * Writes every definition in the same threshold-then-id order used by loadMilestones,
     * replacing the file's whole contents on each call.
     */
    public void saveMilestones(Collection<MilestoneDefinition> milestoneDefinitions) {
        YamlConfiguration yaml = new YamlConfiguration();

        try {
            yaml.options().header("""
                    PlaytimeBoard milestone definitions.
                    Edit this file and run /playtime reload to apply changes.
                    Milestone commands also update this file automatically.

                    Short notes:
                    - threshold uses active time, not AFK time.
                    - threshold supports values like 30m, 1h, 12h, 1d, 3d.
                    - player-message and broadcast-message support MiniMessage.
                    - if you want the default player-message style, start it with <green>.
                    - placeholders: {player}, {uuid}, {milestone}, {ticks}, {time}
                    """);
            yaml.options().copyHeader(true);
        } catch (Throwable ignored) {
        }

        safeSetComments(yaml, "milestones", List.of(
                "Each key below is one milestone id.",
                "Change values here, then run /playtime reload."
        ));

        List<MilestoneDefinition> sortedMilestones = milestoneDefinitions.stream()
                .sorted(Comparator.comparingLong(MilestoneDefinition::thresholdTicks)
                        .thenComparing(MilestoneDefinition::id))
                .toList();

        for (MilestoneDefinition definition : sortedMilestones) {
            String basePath = "milestones." + definition.id();

            safeSetComments(yaml, basePath, List.of(
                    "Milestone id: " + definition.id()
            ));

            yaml.set(basePath + ".threshold", formatThreshold(definition.thresholdTicks()));
            safeSetComments(yaml, basePath + ".threshold", List.of(
                    "Required active time. Example: 30m, 1h, 3d."
            ));

            yaml.set(basePath + ".enabled", definition.enabled());
            safeSetComments(yaml, basePath + ".enabled", List.of(
                    "If false, this milestone is ignored."
            ));

            yaml.set(basePath + ".repeatable", definition.repeatable());
            safeSetComments(yaml, basePath + ".repeatable", List.of(
                    "If true, the reward can be earned more than once."
            ));

            // Both item keys are cleared before writing so an entry carries only the index-keyed
            // reward-items form.
            yaml.set(basePath + ".reward-item", null);
            yaml.set(basePath + ".reward-items", null);
            for (int index = 0; index < definition.rewardItems().size(); index++) {
                // Items go under string index keys 0, 1, 2 and so on, which readRewardItems reads
                // back as a section and sorts numerically.
                yaml.set(basePath + ".reward-items." + index, definition.rewardItems().get(index).clone());
            }
            safeSetComments(yaml, basePath + ".reward-items", List.of(
                    "Optional reward items. /playtime milestone setitem adds your main-hand item to this list."
            ));

            yaml.set(basePath + ".reward-commands", writeRewardCommands(definition.rewardCommands()));
            safeSetComments(yaml, basePath + ".reward-commands", List.of(
                    "Optional commands. Each entry needs type: console/player and command: ..."
            ));

            // Setting null removes the key, so a missing message leaves no empty player-message
            // line in the file.
            yaml.set(basePath + ".player-message", definition.playerMessage());
            safeSetComments(yaml, basePath + ".player-message", List.of(
                    "Optional player message. Default style starts with <green>."
            ));

            yaml.set(basePath + ".broadcast-message", definition.broadcastMessage());
            safeSetComments(yaml, basePath + ".broadcast-message", List.of(
                    "Optional global broadcast when this milestone is earned."
            ));
        }

        try {
            yaml.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save milestones.yml", exception);
        }
    }

    private List<MilestoneDefinition> defaultMilestones() {
        List<MilestoneDefinition> milestones = new ArrayList<>();
        milestones.add(defaultMilestone("playtime_30m", "30m", "30m"));
        milestones.add(defaultMilestone("playtime_1h", "1h", "1h"));
        milestones.add(defaultMilestone("playtime_2h", "2h", "2h"));
        milestones.add(defaultMilestone("playtime_4h", "4h", "4h"));
        milestones.add(defaultMilestone("playtime_6h", "6h", "6h"));
        milestones.add(defaultMilestone("playtime_12h", "12h", "12h"));
        milestones.add(defaultMilestone("playtime_18h", "18h", "18h"));
        milestones.add(defaultMilestone("playtime_1d", "1d", "1 day", true));
        return List.copyOf(milestones);
    }

    /**
     * The pretty threshold is used only inside the player message, while the threshold input is
     * what gets parsed into ticks.
     */
    private MilestoneDefinition defaultMilestone(String id, String thresholdInput, String prettyThreshold) {
        return defaultMilestone(id, thresholdInput, prettyThreshold, false);
    }

    private MilestoneDefinition defaultMilestone(
            String id,
            String thresholdInput,
            String prettyThreshold,
            boolean repeatable
    ) {
        // Each default milestone is enabled, rewards one diamond, runs no commands and has no
        // broadcast message.
        return new MilestoneDefinition(
                id,
                this.timeParser.parseToTicks(thresholdInput),
                true,
                repeatable,
                List.of(new ItemStack(Material.DIAMOND, 1)),
                List.of(),
                "<green>You reached <aqua>" + prettyThreshold + "<green> and earned <white>1 diamond<green>.",
                null
        );
    }

    /**
     * Tries three layouts in order and uses the first one present: a section keyed by index, then
     * a plain YAML list, then a single legacy reward-item; null and air items are dropped and each
     * kept item is cloned.
     */
    private List<ItemStack> readRewardItems(ConfigurationSection milestoneSection) {
        ConfigurationSection rewardItemsSection = milestoneSection.getConfigurationSection("reward-items");
        if (rewardItemsSection != null) {
            List<String> keys = new ArrayList<>(rewardItemsSection.getKeys(false));
            // Compares numerically so key 10 sorts after key 2, where plain string order would put
            // "10" first; if either key is not a number the pair falls back to case-insensitive
            // text order.
            keys.sort((left, right) -> {
                try {
                    return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
                } catch (NumberFormatException ignored) {
                    return left.compareToIgnoreCase(right);
                }
            });

            List<ItemStack> rewardItems = new ArrayList<>();
            for (String key : keys) {
                ItemStack itemStack = rewardItemsSection.getItemStack(key);
                if (itemStack != null && !itemStack.getType().isAir()) {
                    rewardItems.add(itemStack.clone());
                }
            }
            return List.copyOf(rewardItems);
        }

        List<?> rewardItemsList = milestoneSection.getList("reward-items");
        if (rewardItemsList != null) {
            List<ItemStack> rewardItems = new ArrayList<>();
            for (Object element : rewardItemsList) {
                if (element instanceof ItemStack itemStack && !itemStack.getType().isAir()) {
                    rewardItems.add(itemStack.clone());
                }
            }
            return List.copyOf(rewardItems);
        }

        ItemStack legacyItem = milestoneSection.getItemStack("reward-item");
        if (legacyItem != null && !legacyItem.getType().isAir()) {
            return List.of(legacyItem.clone());
        }

        return List.of();
    }

    /**
     * Entries with a missing or blank command are skipped, and a missing type defaults to console;
     * other type text is interpreted by RewardExecutionType.fromInput.
     */
    private List<RewardCommand> readRewardCommands(ConfigurationSection milestoneSection) {
        List<RewardCommand> rewardCommands = new ArrayList<>();
        for (Map<?, ?> rawCommand : milestoneSection.getMapList("reward-commands")) {
            Object typeValue = rawCommand.get("type");
            Object commandValue = rawCommand.get("command");
            if (commandValue == null) {
                continue;
            }

            String commandText = commandValue.toString().trim();
            if (commandText.isEmpty()) {
                continue;
            }

            String typeText = typeValue == null ? "console" : typeValue.toString();
            rewardCommands.add(new RewardCommand(RewardExecutionType.fromInput(typeText), commandText));
        }
        return List.copyOf(rewardCommands);
    }

    private static List<Map<String, Object>> writeRewardCommands(List<RewardCommand> rewardCommands) {
        List<Map<String, Object>> serializedCommands = new ArrayList<>();
        for (RewardCommand rewardCommand : rewardCommands) {
            // LinkedHashMap keeps type written before command in each YAML entry.
            Map<String, Object> map = new LinkedHashMap<>();
            // Writes the enum constant name in lowercase, the form the file's comments describe
            // for the type field.
            map.put("type", rewardCommand.executionType().name().toLowerCase(Locale.ROOT));
            map.put("command", rewardCommand.command());
            serializedCommands.add(map);
        }
        return serializedCommands;
    }

    /**
     * Breaks ticks into days, hours, minutes, seconds and leftover ticks and omits zero parts, so
     * a value equal to one day plus thirty minutes becomes "1d30m"; negative input is clamped to
     * zero and zero yields "0ticks" so the threshold is never an empty string.
     */
    private static String formatThreshold(long ticks) {
        long remaining = Math.max(0L, ticks);
        StringBuilder builder = new StringBuilder();

        long days = remaining / TimeFormatter.TICKS_PER_DAY;
        remaining %= TimeFormatter.TICKS_PER_DAY;
        long hours = remaining / TimeFormatter.TICKS_PER_HOUR;
        remaining %= TimeFormatter.TICKS_PER_HOUR;
        long minutes = remaining / TimeFormatter.TICKS_PER_MINUTE;
        remaining %= TimeFormatter.TICKS_PER_MINUTE;
        long seconds = remaining / TimeFormatter.TICKS_PER_SECOND;
        remaining %= TimeFormatter.TICKS_PER_SECOND;

        appendTimePart(builder, days, "d");
        appendTimePart(builder, hours, "h");
        appendTimePart(builder, minutes, "m");
        appendTimePart(builder, seconds, "s");
        appendTimePart(builder, remaining, "ticks");
        return builder.length() == 0 ? "0ticks" : builder.toString();
    }

    private static void appendTimePart(StringBuilder builder, long value, String suffix) {
        if (value <= 0) {
            return;
        }
        builder.append(value).append(suffix);
    }

    /**
     * Lowercases before checking, so "Playtime_1H" loads as "playtime_1h", while an id containing
     * a space or a dot throws.
     */
    private static String normalizeId(String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_-]+")) {
            throw new IllegalStateException("Invalid milestone id in milestones.yml: " + input);
        }
        return normalized;
    }

    @Nullable
    private static String emptyToNull(@Nullable String input) {
        return input == null || input.isBlank() ? null : input;
    }

    /**
     * Comment setting is best effort: any failure is ignored so the value and the rest of the file
     * are still written.
     */
    private void safeSetComments(YamlConfiguration yaml, String path, List<String> comments) {
        try {
            yaml.setComments(path, comments);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Gives a fixed placeholder when the exception has no message or only whitespace.
     */
    private String firstLine(@Nullable String input) {
        if (input == null || input.isBlank()) {
            return "Unknown YAML error";
        }
        int newlineIndex = input.indexOf('\n');
        return newlineIndex < 0 ? input : input.substring(0, newlineIndex);
    }
}
