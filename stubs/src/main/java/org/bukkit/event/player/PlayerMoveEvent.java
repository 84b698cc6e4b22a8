// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no from or to location and cannot be cancelled here, unlike Bukkit.
 */
public class PlayerMoveEvent extends PlayerEvent {
    public PlayerMoveEvent(Player player) {
        super(player);
    }
}
