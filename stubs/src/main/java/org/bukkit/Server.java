// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

import io.papermc.paper.scoreboard.numbers.NumberFormat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * The server: its folder holds plugins/ and players.yml (the known players with their op flag and
 * PLAY_ONE_MINUTE statistic). The thread that creates it is the server thread.
 */
public class Server {
    private final File folder;
    private final String bukkitVersion;
    private final Thread primaryThread = Thread.currentThread();
    private final Map<UUID, OfflinePlayer> knownPlayers = new LinkedHashMap<>();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final World world = new World();

    /**
     * Unlike Bukkit, where Server is an interface the running server implements, this stub is
     * built directly, reads players.yml and then installs itself through Bukkit.setServer.
     */
    public Server(File folder, String bukkitVersion) {
        this.folder = folder;
        this.bukkitVersion = bukkitVersion;
        loadPlayers();
        Bukkit.setServer(this);
    }

    public String getBukkitVersion() {
        return this.bukkitVersion;
    }

    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return this.scheduler;
    }

    public ScoreboardManager getScoreboardManager() {
        return this.scoreboardManager;
    }

    public World getWorld() {
        return this.world;
    }

    public ConsoleCommandSender getConsoleSender() {
        return this.console;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == this.primaryThread;
    }

    /**
     * Fixed at 20, unlike a real server, where the maximum comes from its configuration.
     */
    public int getMaxPlayers() {
        return 20;
    }

    public Collection<? extends Player> getOnlinePlayers() {
        // A copy taken at the call, unlike Bukkit's server, which returns a view that follows
        // later joins and quits.
        return List.copyOf(this.onlinePlayers.values());
    }

    public OfflinePlayer[] getOfflinePlayers() {
        return this.knownPlayers.values().toArray(new OfflinePlayer[0]);
    }

    public Player getPlayer(UUID uniqueId) {
        return this.onlinePlayers.get(uniqueId);
    }

    public Player getPlayerExact(String name) {
        return this.onlinePlayers.values().stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /** The online Player while it is online. */
    public OfflinePlayer getOfflinePlayer(UUID uniqueId) {
        OfflinePlayer known = this.knownPlayers.get(uniqueId);
        return known != null ? known : new OfflinePlayer(this, uniqueId, null, false, false, 0);
    }

    /** The online Player while it is online; a name never seen gets its offline-mode UUID. */
    public OfflinePlayer getOfflinePlayer(String name) {
        // No profile lookup is made here, unlike a real server in online mode, which may look up
        // the UUID for a name it has not seen.
        return this.knownPlayers.values().stream()
                .filter(player -> player.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElseGet(() -> new OfflinePlayer(this, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name, false, false, 0));
    }

    public boolean hasPermission(Player player, String permission) {
        return switch (this.permissionDefaults.getOrDefault(permission, "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !player.isOp();
            default -> player.isOp();
        };
    }

    public Player join(String name) {
        OfflinePlayer known = getOfflinePlayer(name);
        if (known.isOnline()) {
            return known.getPlayer();
        }
        Player player = new Player(this, known.getUniqueId(), known.getName(), known.hasPlayedBefore(), known.isOp(),
                known.getStatistic(Statistic.PLAY_ONE_MINUTE));
        this.knownPlayers.put(player.getUniqueId(), player);
        this.onlinePlayers.put(player.getUniqueId(), player);
        this.pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(Player player) {
        this.pluginManager.callEvent(new PlayerQuitEvent(player));
        this.onlinePlayers.remove(player.getUniqueId());
        this.knownPlayers.put(player.getUniqueId(), new OfflinePlayer(this, player.getUniqueId(), player.getName(), true,
                player.isOp(), player.getStatistic(Statistic.PLAY_ONE_MINUTE)));
    }

    /** Advances the server: each online player's statistic grows by one a tick, then due tasks run. */
    public void tick(int ticks) {
        for (int index = 0; index < ticks; index++) {
            this.onlinePlayers.values().forEach(Player::tick);
            this.scheduler.tick();
        }
    }

    public int broadcast(Component message) {
        Collection<? extends Player> players = getOnlinePlayers();
        players.forEach(player -> player.sendMessage(message));
        this.console.sendMessage(message);
        return players.size() + 1;
    }

    public PluginCommand getPluginCommand(String name) {
        return this.commands.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Only commands declared in an enabled plugin's plugin.yml are known here, unlike a real
     * server, which also has its built-in commands.
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A command line that the player types, without its leading slash. */
    public boolean playerCommand(Player player, String commandLine) {
        this.pluginManager.callEvent(new PlayerCommandPreprocessEvent(player));
        return dispatchCommand(player, commandLine);
    }

    public List<String> tabComplete(CommandSender sender, String partialCommandLine) {
        String[] parts = partialCommandLine.split(" ", -1);
        if (parts.length == 1) {
            return this.commands.keySet().stream().filter(name -> name.startsWith(parts[0].toLowerCase(Locale.ROOT))).toList();
        }
        PluginCommand command = getPluginCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** What the player sees in the sidebar: the title, then the lines top-down, with their score unless hidden. */
    public List<String> sidebar(Player player) {
        Scoreboard scoreboard = player.getScoreboard();
        Objective objective = scoreboard.getObjective(DisplaySlot.SIDEBAR);
        if (objective == null) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        lines.add(ChatColor.stripColor(objective.getDisplayName()));
        objective.getScores().entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .forEach(score -> {
                    Team team = scoreboard.getEntryTeam(score.getKey());
                    String text = team == null ? score.getKey() : team.getPrefix() + score.getKey() + team.getSuffix();
                    lines.add(ChatColor.stripColor(text) + (objective.numberFormat() == NumberFormat.blank() ? "" : "  " + score.getValue()));
                });
        return lines;
    }

    public List<String> inventory(Player player) {
        List<String> lines = new ArrayList<>();
        player.getInventory().getContents().forEach(item -> lines.add("held " + item));
        this.world.getDroppedItems().stream()
                .filter(drop -> drop.location() == player.getLocation())
                .forEach(drop -> lines.add("dropped " + drop.item()));
        return lines;
    }

    /** Loads and enables each plugin jar in plugins/. */
    public void loadPlugins() {
        File[] jars = new File(this.folder, "plugins").listFiles((directory, name) -> name.endsWith(".jar"));
        if (jars == null) {
            return;
        }
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                enablePlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()));
            } catch (Exception | LinkageError exception) {
                System.err.println("Could not enable " + jar.getName() + ": " + exception);
                exception.printStackTrace();
            }
        }
    }

    /** Enables the plugin that the loader's plugin.yml describes, with its commands and permission defaults. */
    public JavaPlugin enablePlugin(ClassLoader loader) throws Exception {
        Map<?, ?> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("plugin.yml is missing");
            }
            description = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")), true, loader)
                .getDeclaredConstructor()
                .newInstance();
        plugin.init(this, name, new File(this.folder, "plugins/" + name), loader);
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(command -> this.commands.put(String.valueOf(command).toLowerCase(Locale.ROOT),
                    new PluginCommand(String.valueOf(command), plugin)));
        }
        if (description.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((permission, settings) -> this.permissionDefaults.put(String.valueOf(permission),
                    settings instanceof Map<?, ?> map && map.get("default") != null ? String.valueOf(map.get("default")) : "op"));
        }
        System.out.println("Enabling " + name);
        this.plugins.add(plugin);
        try {
            plugin.onEnable();
        } catch (RuntimeException exception) {
            disablePlugin(plugin);
            throw exception;
        }
        return plugin;
    }

    public void disablePlugin(JavaPlugin plugin) {
        System.out.println("Disabling " + plugin.getName());
        plugin.onDisable();
        this.pluginManager.unregisterAll(plugin);
        this.commands.values().removeIf(command -> command.getPlugin() == plugin);
        this.plugins.remove(plugin);
    }

    /** Disables the plugins, last enabled first, and saves the known players. */
    public void stop() {
        for (int index = this.plugins.size() - 1; index >= 0; index--) {
            disablePlugin(this.plugins.get(index));
        }
        savePlayers();
    }

    private File playerFile() {
        return new File(this.folder, "players.yml");
    }

    private void loadPlayers() {
        if (!playerFile().exists()) {
            return;
        }
        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(playerFile());
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not read " + playerFile(), exception);
        }
        ConfigurationSection players = yaml.getConfigurationSection("players");
        for (String key : players == null ? List.<String>of() : players.getKeys(false)) {
            UUID uniqueId = UUID.fromString(key);
            this.knownPlayers.put(uniqueId, new OfflinePlayer(this, uniqueId, players.getString(key + ".name"), true,
                    players.getBoolean(key + ".op", false), players.getInt(key + ".statistic", 0)));
        }
    }

    private void savePlayers() {
        YamlConfiguration yaml = new YamlConfiguration();
        for (OfflinePlayer player : this.knownPlayers.values()) {
            String path = "players." + player.getUniqueId();
            yaml.set(path + ".name", player.getName());
            yaml.set(path + ".op", player.isOp());
            yaml.set(path + ".statistic", player.getStatistic(Statistic.PLAY_ONE_MINUTE));
        }
        try {
            yaml.save(playerFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
