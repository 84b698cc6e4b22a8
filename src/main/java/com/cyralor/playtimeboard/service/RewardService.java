/*
 * Grants one milestone reward to an online player. It builds a placeholder map, gives the reward
 * items, and runs each reward command with placeholders filled in. Then, depending on config, it
 * messages the player and broadcasts to the server. Each message uses the milestone's own text
 * when non-blank and a keyed default message otherwise.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.config.MessageManager;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.model.RewardExecutionType;
import com.cyralor.playtimeboard.util.PlaceholderUtil;
import com.cyralor.playtimeboard.util.TimeFormatter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class RewardService {

    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final TimeFormatter timeFormatter;

    public RewardService(
            ConfigManager configManager,
            MessageManager messageManager,
            TimeFormatter timeFormatter
    ) {
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.timeFormatter = timeFormatter;
    }

    public void grant(Player player, MilestoneDefinition milestone, long activeTicks) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", player.getName());
        placeholders.put("uuid", player.getUniqueId().toString());
        placeholders.put("milestone", milestone.id());
        placeholders.put("ticks", Long.toString(activeTicks));
        // The time placeholder shows exact time, with seconds depending on the formatting
        // settings. The same map feeds the commands and both messages.
        placeholders.put("time", timeFormatter.formatExact(activeTicks, configManager.settings().formatting().exactTimeShowSeconds()));

        for (ItemStack rewardItem : milestone.rewardItems()) {
            giveItem(player, rewardItem);
        }

        for (RewardCommand rewardCommand : milestone.rewardCommands()) {
            String resolvedCommand = PlaceholderUtil.applyPlainPlaceholders(rewardCommand.command(), placeholders);
            // CONSOLE commands run as the console sender. Every other execution type runs as the
            // player, so it is subject to that player's permissions.
            if (rewardCommand.executionType() == RewardExecutionType.CONSOLE) {
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolvedCommand);
            } else {
                Bukkit.dispatchCommand(player, resolvedCommand);
            }
        }

        if (configManager.settings().milestones().notifyPlayer()) {
            // A null or blank custom message falls back to the "milestone-earned" message key.
            if (milestone.playerMessage() != null && !milestone.playerMessage().isBlank()) {
                player.sendMessage(messageManager.componentFromRaw(milestone.playerMessage(), placeholders));
            } else {
                messageManager.send(player, "milestone-earned", placeholders);
            }
        }

        if (configManager.settings().milestones().broadcastGlobal()) {
            if (milestone.broadcastMessage() != null && !milestone.broadcastMessage().isBlank()) {
                Bukkit.broadcast(messageManager.componentFromRaw(milestone.broadcastMessage(), placeholders));
            } else {
                Bukkit.broadcast(messageManager.component("milestone-broadcast", placeholders));
            }
        }
    }

    private void giveItem(Player player, ItemStack rewardItem) {
        // A clone is added, so the milestone's stored stack is never the one the inventory
        // handles. Any leftovers that did not fit are dropped at the player's location.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(rewardItem.clone());
        overflow.values().forEach(itemStack -> player.getWorld().dropItemNaturally(player.getLocation(), itemStack));
    }
}
