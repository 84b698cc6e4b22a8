/*
 * Immutable record pairing a confirmation type with an optional target and a millisecond expiry
 * time.
 */
package com.cyralor.playtimeboard.command;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

record PendingConfirmation(
        ConfirmationType type,
        @Nullable UUID targetUuid,
        @Nullable String targetName,
        long expiresAtMs
) {
}
