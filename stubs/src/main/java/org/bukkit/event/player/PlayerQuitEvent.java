// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no quit message here, unlike Bukkit.
 */
public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player player) {
        super(player);
    }
}
