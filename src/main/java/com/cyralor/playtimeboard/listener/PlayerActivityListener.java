/*
 * Records player activity by passing the player from each move, chat or command event to
 * PlaytimeService.markPlayerActive.
 */
package com.cyralor.playtimeboard.listener;

import com.cyralor.playtimeboard.service.PlaytimeService;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerMoveEvent;

public final class PlayerActivityListener implements Listener {

    private final PlaytimeService playtimeService;

    public PlayerActivityListener(PlaytimeService playtimeService) {
        this.playtimeService = playtimeService;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        this.playtimeService.markPlayerActive(event.getPlayer());
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        this.playtimeService.markPlayerActive(event.getPlayer());
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        this.playtimeService.markPlayerActive(event.getPlayer());
    }
}
