/*
 * Keeps an in-memory cache of one playtime record per player UUID, filled from the server's
 * PLAY_ONE_MINUTE statistic and from admin edits. Changes go to the repository as async upserts
 * and to the leaderboard as a full rebuild. Total ticks mirror the vanilla statistic. When AFK
 * tracking is on, active ticks grow only by deltas counted as non-idle; when it is off, active
 * ticks equal total ticks. Idle state comes from the timestamps that markPlayerActive writes and
 * clearPlayerSession removes. Until loadCache runs, lookups see only records created by syncs or
 * edits.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.model.PlayerTarget;
import com.cyralor.playtimeboard.repository.PlayerPlaytimeRepository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongUnaryOperator;

import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class PlaytimeService {

    /**
     * Ceiling for every stored tick count. It equals Integer.MAX_VALUE, so modifyPlaytime can cast
     * a clamped value to int for the vanilla statistic without overflow.
     */
    public static final long MAX_TRACKED_TICKS = Integer.MAX_VALUE;

    private final PlaytimeBoardPlugin plugin;
    private final PlayerPlaytimeRepository repository;
    private final LeaderboardService leaderboardService;
    private final ConfigManager configManager;
    /**
     * Latest record per UUID. Records are replaced whole on each write, never mutated, and most
     * write paths follow the put with an async upsert and a leaderboard rebuild.
     */
    private final Map<UUID, PlayerPlaytimeRecord> cachedRecords = new ConcurrentHashMap<>();
    /**
     * Wall-clock time of each player's last recorded activity. A missing entry counts as active
     * right now in isCurrentlyAfk.
     */
    private final Map<UUID, Long> lastActivityEpochMs = new ConcurrentHashMap<>();

    public PlaytimeService(
            PlaytimeBoardPlugin plugin,
            PlayerPlaytimeRepository repository,
            LeaderboardService leaderboardService,
            ConfigManager configManager
    ) {
        this.plugin = plugin;
        this.repository = repository;
        this.leaderboardService = leaderboardService;
        this.configManager = configManager;
    }

    /**
     * Replaces the whole cache without persisting anything. If two records share a UUID, the later
     * one in the list wins, and the leaderboard is rebuilt once at the end.
     */
    public void loadCache(List<PlayerPlaytimeRecord> records) {
        cachedRecords.clear();
        for (PlayerPlaytimeRecord record : records) {
            cachedRecords.put(record.uuid(), record);
        }
        leaderboardService.rebuild(cachedRecords.values());
    }

    public Collection<PlayerPlaytimeRecord> allRecords() {
        // Returns an immutable snapshot, so callers never see puts made after the call.
        return List.copyOf(cachedRecords.values());
    }

    public Optional<PlayerPlaytimeRecord> getRecord(UUID uuid) {
        return Optional.ofNullable(cachedRecords.get(uuid));
    }

    /**
     * Linear scan with a case-insensitive exact match. If several records share a name, the one
     * returned depends on the map's iteration order.
     */
    public Optional<PlayerPlaytimeRecord> findByName(String input) {
        return cachedRecords.values().stream()
                .filter(record -> record.lastKnownName().equalsIgnoreCase(input))
                .findFirst();
    }

    /**
     * Both sides are lowercased with Locale.ROOT, so prefix "St" matches "steve". distinct is
     * case-sensitive, so "Steve" and "steve" both survive. The list is then sorted
     * case-insensitively and capped at 30 names.
     */
    public List<String> suggestPlayerNames(String prefix) {
        String normalized = prefix.toLowerCase(Locale.ROOT);
        return cachedRecords.values().stream()
                .map(PlayerPlaytimeRecord::lastKnownName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(normalized))
                .distinct()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .limit(30)
                .toList();
    }

    /**
     * Online players take the AFK-aware sync path. Offline players never gain active ticks from
     * statistic growth, because adjustActiveTicks is called with false.
     */
    public PlayerPlaytimeRecord ensureCached(OfflinePlayer offlinePlayer, @Nullable String fallbackName) {
        if (offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null) {
            return syncOnlinePlayer(offlinePlayer.getPlayer());
        }

        UUID uuid = offlinePlayer.getUniqueId();
        long totalTicks = sanitizeTicks(offlinePlayer.getStatistic(Statistic.PLAY_ONE_MINUTE));
        PlayerPlaytimeRecord existing = cachedRecords.get(uuid);
        String resolvedName = resolveName(offlinePlayer, fallbackName, existing);
        // A player with no record gets both toggles on by default.
        boolean sidebarEnabled = existing == null || existing.sidebarEnabled();
        boolean boardEnabled = existing == null || existing.boardEnabled();
        long now = System.currentTimeMillis();
        // For example, a cached 0/0 record (from a soft reset or a blank creation) meeting a
        // statistic of 72000 takes 72000 as active, rather than adding nothing.
        long activeTicks = shouldRestoreFullBaseline(existing, totalTicks)
                ? totalTicks
                : adjustActiveTicks(existing, totalTicks, false);

        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                uuid,
                resolvedName,
                totalTicks,
                activeTicks,
                now,
                sidebarEnabled,
                boardEnabled
        );

        // The timestamp is left out of the comparison, so a read that finds nothing new returns
        // the cached record without a cache write, an upsert or a rebuild.
        if (existing != null
                && existing.totalTicks() == updated.totalTicks()
                && existing.activeTicks() == updated.activeTicks()
                && existing.lastKnownName().equals(updated.lastKnownName())
                && existing.sidebarEnabled() == updated.sidebarEnabled()
                && existing.boardEnabled() == updated.boardEnabled()) {
            return existing;
        }

        cachedRecords.put(uuid, updated);
        repository.upsertAsync(updated);
        leaderboardService.rebuild(cachedRecords.values());
        return updated;
    }

    /**
     * The cache is already updated by the internal sync. Persisting and rebuilding happen only
     * when a field other than the timestamp changed.
     */
    public PlayerPlaytimeRecord syncOnlinePlayer(Player player) {
        SyncResult syncResult = syncOnlinePlayerInternal(player);
        if (syncResult.changed()) {
            repository.upsertAsync(syncResult.record());
            leaderboardService.rebuild(cachedRecords.values());
        }
        return syncResult.record();
    }

    /**
     * Upserts each changed player but rebuilds the leaderboard at most once for the batch. Returns
     * whether any record changed.
     */
    public boolean syncOnlinePlayers(Collection<? extends Player> players) {
        boolean changed = false;
        for (Player player : players) {
            SyncResult syncResult = syncOnlinePlayerInternal(player);
            if (syncResult.changed()) {
                changed = true;
                repository.upsertAsync(syncResult.record());
            }
        }
        if (changed) {
            leaderboardService.rebuild(cachedRecords.values());
        }
        return changed;
    }

    /**
     * Shared by the single-player, batch and bulk sync paths. It updates the cache but leaves
     * persisting and rebuilding to its callers.
     */
    private SyncResult syncOnlinePlayerInternal(Player player) {
        UUID uuid = player.getUniqueId();
        PlayerPlaytimeRecord existing = cachedRecords.get(uuid);
        long totalTicks = sanitizeTicks(player.getStatistic(Statistic.PLAY_ONE_MINUTE));
        String name = player.getName();
        boolean sidebarEnabled = existing == null || existing.sidebarEnabled();
        boolean boardEnabled = existing == null || existing.boardEnabled();
        long now = System.currentTimeMillis();
        // The delta counts as active when tracking is off, when there is no record yet, or when
        // the player has not been idle past the threshold. For example, with a 300 s threshold and
        // last activity 400 s ago, new ticks are not added to active.
        boolean countDeltaAsActive = !isAfkTrackingEnabled() || existing == null || !isCurrentlyAfk(uuid, now);
        long activeTicks = shouldRestoreFullBaseline(existing, totalTicks)
                ? totalTicks
                : adjustActiveTicks(existing, totalTicks, countDeltaAsActive);

        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                uuid,
                name,
                totalTicks,
                activeTicks,
                now,
                sidebarEnabled,
                boardEnabled
        );
        // The cache is written below even when nothing changed, which refreshes the stored
        // timestamp.
        boolean changed = existing == null
                || existing.totalTicks() != updated.totalTicks()
                || existing.activeTicks() != updated.activeTicks()
                || !existing.lastKnownName().equals(updated.lastKnownName())
                || existing.sidebarEnabled() != updated.sidebarEnabled()
                || existing.boardEnabled() != updated.boardEnabled();

        cachedRecords.put(uuid, updated);

        if (changed && configManager.settings().debug().logSyncs()) {
            plugin.getLogger().info("Synced playtime for " + name + " -> " + totalTicks + " ticks");
        }

        return new SyncResult(updated, changed);
    }

    /**
     * ensureCachedOrCreate may already have persisted and rebuilt. This method then persists and
     * rebuilds again, even when the flag did not change.
     */
    public PlayerPlaytimeRecord setSidebarEnabled(PlayerTarget target, boolean enabled) {
        PlayerPlaytimeRecord existing = ensureCachedOrCreate(target);
        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                existing.uuid(),
                existing.lastKnownName(),
                existing.totalTicks(),
                existing.activeTicks(),
                System.currentTimeMillis(),
                enabled,
                existing.boardEnabled()
        );
        cachedRecords.put(updated.uuid(), updated);
        repository.upsertAsync(updated);
        leaderboardService.rebuild(cachedRecords.values());
        return updated;
    }

    public PlayerPlaytimeRecord setBoardEnabled(PlayerTarget target, boolean enabled) {
        PlayerPlaytimeRecord existing = ensureCachedOrCreate(target);
        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                existing.uuid(),
                existing.lastKnownName(),
                existing.totalTicks(),
                existing.activeTicks(),
                System.currentTimeMillis(),
                existing.sidebarEnabled(),
                enabled
        );
        cachedRecords.put(updated.uuid(), updated);
        repository.upsertAsync(updated);
        leaderboardService.rebuild(cachedRecords.values());
        return updated;
    }

    public PlayerPlaytimeRecord setPlaytime(PlayerTarget target, long requestedTicks) {
        // Ignores the current total and only clamps the requested value into range.
        return modifyPlaytime(target, ignored -> sanitizeTicks(requestedTicks), true);
    }

    public PlayerPlaytimeRecord addPlaytime(PlayerTarget target, long ticksToAdd) {
        // The sum is clamped, so for example adding to a total near the ceiling stops at
        // Integer.MAX_VALUE.
        return modifyPlaytime(target, current -> sanitizeTicks(current + ticksToAdd), true);
    }

    public PlayerPlaytimeRecord removePlaytime(PlayerTarget target, long ticksToRemove) {
        // The subtraction is floored at zero first. For example, removing 5000 from 1000 gives 0.
        return modifyPlaytime(target, current -> sanitizeTicks(Math.max(0L, current - ticksToRemove)), true);
    }

    public PlayerPlaytimeRecord resetPlaytime(PlayerTarget target) {
        // The vanilla statistic is left as it is. The next sync that reads a positive statistic
        // then meets a 0/0 record, and shouldRestoreFullBaseline copies the statistic back into
        // both totals.
        return modifyPlaytime(target, ignored -> 0L, false);
    }

    public PlayerPlaytimeRecord hardResetPlaytime(PlayerTarget target) {
        // Also writes 0 to the vanilla statistic when an OfflinePlayer is available.
        return modifyPlaytime(target, ignored -> 0L, true);
    }

    public boolean isSidebarEnabled(UUID uuid) {
        // Unknown UUIDs default to enabled. A throwaway default record is built on every call,
        // even for cache hits.
        return cachedRecords.getOrDefault(uuid, new PlayerPlaytimeRecord(uuid, uuid.toString(), 0L, 0L, 0L, true, true))
                .sidebarEnabled();
    }

    public boolean isBoardEnabled(UUID uuid) {
        return cachedRecords.getOrDefault(uuid, new PlayerPlaytimeRecord(uuid, uuid.toString(), 0L, 0L, 0L, true, true))
                .boardEnabled();
    }

    public void markPlayerActive(Player player) {
        markPlayerActive(player.getUniqueId());
    }

    public void markPlayerActive(UUID uuid) {
        lastActivityEpochMs.put(uuid, System.currentTimeMillis());
    }

    public void clearPlayerSession(UUID uuid) {
        // After removal, isCurrentlyAfk falls back to the current time, so the player reads as
        // just active.
        lastActivityEpochMs.remove(uuid);
    }

    public boolean isCurrentlyAfk(UUID uuid) {
        return isCurrentlyAfk(uuid, System.currentTimeMillis());
    }

    public int resetKnownOfflinePlayers() {
        return resetKnownOfflinePlayers(false);
    }

    public int hardResetKnownOfflinePlayers() {
        return resetKnownOfflinePlayers(true);
    }

    /**
     * Gathers cached records first, then server-known players not already present. The
     * LinkedHashMap removes duplicate UUIDs and keeps that order. Online players are skipped on
     * both passes, blank names fall back to the UUID string, and the return value is the number of
     * players reset.
     */
    private int resetKnownOfflinePlayers(boolean writeVanillaStats) {
        Map<UUID, PlayerTarget> targets = new LinkedHashMap<>();

        for (PlayerPlaytimeRecord record : cachedRecords.values()) {
            OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(record.uuid());
            if (!offlinePlayer.isOnline()) {
                targets.put(record.uuid(), new PlayerTarget(record.uuid(), record.lastKnownName(), offlinePlayer));
            }
        }

        for (OfflinePlayer offlinePlayer : plugin.getServer().getOfflinePlayers()) {
            if (offlinePlayer.isOnline()) {
                continue;
            }

            String resolvedName = offlinePlayer.getName() == null || offlinePlayer.getName().isBlank()
                    ? offlinePlayer.getUniqueId().toString()
                    : offlinePlayer.getName();
            targets.putIfAbsent(
                    offlinePlayer.getUniqueId(),
                    new PlayerTarget(offlinePlayer.getUniqueId(), resolvedName, offlinePlayer)
            );
        }

        for (PlayerTarget target : targets.values()) {
            if (writeVanillaStats) {
                hardResetPlaytime(target);
            } else {
                resetPlaytime(target);
            }
        }

        return targets.size();
    }

    /**
     * Reads the vanilla statistic into the cache for every known player; it never writes the
     * statistic. Online Player objects replace cached entries so they take the AFK-aware path, and
     * other server-known players are added only if absent. processedCount is the number of
     * distinct UUIDs.
     */
    public VanillaSyncSummary syncKnownPlayersToVanilla() {
        Map<UUID, OfflinePlayer> knownPlayers = new LinkedHashMap<>();

        for (PlayerPlaytimeRecord record : cachedRecords.values()) {
            knownPlayers.put(record.uuid(), plugin.getServer().getOfflinePlayer(record.uuid()));
        }

        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            knownPlayers.put(onlinePlayer.getUniqueId(), onlinePlayer);
        }

        for (OfflinePlayer offlinePlayer : plugin.getServer().getOfflinePlayers()) {
            knownPlayers.putIfAbsent(offlinePlayer.getUniqueId(), offlinePlayer);
        }

        int changedCount = 0;
        for (OfflinePlayer offlinePlayer : knownPlayers.values()) {
            SyncResult result = offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null
                    ? syncOnlinePlayerInternal(offlinePlayer.getPlayer())
                    : syncOfflinePlayerInternal(offlinePlayer, offlinePlayer.getName());
            if (result.changed()) {
                changedCount++;
                repository.upsertAsync(result.record());
            }
        }

        if (changedCount > 0) {
            leaderboardService.rebuild(cachedRecords.values());
        }

        return new VanillaSyncSummary(knownPlayers.size(), changedCount);
    }

    /**
     * Applies the operator to the cached total and clamps again. Active ticks move with positive
     * deltas counted as active. For example, with AFK tracking on, total 1000 and active 800:
     * adding 500 gives 1500/1300, and removing 300 gives 700/500. The stored name is taken from
     * the target as given.
     */
    private PlayerPlaytimeRecord modifyPlaytime(
            PlayerTarget target,
            LongUnaryOperator operator,
            boolean writeVanillaStats
    ) {
        PlayerPlaytimeRecord existing = ensureCachedOrCreate(target);
        long updatedTicks = sanitizeTicks(operator.applyAsLong(existing.totalTicks()));
        // The statistic is written only when asked to and when the target carries an
        // OfflinePlayer. The int cast is bounded by sanitizeTicks.
        if (writeVanillaStats && target.offlinePlayer() != null) {
            target.offlinePlayer().setStatistic(Statistic.PLAY_ONE_MINUTE, (int) updatedTicks);
        }
        long updatedActiveTicks = adjustActiveTicks(existing, updatedTicks, true);

        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                existing.uuid(),
                target.name(),
                updatedTicks,
                updatedActiveTicks,
                System.currentTimeMillis(),
                existing.sidebarEnabled(),
                existing.boardEnabled()
        );
        cachedRecords.put(updated.uuid(), updated);
        repository.upsertAsync(updated);
        leaderboardService.rebuild(cachedRecords.values());
        return updated;
    }

    /**
     * Returns the cached record when present. Otherwise, if an OfflinePlayer is available, it
     * seeds from the vanilla statistic through ensureCached. Failing that, it creates and persists
     * a zero record with both toggles on.
     */
    private PlayerPlaytimeRecord ensureCachedOrCreate(PlayerTarget target) {
        PlayerPlaytimeRecord existing = cachedRecords.get(target.uuid());
        if (existing != null) {
            return existing;
        }

        if (target.offlinePlayer() != null) {
            return ensureCached(target.offlinePlayer(), target.name());
        }

        PlayerPlaytimeRecord created = new PlayerPlaytimeRecord(
                target.uuid(),
                target.name(),
                0L,
                0L,
                System.currentTimeMillis(),
                true,
                true
        );
        cachedRecords.put(target.uuid(), created);
        repository.upsertAsync(created);
        leaderboardService.rebuild(cachedRecords.values());
        return created;
    }

    /**
     * Precedence is the server name, then the fallback, then the cached name, then the UUID
     * string. Blank names count as missing.
     */
    private static String resolveName(
            OfflinePlayer offlinePlayer,
            @Nullable String fallbackName,
            @Nullable PlayerPlaytimeRecord existing
    ) {
        if (offlinePlayer.getName() != null && !offlinePlayer.getName().isBlank()) {
            return offlinePlayer.getName();
        }
        if (fallbackName != null && !fallbackName.isBlank()) {
            return fallbackName;
        }
        if (existing != null) {
            return existing.lastKnownName();
        }
        return offlinePlayer.getUniqueId().toString();
    }

    /**
     * Builds the record the same way as ensureCached's offline branch, but it always writes the
     * cache and leaves the upsert and rebuild to the caller.
     */
    private SyncResult syncOfflinePlayerInternal(OfflinePlayer offlinePlayer, @Nullable String fallbackName) {
        UUID uuid = offlinePlayer.getUniqueId();
        PlayerPlaytimeRecord existing = cachedRecords.get(uuid);
        long totalTicks = sanitizeTicks(offlinePlayer.getStatistic(Statistic.PLAY_ONE_MINUTE));
        long activeTicks = shouldRestoreFullBaseline(existing, totalTicks)
                ? totalTicks
                : adjustActiveTicks(existing, totalTicks, false);

        PlayerPlaytimeRecord updated = new PlayerPlaytimeRecord(
                uuid,
                resolveName(offlinePlayer, fallbackName, existing),
                totalTicks,
                activeTicks,
                System.currentTimeMillis(),
                existing == null || existing.sidebarEnabled(),
                existing == null || existing.boardEnabled()
        );
        boolean changed = existing == null
                || existing.totalTicks() != updated.totalTicks()
                || existing.activeTicks() != updated.activeTicks()
                || !existing.lastKnownName().equals(updated.lastKnownName())
                || existing.sidebarEnabled() != updated.sidebarEnabled()
                || existing.boardEnabled() != updated.boardEnabled();
        cachedRecords.put(uuid, updated);
        return new SyncResult(updated, changed);
    }

    // An empty cached record with vanilla playtime present takes the whole vanilla total as active time.
    private boolean shouldRestoreFullBaseline(@Nullable PlayerPlaytimeRecord existing, long totalTicks) {
        return existing != null
                && existing.totalTicks() == 0L
                && existing.activeTicks() == 0L
                && totalTicks > 0L;
    }

    /**
     * Clamps to 0..MAX_TRACKED_TICKS. For example, -5 becomes 0 and 3000000000 becomes 2147483647.
     */
    public static long sanitizeTicks(long ticks) {
        return Math.max(0L, Math.min(MAX_TRACKED_TICKS, ticks));
    }

    /**
     * With AFK tracking on and an existing record at total 1000, active 600: a new total of 1200
     * gives 800 if counted and 600 if not. A new total of 500 gives 600 - 500 = 100. Every result
     * is clamped to 0..newTotalTicks, so active never exceeds total.
     */
    private long adjustActiveTicks(
            @Nullable PlayerPlaytimeRecord existing,
            long newTotalTicks,
            boolean countPositiveDeltaAsActive
    ) {
        if (!isAfkTrackingEnabled()) {
            return newTotalTicks;
        }

        if (existing == null) {
            return newTotalTicks;
        }

        long delta = newTotalTicks - existing.totalTicks();
        if (delta > 0L) {
            long grownActive = existing.activeTicks() + (countPositiveDeltaAsActive ? delta : 0L);
            return Math.max(0L, Math.min(newTotalTicks, grownActive));
        }

        if (delta < 0L) {
            long reducedActive = existing.activeTicks() + delta;
            return Math.max(0L, Math.min(newTotalTicks, reducedActive));
        }

        // An unchanged total still clamps active to total, which also covers records where active
        // exceeds total.
        return Math.max(0L, Math.min(newTotalTicks, existing.activeTicks()));
    }

    private boolean isAfkTrackingEnabled() {
        return configManager.settings().afk().enabled();
    }

    private boolean isCurrentlyAfk(UUID uuid, long now) {
        if (!isAfkTrackingEnabled()) {
            return false;
        }

        // Seconds are converted to milliseconds. The >= means a player idle for exactly the
        // threshold counts as AFK. A missing timestamp gives an elapsed time of 0.
        long lastActivity = lastActivityEpochMs.getOrDefault(uuid, now);
        long thresholdMillis = configManager.settings().afk().inactivityThresholdSeconds() * 1000L;
        return now - lastActivity >= thresholdMillis;
    }

    /**
     * changed tells callers whether an upsert and rebuild are needed. The timestamp is not part of
     * that check.
     */
    private record SyncResult(PlayerPlaytimeRecord record, boolean changed) {
    }

    /**
     * changedCount counts only players whose record differed in a field other than the timestamp.
     */
    public record VanillaSyncSummary(
            int processedCount,
            int changedCount
    ) {
    }
}
