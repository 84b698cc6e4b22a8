/*
 * Loads the plugin's messages.yml, fills in keys that the user's copy lacks from the copy bundled
 * in the jar, moves known old default texts forward, writes the result back to disk and then
 * serves its entries as MiniMessage components or raw strings. load must run before any lookup,
 * because every read goes through the messages field that only load assigns. During load the user
 * file is parsed first, the bundled copy second, and mergeDefaults edits the user configuration in
 * place before it is saved. Lookups apply placeholders to the raw text through PlaceholderUtil
 * before MiniMessage parses it, so placeholder values can carry MiniMessage tags.
 */
package com.cyralor.playtimeboard.config;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.util.PlaceholderUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class MessageManager {
    /**
     * One parser is shared by every instance and call, and it is used for both single messages and
     * each line of a list.
     */
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private final PlaytimeBoardPlugin plugin;
    /**
     * Stays null until the first successful load, so any lookup before then fails with a
     * NullPointerException.
     */
    private YamlConfiguration messages;

    public MessageManager(PlaytimeBoardPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Copies the bundled file on first run, parses the user file with comments, merges defaults
     * and migrations into it, saves it, and only then publishes it. If any step throws, the field
     * keeps its previous value, so a failed reload leaves the old messages in use.
     */
    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            // Passing false keeps an existing file, though the exists check already means this
            // copy runs only when the file is absent.
            plugin.saveResource("messages.yml", false);
        }

        YamlConfiguration configuration = new YamlConfiguration();
        // Comment parsing must be on before load, or the comments merged in later would be lost
        // when the file is saved.
        enableCommentParsing(configuration);
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Failed to load messages.yml", exception);
        }

        YamlConfiguration defaults = loadDefaults();
        mergeDefaults(configuration, defaults);

        try {
            // Saving writes the merged keys and migrated values back, so the user can see and edit
            // every default key in the file itself.
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Failed to save merged messages.yml", exception);
        }

        messages = configuration;
    }

    public Component component(String path) {
        return component(path, Collections.emptyMap());
    }

    /**
     * A missing path does not throw; it renders the red "Missing message" fallback built in raw.
     */
    public Component component(String path, Map<String, String> placeholders) {
        return MINI_MESSAGE.deserialize(raw(path, placeholders));
    }

    /**
     * Handles text that did not come from messages.yml, with the same placeholder step as
     * file-backed messages.
     */
    public Component componentFromRaw(String rawValue, Map<String, String> placeholders) {
        return MINI_MESSAGE.deserialize(PlaceholderUtil.applyMiniMessagePlaceholders(rawValue, placeholders));
    }

    public String string(String path) {
        return string(path, Collections.emptyMap());
    }

    /**
     * Returns MiniMessage markup, not plain text, because placeholders are applied but nothing is
     * parsed.
     */
    public String string(String path, Map<String, String> placeholders) {
        return raw(path, placeholders);
    }

    /**
     * A scalar entry becomes a one-element list, so callers of list messages also accept a single
     * string. For a missing path, Bukkit's getStringList returns an empty list, so nothing is
     * sent.
     */
    public List<String> stringList(String path) {
        if (messages.isString(path)) {
            return List.of(messages.getString(path, ""));
        }
        return messages.getStringList(path);
    }

    public List<String> stringList(String path, Map<String, String> placeholders) {
        List<String> configured = stringList(path);
        List<String> resolved = new ArrayList<>(configured.size());
        for (String line : configured) {
            resolved.add(PlaceholderUtil.applyMiniMessagePlaceholders(line, placeholders));
        }
        // The copy makes the returned list immutable.
        return List.copyOf(resolved);
    }

    public void send(CommandSender sender, String path) {
        send(sender, path, Collections.emptyMap());
    }

    public void send(CommandSender sender, String path, Map<String, String> placeholders) {
        sender.sendMessage(component(path, placeholders));
    }

    public void sendList(CommandSender sender, String path) {
        sendList(sender, path, Collections.emptyMap());
    }

    /**
     * Each line goes out as its own chat message, unlike send, which joins a list into one line.
     */
    public void sendList(CommandSender sender, String path, Map<String, String> placeholders) {
        for (String line : stringList(path, placeholders)) {
            sender.sendMessage(MINI_MESSAGE.deserialize(line));
        }
    }

    /**
     * A list entry is joined with single spaces into one line, so ["<gold>A", "<gray>B"] becomes
     * "<gold>A <gray>B". The list check comes after getString so its result replaces whatever
     * getString produced for a list. A missing path still gets placeholders applied to the
     * fallback text.
     */
    private String raw(String path, Map<String, String> placeholders) {
        String configured = messages.getString(path);
        if (messages.isList(path)) {
            configured = String.join(" ", messages.getStringList(path));
        }
        if (configured == null) {
            configured = "<red>Missing message: " + path;
        }

        return PlaceholderUtil.applyMiniMessagePlaceholders(configured, placeholders);
    }

    /**
     * Reads the bundled messages.yml as UTF-8 with comment parsing on. A jar without the resource,
     * or one that cannot be parsed, stops the load with an unchecked exception.
     */
    private YamlConfiguration loadDefaults() {
        InputStream resource = plugin.getResource("messages.yml");
        if (resource == null) {
            throw new IllegalStateException("Bundled messages.yml is missing from the jar.");
        }
        YamlConfiguration defaults = new YamlConfiguration();
        enableCommentParsing(defaults);
        try (InputStreamReader reader = new InputStreamReader(resource, StandardCharsets.UTF_8)) {
            defaults.load(reader);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Failed to load bundled messages.yml", exception);
        }
        return defaults;
    }

    /**
     * Runs in a fixed order: copy the header, add missing keys and copy bundled comments, convert
     * old scalar or list shapes, then swap unchanged old default texts for the bundled ones. Every
     * step checks the user's value first, so edited messages are left alone.
     */
    private void mergeDefaults(YamlConfiguration target, YamlConfiguration defaults) {
        try {
            // These option calls are wrapped in a Throwable catch, so a server API without them
            // just skips the header instead of failing the load.
            target.options().header(defaults.options().header());
            target.options().copyHeader(true);
        } catch (Throwable ignored) {
        }

        // getKeys(true) yields sections and every nested key, so leaf values are handled one by
        // one and a section only needs its comments copied.
        for (String path : defaults.getKeys(true)) {
            if (defaults.isConfigurationSection(path)) {
                safeSetComments(target, path, safeGetComments(defaults, path));
                safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
                continue;
            }
            // Only a list counts as present here: a scalar where the bundle has a list, such as
            // playtime-self: "text", is replaced by the bundled list.
            if (defaults.isList(path)) {
                // Preserve user-modified list messages. Only provide the bundled default when missing.
                if (!target.isList(path)) {
                    target.set(path, defaults.getList(path));
                }
            } else {
                // For a scalar default any existing value is kept, including a list the user wrote
                // in its place.
                if (!target.contains(path)) {
                    target.set(path, defaults.get(path));
                }
            }
            // Bundled comments overwrite the user's comments on every key, so comment edits in
            // messages.yml do not survive a load.
            safeSetComments(target, path, safeGetComments(defaults, path));
            safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
        }

        // Turns these three keys into the bundled list when the user still has a single string and
        // the bundle now ships a list.
        migrateLegacyScalarMessage(target, defaults, "playtime-self");
        migrateLegacyScalarMessage(target, defaults, "playtime-other");
        migrateLegacyScalarMessage(target, defaults, "playtime-modified");

        // Each of these old six-line lists is swapped for the bundled scalar only if it matches
        // word for word. When the bundle holds a list for the key, nothing changes here.
        replaceLegacyListWithScalar(target, defaults, "playtime-self", List.of(
                "<gold>Your Playtime",
                "<gray>Player: <white>{player}",
                "<gray>Total: <aqua>{total_time}",
                "<gray>Active: <aqua>{active_time}",
                "<gray>AFK: <aqua>{afk_time}",
                "<gray>Rank: <yellow>#{rank}"
        ));
        replaceLegacyListWithScalar(target, defaults, "playtime-other", List.of(
                "<gold>Playtime Info",
                "<gray>Player: <white>{player}",
                "<gray>Total: <aqua>{total_time}",
                "<gray>Active: <aqua>{active_time}",
                "<gray>AFK: <aqua>{afk_time}",
                "<gray>Rank: <yellow>#{rank}"
        ));

        // Each old default line is replaced only when the user's text is exactly this string. Any
        // edit, even one character, keeps the user's version.
        replaceIfStringMatches(target, defaults, "top-empty",
                "<yellow>No ranked active playtime data is available yet.");
        replaceIfStringMatches(target, defaults, "top-header",
                "<gold>Top Active Time <gray>(page <white>{page}<gray>/<white>{pages}<gray>)");
        replaceIfStringMatches(target, defaults, "top-entry",
                "<yellow>#{rank} <white>{name} <gray>- <aqua>{time}<gray> (<white>{ticks}<gray> ticks)");
        replaceIfStringMatches(target, defaults, "milestone-list-entry",
                "<yellow>{id}<gray> -> <aqua>{time}<gray> (<white>{ticks}<gray> ticks) "
                        + "<gray>| enabled=<white>{enabled}<gray>, repeatable=<white>{repeatable}");
        // Replace only an unchanged legacy help list. Any customized list is preserved.
        replaceIfListMatches(target, defaults, "help", List.of(
                "<gold>/playtime",
                "<gray>Show your total, active, AFK time and rank.",
                "<gold>/playtime top [page]",
                "<gold>/playtime check <player>",
                "<gold>/playtime sidebar <on|off>",
                "<gold>/playtime reload",
                "<gold>/playtime set <player> <time>",
                "<gold>/playtime add <player> <time>",
                "<gold>/playtime remove <player> <time>",
                "<gold>/playtime reset <player>",
                "<gold>/playtime sidebar <on|off> <player>",
                "<gold>/playtime board size <1-15>",
                "<gold>/playtime milestone list",
                "<gold>/playtime milestone create <id> <time>",
                "<gold>/playtime milestone delete <id>",
                "<gold>/playtime milestone enable <id> <true|false>",
                "<gold>/playtime milestone repeatable <id> <true|false>",
                "<gold>/playtime milestone setitem <id>",
                "<gold>/playtime milestone clearitem <id>",
                "<gold>/playtime milestone addcommand <id> <console|player> <command...>",
                "<gold>/playtime milestone clearcommands <id>",
                "<gold>/playtime milestone preview <id>",
                "<gold>/playtime milestone give <player> <id>",
                "<gold>/playtime milestone resetplayer <player> <id|all>",
                "<gold>/playtime milestone setmessage <id> <message...>",
                "<gold>/playtime milestone clearmessage <id>",
                "<gold>/playtime milestone setbroadcast <id> <message...>",
                "<gold>/playtime milestone clearbroadcast <id>"
        ));
        // A second legacy help list with descriptions, also replaced only when unchanged.
        replaceIfListMatches(target, defaults, "help", List.of(
                "<gold>/playtime",
                "<gray>Show your total, active, AFK time and rank.",
                "<gold>/playtime top [page]",
                "<gray>Show the ranked Playtime without AFK list in chat.",
                "<gold>/playtime check <player>",
                "<gray>Show total, active, AFK time and rank for another player.",
                "<gold>/playtime sidebar <on|off>",
                "<gray>Enable or disable your own sidebar.",
                "<gold>/playtime reload",
                "<gray>Reload config, messages, and milestones.",
                "<gold>/playtime set <player> <time>",
                "<gray>Set one player's total playtime.",
                "<gold>/playtime add <player> <time>",
                "<gray>Add time to one player.",
                "<gold>/playtime remove <player> <time>",
                "<gray>Remove time from one player.",
                "<gold>/playtime reset <player>",
                "<gray>Reset one player's playtime.",
                "<gold>/playtime resetall [offline]",
                "<gray>Reset all offline players known by the server.",
                "<gold>/playtime sidebar <on|off> <player>",
                "<gray>Change another player's sidebar setting.",
                "<gold>/playtime board size <1-15>",
                "<gray>Change how many ranked players are shown in the sidebar.",
                "<gold>/playtime milestone list",
                "<gray>Show all milestones.",
                "<gold>/playtime milestone create <id> <time>",
                "<gray>Create a new milestone.",
                "<gold>/playtime milestone delete <id>",
                "<gray>Delete one milestone.",
                "<gold>/playtime milestone enable <id|all> <true|false>",
                "<gray>Enable or disable one milestone, or all milestones.",
                "<gold>/playtime milestone repeatable <id|all> <true|false>",
                "<gray>Make one milestone, or all milestones, repeatable or not.",
                "<gold>/playtime milestone setitem <id|all>",
                "<gray>Copy your main-hand item as the reward item.",
                "<gold>/playtime milestone clearitem <id|all>",
                "<gray>Remove the reward item.",
                "<gold>/playtime milestone addcommand <id|all> <console|player> <command...>",
                "<gray>Add a reward command.",
                "<gold>/playtime milestone clearcommands <id|all>",
                "<gray>Remove all reward commands.",
                "<gold>/playtime milestone preview <id>",
                "<gray>Show one milestone's current setup.",
                "<gold>/playtime milestone give <player> <id>",
                "<gray>Force-give one milestone to an online player.",
                "<gold>/playtime milestone resetplayer <player> <id|all>",
                "<gray>Reset milestone progress for one player.",
                "<gold>/playtime milestone setmessage <id|all> <message...>",
                "<gray>Set the player message. Plain text keeps the default green style.",
                "<gold>/playtime milestone clearmessage <id|all>",
                "<gray>Remove the custom player message.",
                "<gold>/playtime milestone setbroadcast <id|all> <message...>",
                "<gray>Set the server broadcast sent when a milestone is earned.",
                "<gold>/playtime milestone clearbroadcast <id|all>",
                "<gray>Remove the custom broadcast."
        ));
    }

    /**
     * Acts only when the user has a string and the bundle a list. The user's text is then dropped
     * in favor of the bundled list and its comments.
     */
    private void migrateLegacyScalarMessage(YamlConfiguration target, YamlConfiguration defaults, String path) {
        if (!target.isString(path) || !defaults.isList(path)) {
            return;
        }
        target.set(path, defaults.getList(path));
        safeSetComments(target, path, safeGetComments(defaults, path));
        safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
    }

    /**
     * The match is on the whole list, order included, so a reordered or edited list is kept. If
     * the bundled key is not a string, the old list stays in place.
     */
    private void replaceLegacyListWithScalar(YamlConfiguration target, YamlConfiguration defaults, String path, List<String> oldValue) {
        if (!target.isList(path) || !oldValue.equals(target.getStringList(path))) {
            return;
        }
        if (defaults.isString(path)) {
            target.set(path, defaults.getString(path));
            safeSetComments(target, path, safeGetComments(defaults, path));
            safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
        }
    }

    private void replaceIfStringMatches(YamlConfiguration target, YamlConfiguration defaults, String path, String oldValue) {
        // getString returns null for a missing key, so the equals test fails and a key the user
        // removed is never re-added here.
        if (!oldValue.equals(target.getString(path)) || !defaults.contains(path)) {
            return;
        }
        // Copies whatever type the bundle holds, so a scalar can become a list if the bundled
        // value changed shape.
        target.set(path, defaults.get(path));
        safeSetComments(target, path, safeGetComments(defaults, path));
        safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
    }

    /**
     * Both sides must be lists and the user's list must equal oldValue element by element. Only
     * then is it replaced with the bundled list.
     */
    private void replaceIfListMatches(YamlConfiguration target, YamlConfiguration defaults, String path, List<String> oldValue) {
        if (!target.isList(path) || !oldValue.equals(target.getStringList(path)) || !defaults.isList(path)) {
            return;
        }
        target.set(path, defaults.getList(path));
        safeSetComments(target, path, safeGetComments(defaults, path));
        safeSetInlineComments(target, path, safeGetInlineComments(defaults, path));
    }

    /**
     * If the server API lacks parseComments, the failure is swallowed and the file loads without
     * comments rather than aborting.
     */
    private void enableCommentParsing(YamlConfiguration configuration) {
        try {
            configuration.options().parseComments(true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to an empty list, so merging can go on where comment access is not supported.
     */
    private List<String> safeGetComments(YamlConfiguration configuration, String path) {
        try {
            return configuration.getComments(path);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Gets the same empty-list fallback as safeGetComments, for comments written on the same line
     * as the key.
     */
    private List<String> safeGetInlineComments(YamlConfiguration configuration, String path) {
        try {
            return configuration.getInlineComments(path);
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Failures are ignored, so a comment that cannot be set never blocks the merge of the value
     * itself.
     */
    private void safeSetComments(YamlConfiguration configuration, String path, List<String> comments) {
        try {
            configuration.setComments(path, comments);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Failures are ignored here too, and the merged value stays set even if its inline comment is
     * not.
     */
    private void safeSetInlineComments(YamlConfiguration configuration, String path, List<String> comments) {
        try {
            configuration.setInlineComments(path, comments);
        } catch (Throwable ignored) {
        }
    }
}
