/*
 * Pairs a player's UUID and name with an OfflinePlayer handle that may be null.
 */
package com.cyralor.playtimeboard.model;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.Nullable;

public record PlayerTarget(UUID uuid, String name, @Nullable OfflinePlayer offlinePlayer) {
}
