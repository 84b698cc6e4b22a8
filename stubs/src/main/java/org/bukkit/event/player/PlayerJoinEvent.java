// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no join message here, unlike Bukkit.
 */
public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player player) {
        super(player);
    }
}
