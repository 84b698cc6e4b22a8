/*
 * Holds milestone definitions and each player's claim progress in concurrent in-memory maps.
 * loadCache seeds these maps, and later changes are queued to the repository asynchronously. Every
 * change to a definition replaces the cached entry, queues a repository save or delete, and
 * rewrites the milestones file from the sorted list. evaluatePlayer checks a player's active ticks
 * against each enabled milestone and records and rewards every newly earned claim; giveMilestone
 * records one claim by hand. IDs are lowercased and checked against a fixed character set before
 * any lookup.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.config.MilestoneFileManager;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.PlayerMilestoneProgress;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.repository.MilestoneRepository;
import com.cyralor.playtimeboard.util.PlaceholderUtil;
import com.cyralor.playtimeboard.util.TimeFormatter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class MilestoneService {

    private final MilestoneRepository repository;
    private final MilestoneFileManager milestoneFileManager;
    private final RewardService rewardService;
    private final ConfigManager configManager;
    private final TimeFormatter timeFormatter;

    /**
     * Keyed by normalized milestone id.
     */
    private final Map<String, MilestoneDefinition> milestones = new ConcurrentHashMap<>();
    /**
     * Keyed by player UUID, then by milestone id.
     */
    private final Map<UUID, Map<String, PlayerMilestoneProgress>> progressByPlayer = new ConcurrentHashMap<>();

    public MilestoneService(
            final MilestoneRepository repository,
            final MilestoneFileManager milestoneFileManager,
            final RewardService rewardService,
            final ConfigManager configManager,
            final TimeFormatter timeFormatter
    ) {
        this.repository = repository;
        this.milestoneFileManager = milestoneFileManager;
        this.rewardService = rewardService;
        this.configManager = configManager;
        this.timeFormatter = timeFormatter;
    }

    /**
     * Replaces the whole cache. When two entries share a key, the later one overwrites the
     * earlier.
     */
    public void loadCache(final List<MilestoneDefinition> definitions, final List<PlayerMilestoneProgress> progressEntries) {
        this.milestones.clear();
        this.progressByPlayer.clear();
        for (MilestoneDefinition definition : definitions) {
            this.milestones.put(definition.id(), definition);
        }
        for (PlayerMilestoneProgress progress : progressEntries) {
            this.progressByPlayer.computeIfAbsent(progress.uuid(), ignored -> new ConcurrentHashMap<>())
                    .put(progress.milestoneId(), progress);
        }
    }

    /**
     * Sorted by threshold (lowest first), then by id. Evaluation, the file save and previews all
     * use this order.
     */
    public List<MilestoneDefinition> listMilestones() {
        return this.milestones.values().stream()
                .sorted(Comparator.comparingLong(MilestoneDefinition::thresholdTicks).thenComparing(MilestoneDefinition::id))
                .toList();
    }

    public Optional<MilestoneDefinition> getMilestone(final String rawId) {
        // normalizeId throws for an id with disallowed characters, so this throws rather than
        // returning empty for input such as "a b".
        return Optional.ofNullable(this.milestones.get(normalizeId(rawId)));
    }

    public MilestoneDefinition createMilestone(final String rawId, final long thresholdTicks) {
        final String id = normalizeId(rawId);
        // The duplicate check runs before the threshold check, so an existing id is reported even
        // when the threshold is also invalid.
        if (this.milestones.containsKey(id)) {
            throw new IllegalArgumentException("Milestone already exists.");
        }
        if (thresholdTicks <= 0L) {
            throw new IllegalArgumentException("Threshold must be above zero.");
        }

        final MilestoneDefinition definition = new MilestoneDefinition(
                id,
                thresholdTicks,
                true,
                false,
                List.of(),
                List.of(),
                null,
                null
        );
        // The cache is updated first, then the repository save is queued and the file is
        // rewritten.
        this.milestones.put(id, definition);
        this.repository.saveMilestoneAsync(definition);
        persistMilestonesFile();
        return definition;
    }

    public boolean deleteMilestone(final String rawId) {
        final String id = normalizeId(rawId);
        final MilestoneDefinition removed = this.milestones.remove(id);
        if (removed == null) {
            return false;
        }

        // Drops this id's progress for every cached player, so recreating the id later starts
        // everyone at zero claims in memory.
        this.progressByPlayer.values().forEach(progress -> progress.remove(id));
        this.repository.deleteMilestoneAsync(id);
        persistMilestonesFile();
        return true;
    }

    public MilestoneDefinition setEnabled(final String rawId, final boolean enabled) {
        // This setter and the others below all go through updateMilestone, which throws if the id
        // is unknown.
        return updateMilestone(rawId, definition -> definition.withEnabled(enabled));
    }

    public MilestoneDefinition setRepeatable(final String rawId, final boolean repeatable) {
        return updateMilestone(rawId, definition -> definition.withRepeatable(repeatable));
    }

    public MilestoneDefinition addRewardItem(final String rawId, final ItemStack itemStack) {
        return updateMilestone(rawId, definition -> definition.addRewardItem(itemStack));
    }

    public MilestoneDefinition clearRewardItems(final String rawId) {
        return updateMilestone(rawId, MilestoneDefinition::clearRewardItems);
    }

    public MilestoneDefinition addCommand(final String rawId, final RewardCommand rewardCommand) {
        return updateMilestone(rawId, definition -> {
            // Builds a new list with the command appended and stores it through
            // withRewardCommands; the existing list is not mutated here.
            final List<RewardCommand> commands = new ArrayList<>(definition.rewardCommands());
            commands.add(rewardCommand);
            return definition.withRewardCommands(commands);
        });
    }

    public MilestoneDefinition clearCommands(final String rawId) {
        return updateMilestone(rawId, definition -> definition.withRewardCommands(List.of()));
    }

    public MilestoneDefinition setPlayerMessage(final String rawId, final String message) {
        return updateMilestone(rawId, definition -> definition.withPlayerMessage(message));
    }

    public MilestoneDefinition clearPlayerMessage(final String rawId) {
        return updateMilestone(rawId, definition -> definition.withPlayerMessage(null));
    }

    public MilestoneDefinition setBroadcastMessage(final String rawId, final String message) {
        return updateMilestone(rawId, definition -> definition.withBroadcastMessage(message));
    }

    public MilestoneDefinition clearBroadcastMessage(final String rawId) {
        return updateMilestone(rawId, definition -> definition.withBroadcastMessage(null));
    }

    public void evaluatePlayer(final Player player, final long activeTicks) {
        // Automatic claiming happens only when all three milestone settings are on; otherwise the
        // method returns without recording anything.
        if (!this.configManager.settings().milestones().enabled()) {
            return;
        }
        if (!this.configManager.settings().milestones().autoClaim()) {
            return;
        }
        if (!this.configManager.settings().milestones().rewardsEnabled()) {
            return;
        }

        for (MilestoneDefinition milestone : listMilestones()) {
            // Skipping thresholds of zero or below avoids division by zero in the repeatable
            // branch. Such values can still arrive through loadCache.
            if (!milestone.enabled() || milestone.thresholdTicks() <= 0L) {
                continue;
            }

            // Repeatable milestones earn one claim per full threshold, capped at Integer.MAX_VALUE
            // before the int cast. Others earn at most one. Example: a threshold of 72000 with
            // 180000 active ticks earns 2 if repeatable, otherwise 1.
            final int earnedClaims = milestone.repeatable()
                    ? (int) Math.min(Integer.MAX_VALUE, activeTicks / milestone.thresholdTicks())
                    : (activeTicks >= milestone.thresholdTicks() ? 1 : 0);

            PlayerMilestoneProgress progress = getProgress(player.getUniqueId(), milestone.id());
            // A zero or negative result, for example after giveMilestone added extra claims,
            // grants nothing.
            int newClaims = earnedClaims - progress.claimCount();

            // Each claim is saved before its reward is granted, one grant per claim, all using the
            // same activeTicks. Two earned claims with none recorded cause two saves and two
            // grants.
            while (newClaims > 0) {
                progress = progress.withClaim(progress.claimCount() + 1, System.currentTimeMillis());
                setProgress(progress);
                this.rewardService.grant(player, milestone, activeTicks);
                newClaims--;
            }
        }
    }

    /**
     * Ignores the enabled flag, the threshold and the automatic-claim settings; only a
     * non-repeatable milestone that was already claimed returns false. The claim is recorded even
     * when rewards are turned off.
     */
    public boolean giveMilestone(final Player player, final MilestoneDefinition milestone, final long activeTicks) {
        PlayerMilestoneProgress progress = getProgress(player.getUniqueId(), milestone.id());
        if (!milestone.repeatable() && progress.claimCount() >= 1) {
            return false;
        }

        progress = progress.withClaim(progress.claimCount() + 1, System.currentTimeMillis());
        setProgress(progress);
        if (this.configManager.settings().milestones().rewardsEnabled()) {
            this.rewardService.grant(player, milestone, activeTicks);
        }
        return true;
    }

    /**
     * After removal, getProgress recreates a zero-claim entry, so evaluatePlayer can grant this
     * milestone again.
     */
    public void resetPlayerProgress(final UUID uuid, final String rawId) {
        final String id = normalizeId(rawId);
        final Map<String, PlayerMilestoneProgress> playerProgress = this.progressByPlayer.get(uuid);
        if (playerProgress != null) {
            playerProgress.remove(id);
        }
        this.repository.resetProgressAsync(uuid, id);
    }

    /**
     * Clears every cached claim for the player and queues the matching repository reset.
     */
    public void resetAllPlayerProgress(final UUID uuid) {
        this.progressByPlayer.remove(uuid);
        this.repository.resetAllProgressAsync(uuid);
    }

    public List<String> buildPreviewLines(final MilestoneDefinition milestone) {
        // Supplies values for the brace tokens in the template lines below. Null messages are
        // shown as "default".
        final Map<String, String> replacements = new LinkedHashMap<>();
        replacements.put("id", milestone.id());
        replacements.put("time", this.timeFormatter.formatShort(milestone.thresholdTicks()));
        replacements.put("ticks", Long.toString(milestone.thresholdTicks()));
        replacements.put("enabled", Boolean.toString(milestone.enabled()));
        replacements.put("repeatable", Boolean.toString(milestone.repeatable()));
        replacements.put("items", Integer.toString(milestone.rewardItems().size()));
        replacements.put("item_list", summarizeRewardItems(milestone.rewardItems()));
        replacements.put("commands", Integer.toString(milestone.rewardCommands().size()));
        replacements.put("message", milestone.playerMessage() == null ? "default" : "custom");
        replacements.put("broadcast", milestone.broadcastMessage() == null ? "default" : "custom");
        return List.of(
                "<gold>Milestone <yellow>{id}",
                "<gray>Active threshold: <aqua>{time}",
                "<gray>Enabled: <white>{enabled} <gray>| Repeatable: <white>{repeatable}",
                "<gray>Reward items: <white>{items}<gray> <dark_gray>({item_list})",
                "<gray>Reward commands: <white>{commands}",
                "<gray>Player message: <white>{message} <gray>| Broadcast: <white>{broadcast}"
        ).stream().map(line -> PlaceholderUtil.applyMiniMessagePlaceholders(line, replacements)).toList();
    }

    public List<String> buildRewardItemLines(final MilestoneDefinition milestone) {
        if (milestone.rewardItems().isEmpty()) {
            return List.of("<yellow>This milestone currently has no reward items.");
        }

        final List<String> lines = new ArrayList<>();
        lines.add("<gold>Reward Items for <yellow>" + milestone.id());
        // Numbers the items from 1 and shows each one's material name and amount.
        for (int index = 0; index < milestone.rewardItems().size(); index++) {
            final ItemStack itemStack = milestone.rewardItems().get(index);
            lines.add("<gray>" + (index + 1) + ". <white>" + itemStack.getType().name() + "<gray> x<aqua>" + itemStack.getAmount());
        }
        return List.copyOf(lines);
    }

    /**
     * Applies the updater to the cached definition and stores the result, then queues a save and
     * rewrites the file. Throws IllegalArgumentException when the id is unknown.
     */
    private MilestoneDefinition updateMilestone(final String rawId, final UnaryOperator<MilestoneDefinition> updater) {
        final String id = normalizeId(rawId);
        final MilestoneDefinition definition = this.milestones.get(id);
        if (definition == null) {
            throw new IllegalArgumentException("Milestone not found.");
        }

        final MilestoneDefinition updated = updater.apply(definition);
        this.milestones.put(id, updated);
        this.repository.saveMilestoneAsync(updated);
        persistMilestonesFile();
        return updated;
    }

    private void persistMilestonesFile() {
        // Writes the full sorted list each time, not just the changed entry.
        this.milestoneFileManager.saveMilestones(listMilestones());
    }

    private PlayerMilestoneProgress getProgress(final UUID uuid, final String milestoneId) {
        // On first access, this creates and caches a zero-claim entry without saving it. Only
        // setProgress queues a save.
        return this.progressByPlayer.computeIfAbsent(uuid, ignored -> new ConcurrentHashMap<>())
                .computeIfAbsent(milestoneId, ignored -> new PlayerMilestoneProgress(uuid, milestoneId, 0, null));
    }

    private void setProgress(final PlayerMilestoneProgress progress) {
        this.progressByPlayer.computeIfAbsent(progress.uuid(), ignored -> new ConcurrentHashMap<>())
                .put(progress.milestoneId(), progress);
        this.repository.saveProgressAsync(progress);
    }

    private static String normalizeId(final String rawId) {
        // Lowercases with the root locale and requires one or more of a-z, 0-9, _ or -, so an
        // empty id throws. "Daily-1" becomes "daily-1", while "vip rank" throws.
        final String normalized = rawId.toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_-]+")) {
            throw new IllegalArgumentException("Milestone id must use letters, numbers, _ or -");
        }
        return normalized;
    }

    private String summarizeRewardItems(final List<ItemStack> rewardItems) {
        if (rewardItems.isEmpty()) {
            return "none";
        }

        final List<String> labels = new ArrayList<>();
        // Lists at most three items and then a count of the rest; five items give three labels
        // plus "+2 more".
        for (int index = 0; index < rewardItems.size() && index < 3; index++) {
            final ItemStack itemStack = rewardItems.get(index);
            labels.add(itemStack.getType().name() + " x" + itemStack.getAmount());
        }
        if (rewardItems.size() > 3) {
            labels.add("+" + (rewardItems.size() - 3) + " more");
        }
        return String.join(", ", labels);
    }
}
