/*
 * On join it marks the player active, syncs their stored playtime, checks milestones against the
 * synced active ticks, and shows the sidebar if it is enabled. On quit it syncs once more, drops
 * the in-memory session and hides the sidebar.
 */
package com.cyralor.playtimeboard.listener;

import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.service.MilestoneService;
import com.cyralor.playtimeboard.service.PlaytimeService;
import com.cyralor.playtimeboard.service.SidebarService;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class PlayerJoinQuitListener implements Listener {

    private final PlaytimeService playtimeService;
    private final MilestoneService milestoneService;
    private final SidebarService sidebarService;

    public PlayerJoinQuitListener(
            PlaytimeService playtimeService,
            MilestoneService milestoneService,
            SidebarService sidebarService
    ) {
        this.playtimeService = playtimeService;
        this.milestoneService = milestoneService;
        this.sidebarService = sidebarService;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        this.playtimeService.markPlayerActive(player);
        PlayerPlaytimeRecord record = this.playtimeService.syncOnlinePlayer(player);
        // The milestone check uses the active ticks from the record the sync just returned, not a
        // separately loaded value.
        this.milestoneService.evaluatePlayer(player, record.activeTicks());
        this.sidebarService.applyIfEnabled(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The last sync runs while the session still exists, and only then does clearPlayerSession
        // drop it.
        this.playtimeService.syncOnlinePlayer(player);
        this.playtimeService.clearPlayerSession(player.getUniqueId());
        this.sidebarService.hide(player);
    }
}
