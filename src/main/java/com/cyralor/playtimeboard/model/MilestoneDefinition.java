/*
 * Immutable description of one playtime milestone: its tick threshold, on/off and repeat flags,
 * reward items, reward commands and optional player and broadcast messages. The compact
 * constructor normalises both reward lists. Each with, add and clear method builds a fresh
 * instance through that constructor, so every instance, however made, holds unmodifiable lists and
 * item copies that the caller cannot change afterward.
 */
package com.cyralor.playtimeboard.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public record MilestoneDefinition(
        String id,
        long thresholdTicks,
        boolean enabled,
        boolean repeatable,
        List<ItemStack> rewardItems,
        List<RewardCommand> rewardCommands,
        @Nullable String playerMessage,
        @Nullable String broadcastMessage
) {
    public MilestoneDefinition {
        // A null item list becomes empty. Null and air stacks are dropped and the rest are cloned,
        // so later edits to the caller's stacks never reach this record. Stream.toList returns an
        // unmodifiable list.
        rewardItems = rewardItems == null ? List.of() : rewardItems.stream()
                .filter(item -> item != null && !item.getType().isAir())
                .map(ItemStack::clone)
                .toList();
        // List.copyOf makes an unmodifiable copy and throws NullPointerException for a null list
        // or a null element, which is stricter than the item handling above.
        rewardCommands = List.copyOf(rewardCommands);
    }

    /**
     * Each with method copies every other component unchanged and replaces just one, so the
     * original record is left as it was.
     */
    public MilestoneDefinition withEnabled(boolean enabled) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                rewardCommands,
                playerMessage,
                broadcastMessage
        );
    }

    public MilestoneDefinition withRepeatable(boolean repeatable) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                rewardCommands,
                playerMessage,
                broadcastMessage
        );
    }

    public MilestoneDefinition withRewardItems(List<ItemStack> rewardItems) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                rewardCommands,
                playerMessage,
                broadcastMessage
        );
    }

    /**
     * Copies the current items, appends a clone of the argument and rebuilds the record. The
     * constructor then filters out an air stack, so adding one leaves the items unchanged. A null
     * argument throws at clone.
     */
    public MilestoneDefinition addRewardItem(ItemStack rewardItem) {
        ArrayList<ItemStack> updatedItems = new ArrayList<>(rewardItems);
        updatedItems.add(rewardItem.clone());
        return withRewardItems(updatedItems);
    }

    public MilestoneDefinition clearRewardItems() {
        return withRewardItems(List.of());
    }

    public MilestoneDefinition withRewardCommands(List<RewardCommand> rewardCommands) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                List.copyOf(rewardCommands),
                playerMessage,
                broadcastMessage
        );
    }

    public MilestoneDefinition withPlayerMessage(@Nullable String playerMessage) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                rewardCommands,
                playerMessage,
                broadcastMessage
        );
    }

    public MilestoneDefinition withBroadcastMessage(@Nullable String broadcastMessage) {
        return new MilestoneDefinition(
                id,
                thresholdTicks,
                enabled,
                repeatable,
                rewardItems,
                rewardCommands,
                playerMessage,
                broadcastMessage
        );
    }
}
