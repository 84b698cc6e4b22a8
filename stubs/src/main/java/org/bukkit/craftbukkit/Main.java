// Stand-in for the Paper server: a console program that loads the plugin jars in <server folder>/plugins.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.kyori.adventure.text.Component;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.ItemStack;

public final class Main {
    private Main() {
    }

    /** Arguments: the server folder (default: server). The setting bukkit.version sets the reported version. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "server"),
                System.getProperty("bukkit.version", "1.20.4-R0.1-SNAPSHOT"));
        server.loadPlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                run(server, line.stripLeading());
            } catch (RuntimeException exception) {
                System.out.println("Error: " + exception);
            }
        }
        server.stop();
    }

    private static void run(Server server, String line) {
        String[] words = line.split(" ");
        String rest = words.length > 2 ? String.join(" ", Arrays.copyOfRange(words, 2, words.length)) : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> server.join(words[1]);
            case "quit" -> server.quit(online(server, words[1]));
            case "op" -> server.getOfflinePlayer(words[1]).setOp(true);
            case "tick" -> server.tick(Integer.parseInt(words[1]));
            case "move" -> server.getPluginManager().callEvent(new PlayerMoveEvent(online(server, words[1])));
            case "chat" -> {
                Player player = online(server, words[1]);
                server.getPluginManager().callEvent(new AsyncChatEvent(player));
                server.broadcast(Component.text("<" + player.getName() + "> " + rest));
            }
            case "hold" -> online(server, words[1]).getInventory()
                    .setItemInMainHand(new ItemStack(Material.valueOf(words[2].toUpperCase()), Integer.parseInt(words[3])));
            case "as" -> server.playerCommand(online(server, words[1]), rest);
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? server.getConsoleSender() : online(server, words[1]);
                System.out.println("[tab " + sender.getName() + "] " + server.tabComplete(sender, line.substring(line.indexOf(words[1]) + words[1].length() + 1)));
            }
            case "sidebar" -> server.sidebar(online(server, words[1])).forEach(text -> System.out.println("[sidebar " + words[1] + "] " + text));
            case "inventory" -> server.inventory(online(server, words[1])).forEach(text -> System.out.println("[inventory " + words[1] + "] " + text));
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
    }

    private static Player online(Server server, String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }
}
