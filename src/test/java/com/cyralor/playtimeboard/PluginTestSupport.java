package com.cyralor.playtimeboard;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Enables PlaytimeBoard from its plugin.yml in a stand-in server over a fresh server folder. */
abstract class PluginTestSupport {

    @TempDir
    Path folder;

    Server server;

    @BeforeEach
    void startServer() throws Exception {
        // 1.20.4 is 1.20.3 or later, so with the shipped config the score numbers are hidden.
        start("1.20.4-R0.1-SNAPSHOT");
    }

    @AfterEach
    void stopServer() {
        this.server.stop();
    }

    void start(String bukkitVersion) throws Exception {
        this.server = new Server(this.folder.toFile(), bukkitVersion);
        // plugin.yml and the main class come from the test classpath.
        this.server.enablePlugin(getClass().getClassLoader());
    }

    /**
     * The same folder is reused, so players.yml written by stop and the plugin's files carry over.
     */
    void restart() throws Exception {
        this.server.stop();
        start(this.server.getBukkitVersion());
    }

    Path dataFile(String name) {
        return this.folder.resolve("plugins/PlaytimeBoard/" + name);
    }

    /** Replaces text in a data file, e.g. a config.yml value, for a reload or restart to pick up. */
    void edit(String name, String from, String to) throws IOException {
        String content = Files.readString(dataFile(name), StandardCharsets.UTF_8);
        Files.writeString(dataFile(name), content.replace(from, to), StandardCharsets.UTF_8);
    }

    /** What the console receives while it runs the command. */
    String console(String commandLine) {
        return run(this.server.getConsoleSender(), () -> this.server.dispatchCommand(this.server.getConsoleSender(), commandLine));
    }

    /** What the player receives while the player types the command. */
    String as(Player player, String commandLine) {
        return run(player, () -> this.server.playerCommand(player, commandLine));
    }

    /**
     * This needs getReceivedMessages to be the live list that later messages are added to; only
     * messages after the old size are returned.
     */
    String run(CommandSender receiver, Runnable action) {
        List<String> received = receiver.getReceivedMessages();
        int before = received.size();
        action.run();
        return String.join("\n", received.subList(before, received.size()));
    }
}
