/*
 * Claim state of one player for one milestone: how many times it was claimed and, if recorded,
 * when it was last claimed; a null time means no claim time is stored.
 */
package com.cyralor.playtimeboard.model;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public record PlayerMilestoneProgress(UUID uuid, String milestoneId, int claimCount, @Nullable Long lastClaimEpochMs) {

    public PlayerMilestoneProgress withClaim(int claimCount, long claimTimeEpochMs) {
        return new PlayerMilestoneProgress(uuid, milestoneId, claimCount, claimTimeEpochMs);
    }
}
