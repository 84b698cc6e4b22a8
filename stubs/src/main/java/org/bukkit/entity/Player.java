// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;

public class Player extends OfflinePlayer implements CommandSender {
    private final PlayerInventory inventory = new PlayerInventory();
    private final Location location;
    private final List<String> receivedMessages = new CopyOnWriteArrayList<>();
    private Scoreboard scoreboard;

    public Player(Server server, UUID uniqueId, String name, boolean playedBefore, boolean op, int playTicks) {
        super(server, uniqueId, name, playedBefore, op, playTicks);
        this.location = new Location(server.getWorld());
        this.scoreboard = server.getScoreboardManager().getMainScoreboard();
    }

    public Server getServer() {
        return this.server;
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.server.hasPermission(this, permission);
    }

    @Override
    public void sendMessage(String message) {
        this.receivedMessages.add(message);
        System.out.println("[" + getName() + "] " + message);
    }

    @Override
    public List<String> getReceivedMessages() {
        return this.receivedMessages;
    }

    public PlayerInventory getInventory() {
        return this.inventory;
    }

    public World getWorld() {
        return this.location.getWorld();
    }

    public Location getLocation() {
        // Returns the same instance every call; Bukkit returns a new copy each time.
        return this.location;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        // Null is stored here; Bukkit rejects a null scoreboard with an exception.
        this.scoreboard = scoreboard;
    }

    /** One tick online adds one to PLAY_ONE_MINUTE. */
    public void tick() {
        setStatistic(Statistic.PLAY_ONE_MINUTE, getStatistic(Statistic.PLAY_ONE_MINUTE) + 1);
    }
}
