// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows, online or not; its statistic is kept in the server's player file. */
public class OfflinePlayer {
    protected final Server server;
    private final UUID uniqueId;
    private final String name;
    private final boolean playedBefore;
    private boolean op;
    private int playTicks;

    public OfflinePlayer(Server server, UUID uniqueId, String name, boolean playedBefore, boolean op, int playTicks) {
        this.server = server;
        this.uniqueId = uniqueId;
        this.name = name;
        this.playedBefore = playedBefore;
        this.op = op;
        this.playTicks = playTicks;
    }

    public UUID getUniqueId() {
        return this.uniqueId;
    }

    public String getName() {
        return this.name;
    }

    public boolean hasPlayedBefore() {
        return this.playedBefore;
    }

    public boolean isOp() {
        return this.op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public boolean isOnline() {
        return getPlayer() != null;
    }

    public Player getPlayer() {
        return this.server.getPlayer(this.uniqueId);
    }

    public int getStatistic(Statistic statistic) {
        return this.playTicks;
    }

    /**
     * Accepts any statistic and negative values; Bukkit keeps statistics apart and refuses
     * negatives.
     */
    public void setStatistic(Statistic statistic, int value) {
        this.playTicks = value;
    }
}
