// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Carries no message and cannot be cancelled here, unlike Bukkit.
 */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    public PlayerCommandPreprocessEvent(Player player) {
        super(player);
    }
}
