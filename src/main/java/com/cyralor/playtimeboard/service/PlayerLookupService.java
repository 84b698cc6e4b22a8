/*
 * Turns a text input into a player target by trying four lookups in order: an exact online name, a
 * name in the playtime cache, a UUID string, and the server's offline lookup by name. Each match
 * first makes sure a playtime record is cached through ensureCached. The target is then built from
 * that record's UUID and name. When nothing matches, the result is empty.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.model.PlayerTarget;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class PlayerLookupService {

    private final PlaytimeService playtimeService;

    public PlayerLookupService(final PlaytimeService playtimeService) {
        this.playtimeService = playtimeService;
    }

    public Optional<PlayerTarget> resolve(final String input) {
        final Player onlinePlayer = Bukkit.getPlayerExact(input);
        if (onlinePlayer != null) {
            final PlayerPlaytimeRecord record = this.playtimeService.ensureCached(onlinePlayer, onlinePlayer.getName());
            return Optional.of(new PlayerTarget(record.uuid(), record.lastKnownName(), onlinePlayer));
        }

        final Optional<PlayerPlaytimeRecord> cachedByName = this.playtimeService.findByName(input);
        if (cachedByName.isPresent()) {
            final PlayerPlaytimeRecord record = cachedByName.get();
            final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(record.uuid());
            // The return value is unused; the call only makes sure the record is cached for this
            // offline player.
            this.playtimeService.ensureCached(offlinePlayer, record.lastKnownName());
            return Optional.of(new PlayerTarget(record.uuid(), record.lastKnownName(), offlinePlayer));
        }

        try {
            final UUID uuid = UUID.fromString(input);
            final OfflinePlayer byUuid = Bukkit.getOfflinePlayer(uuid);
            // A parsed UUID counts only if the server reports the player as having played or being
            // online. Otherwise the same string falls through to the name lookup below.
            if (byUuid.hasPlayedBefore() || byUuid.isOnline()) {
                final PlayerPlaytimeRecord record = this.playtimeService.ensureCached(byUuid, byUuid.getName());
                return Optional.of(new PlayerTarget(record.uuid(), record.lastKnownName(), byUuid));
            }
        } catch (final IllegalArgumentException ignored) {
            // Not a UUID, fall back to the offline-name lookup path below.
        }

        final OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(input);
        if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
            // Passes the raw input as the name rather than the offline player's stored name.
            final PlayerPlaytimeRecord record = this.playtimeService.ensureCached(offlinePlayer, input);
            return Optional.of(new PlayerTarget(record.uuid(), record.lastKnownName(), offlinePlayer));
        }

        return Optional.empty();
    }
}
