/*
 * Keeps a ranking of the players whose board is enabled, rebuilt in full from a collection of
 * playtime records. It also keeps a shorter top slice whose size comes from config. Both lists
 * start empty and fill only once rebuild runs. Readers get sublists of whichever snapshot is
 * current; the volatile fields are replaced whole on each rebuild.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.model.RankedPlayerRecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

public final class LeaderboardService {

    /**
     * Ranks by active ticks (highest first), then total ticks (highest first), then the most
     * recent sync, then the lowercase name.
     */
    private static final Comparator<PlayerPlaytimeRecord> PLAYER_COMPARATOR = Comparator
            .comparingLong(PlayerPlaytimeRecord::activeTicks)
            .reversed()
            .thenComparing(Comparator.comparingLong(PlayerPlaytimeRecord::totalTicks).reversed())
            .thenComparing(Comparator.comparingLong(PlayerPlaytimeRecord::lastSyncEpochMs).reversed())
            .thenComparing(record -> record.lastKnownName().toLowerCase(Locale.ROOT));

    private final ConfigManager configManager;

    private volatile List<RankedPlayerRecord> rankedPlayers = List.of();
    private volatile List<RankedPlayerRecord> topCache = List.of();

    public LeaderboardService(final ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void rebuild(final Collection<PlayerPlaytimeRecord> players) {
        final List<PlayerPlaytimeRecord> filtered = new ArrayList<>(players.stream()
                .filter(PlayerPlaytimeRecord::boardEnabled)
                .toList());
        filtered.sort(PLAYER_COMPARATOR);

        final List<RankedPlayerRecord> ranked = new ArrayList<>(filtered.size());
        for (int index = 0; index < filtered.size(); index++) {
            // Ranks are 1-based and follow the sorted order, so equal players still get distinct
            // ranks.
            ranked.add(new RankedPlayerRecord(index + 1, filtered.get(index)));
        }

        this.rankedPlayers = List.copyOf(ranked);
        // A configured limit of zero or below is raised to 1, so the top slice is never empty when
        // anyone is ranked.
        final int preloadLimit = Math.max(1, this.configManager.settings().performance().preloadTopLimit());
        this.topCache = List.copyOf(ranked.subList(0, Math.min(preloadLimit, ranked.size())));
    }

    public List<RankedPlayerRecord> getTopPage(final int page, final int pageSize) {
        final int boundedPage = Math.max(1, page);
        final int boundedSize = Math.max(1, pageSize);
        // Pages are 1-based, and a page or size below 1 is treated as 1. Example: page 3 with size
        // 10 returns indexes 20 to 29, or fewer at the end of the list.
        final int fromIndex = (boundedPage - 1) * boundedSize;
        if (fromIndex >= this.rankedPlayers.size()) {
            return List.of();
        }

        final int toIndex = Math.min(fromIndex + boundedSize, this.rankedPlayers.size());
        return this.rankedPlayers.subList(fromIndex, toIndex);
    }

    public List<RankedPlayerRecord> getTopEntries(final int limit) {
        // A negative limit yields an empty list. A limit above the cached size is capped, so this
        // never returns more entries than the preload limit even when more players are ranked.
        return this.topCache.subList(0, Math.min(Math.max(0, limit), this.topCache.size()));
    }

    public Optional<RankedPlayerRecord> getRankedPlayer(final UUID uuid) {
        // Scans the full ranking linearly for the first record with this UUID.
        return this.rankedPlayers.stream()
                .filter(entry -> entry.record().uuid().equals(uuid))
                .findFirst();
    }

    public int totalRankedPlayers() {
        return this.rankedPlayers.size();
    }
}
