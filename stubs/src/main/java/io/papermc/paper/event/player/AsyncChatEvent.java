// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package io.papermc.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class AsyncChatEvent extends PlayerEvent {
    /**
     * Needs only the player; Paper's constructor also takes the message and its viewers.
     */
    public AsyncChatEvent(Player player) {
        super(player);
    }
}
