/*
 * Handles the root playtime command and its tab completion by sending each call to a subcommand
 * handler chosen from the first argument. The handlers check permissions and argument counts,
 * resolve players through the lookup service, then call the playtime, leaderboard, sidebar and
 * milestone services before replying through the message manager. Hard resets and the vanilla sync
 * go through two steps: the request stores a pending entry per sender in a concurrent map, and a
 * later confirm takes that entry out and runs it if it has not expired. Any
 * IllegalArgumentException thrown by a handler is caught in onCommand and turned into an error
 * message for the sender.
 */
package com.cyralor.playtimeboard.command;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.config.MessageManager;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.model.PlayerTarget;
import com.cyralor.playtimeboard.model.RankedPlayerRecord;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.model.RewardExecutionType;
import com.cyralor.playtimeboard.service.LeaderboardService;
import com.cyralor.playtimeboard.service.MilestoneService;
import com.cyralor.playtimeboard.service.PlayerLookupService;
import com.cyralor.playtimeboard.service.PlaytimeService;
import com.cyralor.playtimeboard.service.SidebarService;
import com.cyralor.playtimeboard.util.TimeFormatter;
import com.cyralor.playtimeboard.util.TimeParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Root playtime command with all required subcommands and tab completion.
 */
public final class PlaytimeCommand implements CommandExecutor, TabCompleter {

    /**
     * Time a queued hard reset or sync stays open for confirm, in milliseconds; the request
     * messages show it as seconds, so 30_000 becomes "30".
     */
    private static final long CONFIRMATION_WINDOW_MS = 30_000L;
    /**
     * Number of entries the top subcommand shows, always taken from page 1 of the leaderboard.
     */
    private static final int TOP_PAGE_SIZE = 3;

    private final PlaytimeBoardPlugin plugin;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    private final PlaytimeService playtimeService;
    private final LeaderboardService leaderboardService;
    private final SidebarService sidebarService;
    private final MilestoneService milestoneService;
    private final PlayerLookupService playerLookupService;
    private final TimeParser timeParser;
    private final TimeFormatter timeFormatter;
    /**
     * Pending confirmations keyed by confirmationSenderKey, so each sender holds at most one; a
     * new request replaces any older one, and confirm or cancel removes it.
     */
    private final Map<String, PendingConfirmation> pendingConfirmations = new ConcurrentHashMap<>();

    /**
     * Creates the root command executor/completer.
     */
    public PlaytimeCommand(
        PlaytimeBoardPlugin plugin,
        ConfigManager configManager,
        MessageManager messageManager,
        PlaytimeService playtimeService,
        LeaderboardService leaderboardService,
        SidebarService sidebarService,
        MilestoneService milestoneService,
        PlayerLookupService playerLookupService,
        TimeParser timeParser,
        TimeFormatter timeFormatter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.playtimeService = playtimeService;
        this.leaderboardService = leaderboardService;
        this.sidebarService = sidebarService;
        this.milestoneService = milestoneService;
        this.playerLookupService = playerLookupService;
        this.timeParser = timeParser;
        this.timeFormatter = timeFormatter;
    }

    /**
     * Sends the first argument, lowercased, to its handler, and with no arguments shows the
     * sender's own playtime. Each path returns true, including the error path, so Bukkit never
     * falls back to the command's usage text.
     */
    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        try {
            if (args.length == 0) {
                return handleSelf(sender);
            }
            // Locale.ROOT keeps the match independent of the server locale, so "TOP" and "top"
            // both reach handleTop.
            String subcommand = args[0].toLowerCase(Locale.ROOT);
            return switch (subcommand) {
                case "top" -> handleTop(sender, args);
                case "check" -> handleCheck(sender, args);
                case "sidebar" -> handleSidebar(sender, args);
                case "reload" -> handleReload(sender);
                case "confirm" -> handleConfirm(sender, args);
                case "cancel" -> handleCancel(sender, args);
                case "set" -> handleModify(sender, args, ModifyMode.SET);
                case "add" -> handleModify(sender, args, ModifyMode.ADD);
                case "remove" -> handleModify(sender, args, ModifyMode.REMOVE);
                case "reset" -> handleModify(sender, args, ModifyMode.RESET);
                case "hardreset" -> handleModify(sender, args, ModifyMode.HARD_RESET);
                case "resetall" -> handleResetAll(sender, args);
                case "hardresetall" -> handleHardResetAll(sender, args);
                case "syncall" -> handleSyncAll(sender, args);
                case "board" -> handleBoard(sender, args);
                case "milestone" -> handleMilestone(sender, args);
                // An unknown subcommand shows the help list rather than an error.
                default -> sendHelp(sender);
            };
        } catch (IllegalArgumentException exception) {
            // parseTime rethrows parse failures with the "INVALID_TIME:" prefix; removing it
            // recovers the raw input, so "1x" is reported as an invalid time of "1x" and not as a
            // generic error.
            if (exception.getMessage() != null && exception.getMessage().startsWith("INVALID_TIME:")) {
                String rawInput = exception.getMessage().substring("INVALID_TIME:".length());
                messageManager.send(sender, "invalid-time", Map.of("input", rawInput));
            } else {
                // Any other IllegalArgumentException, such as a bad toggle, board size or missing
                // milestone, shows its message text, or "Unknown error" when the message is null.
                messageManager.send(sender, "command-error", Map.of("error", exception.getMessage() == null ? "Unknown error" : exception.getMessage()));
            }
            return true;
        }
    }

    /**
     * Shows the sender's own playtime; the console has no record and gets the help list instead.
     */
    private boolean handleSelf(CommandSender sender) {
        if (!sender.hasPermission("playtime.use")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (!(sender instanceof Player player)) {
            return sendHelp(sender);
        }

        // ensureCached gives a record for the player, using the current name as the name to store
        // with it.
        PlayerPlaytimeRecord record = playtimeService.ensureCached(player, player.getName());
        sendPlaytimeMessage(sender, record, true);
        return true;
    }

    private boolean handleTop(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.top")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        // Extra arguments show the usage, so "top 2" is rejected and there is no paging.
        if (args.length != 1) {
            return sendUsage(sender, "usage.top");
        }

        List<RankedPlayerRecord> entries = leaderboardService.getTopPage(1, TOP_PAGE_SIZE);
        // An empty leaderboard gets its own message so no header is sent with no rows.
        if (entries.isEmpty()) {
            messageManager.send(sender, "top-empty");
            return true;
        }

        messageManager.send(sender, "top-header");
        for (RankedPlayerRecord entry : entries) {
            messageManager.send(sender, "top-entry", buildRankPlaceholders(entry));
        }
        return true;
    }

    private boolean handleCheck(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.check")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        // Needs exactly one name; the target may be offline as long as the lookup service can
        // resolve it.
        if (args.length != 2) {
            return sendUsage(sender, "usage.check");
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[1]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[1]));
            return true;
        }

        // The resolved target's offline handle and name feed ensureCached, which may create a
        // record for a player seen for the first time.
        PlayerPlaytimeRecord record = playtimeService.ensureCached(optionalTarget.get().offlinePlayer(), optionalTarget.get().name());
        sendPlaytimeMessage(sender, record, false);
        return true;
    }

    private boolean handleSidebar(CommandSender sender, String[] args) {
        // Both forms need the toggle value, so a bare "sidebar" always shows the self usage.
        if (args.length < 2) {
            return sendUsage(sender, "usage.sidebar-self");
        }

        // Parsed before the self/other branch and before the permission checks, so a value other
        // than on, off, true or false fails with the toggle error first.
        boolean enabled = parseToggle(args[1]);
        // "sidebar <on|off>" changes only the sender's own setting and needs the playtime.sidebar
        // permission.
        if (args.length == 2) {
            if (!(sender instanceof Player player)) {
                messageManager.send(sender, "players-only");
                return true;
            }
            if (!sender.hasPermission("playtime.sidebar")) {
                messageManager.send(sender, "no-permission");
                return true;
            }

            // A PlayerTarget is built from the sender directly, with no lookup, because the sender
            // is online.
            PlayerTarget target = new PlayerTarget(player.getUniqueId(), player.getName(), player);
            playtimeService.setSidebarEnabled(target, enabled);
            // The preference is stored first so applyIfEnabled sees the new value when it shows or
            // hides the board.
            sidebarService.applyIfEnabled(player);
            messageManager.send(sender, enabled ? "sidebar-enabled" : "sidebar-disabled");
            return true;
        }

        // "sidebar <on|off> <player>" needs the separate admin permission; four or more arguments
        // show the usage.
        if (args.length != 3) {
            return sendUsage(sender, "usage.sidebar-other");
        }
        if (!sender.hasPermission("playtime.admin.sidebar")) {
            messageManager.send(sender, "no-permission");
            return true;
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[2]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[2]));
            return true;
        }

        PlayerTarget target = optionalTarget.get();
        playtimeService.setSidebarEnabled(target, enabled);
        // Only an online target gets its sidebar applied now; an offline target keeps the stored
        // value.
        if (target.offlinePlayer() instanceof Player onlineTarget) {
            sidebarService.applyIfEnabled(onlineTarget);
        }
        messageManager.send(sender, "sidebar-target-updated", Map.of("player", target.name(), "state", enabled ? "on" : "off"));
        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("playtime.admin.reload")) {
            messageManager.send(sender, "no-permission");
            return true;
        }

        // Any Throwable from the reload, errors included, is wrapped so onCommand reports it as
        // "Reload failed: " plus the deepest cause's message.
        try {
            plugin.reloadPluginState();
        } catch (Throwable throwable) {
            throw new IllegalArgumentException("Reload failed: " + rootCauseMessage(throwable));
        }

        messageManager.send(sender, "reload-success");
        return true;
    }

    /**
     * Shared handler for set, add, remove, reset and hardreset. It checks the argument count,
     * resolves the target, then either queues a hard reset confirmation or runs the change
     * straight away.
     */
    private boolean handleModify(CommandSender sender, String[] args, ModifyMode mode) {
        if (!sender.hasPermission("playtime.admin.modify")) {
            messageManager.send(sender, "no-permission");
            return true;
        }

        // reset and hardreset need only a player, so 2 arguments; set, add and remove also need a
        // time, so 3. Arguments past these are ignored.
        int requiredArgs = mode == ModifyMode.RESET || mode == ModifyMode.HARD_RESET ? 2 : 3;
        if (args.length < requiredArgs) {
            String path = switch (mode) {
                case SET -> "usage.set";
                case ADD -> "usage.add";
                case REMOVE -> "usage.remove";
                case RESET -> "usage.reset";
                case HARD_RESET -> "usage.hardreset";
            };
            return sendUsage(sender, path);
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[1]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[1]));
            return true;
        }
        PlayerTarget target = optionalTarget.get();

        // A hard reset never runs here; it is stored for the sender and runs only through confirm.
        if (mode == ModifyMode.HARD_RESET) {
            return requestHardResetConfirmation(sender, target);
        }

        // The time argument is null only for reset, which does not read it; set, add and remove
        // passed the 3-argument check, so they always get a value.
        String timeArgument = args.length >= 3 ? args[2] : null;
        return executeModify(sender, target, mode, timeArgument);
    }

    /**
     * Resets known offline players at once, with no confirm step. Accepts "resetall" or "resetall
     * offline" (any case) and shows the usage for anything else.
     */
    private boolean handleResetAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.admin.modify")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length > 2) {
            return sendUsage(sender, "usage.resetall");
        }
        if (args.length == 2 && !"offline".equalsIgnoreCase(args[1])) {
            return sendUsage(sender, "usage.resetall");
        }

        // Sidebars are refreshed afterwards because removed playtime can change the ranking the
        // online players see.
        int resetCount = playtimeService.resetKnownOfflinePlayers();
        sidebarService.refreshAll();
        messageManager.send(sender, "playtime-resetall-offline", Map.of("count", Integer.toString(resetCount)));
        return true;
    }

    /**
     * Takes the same argument forms as resetall but only queues a confirmation; the reset itself
     * runs in executeConfirmedHardResetAll.
     */
    private boolean handleHardResetAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.admin.modify")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length > 2) {
            return sendUsage(sender, "usage.hardresetall");
        }
        if (args.length == 2 && !"offline".equalsIgnoreCase(args[1])) {
            return sendUsage(sender, "usage.hardresetall");
        }
        return requestHardResetAllConfirmation(sender);
    }

    /**
     * syncall takes no arguments and only queues a confirmation; executeConfirmedSyncAll does the
     * work.
     */
    private boolean handleSyncAll(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.admin.modify")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length != 1) {
            return sendUsage(sender, "usage.syncall");
        }
        return requestSyncAllConfirmation(sender);
    }

    /**
     * One permission check covers every board subcommand; the second argument picks the handler.
     */
    private boolean handleBoard(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.admin.modify")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            return sendUsage(sender, "usage.board-root");
        }

        return switch (args[1].toLowerCase(Locale.ROOT)) {
            case "size" -> handleBoardSize(sender, args);
            case "title" -> handleBoardTitle(sender, args);
            case "add" -> handleBoardMembership(sender, args, true);
            case "remove" -> handleBoardMembership(sender, args, false);
            case "preview" -> handleBoardPreview(sender, args);
            default -> sendUsage(sender, "usage.board-root");
        };
    }

    /**
     * Sets how many entries the sidebar shows, allowing 1 to 15.
     */
    private boolean handleBoardSize(CommandSender sender, String[] args) {
        if (args.length != 3) {
            return sendUsage(sender, "usage.board-size");
        }

        // parsePositiveInt rejects non-numbers and values of 0 or less with "Invalid board size.";
        // the range check then rejects values above 15, so "16" gives the range message and "0"
        // gives the parse message.
        int requestedSize = parsePositiveInt(args[2], "Invalid board size.");
        if (requestedSize < 1 || requestedSize > 15) {
            throw new IllegalArgumentException("Board size must be between 1 and 15.");
        }

        // The new size is stored before views are reset and refreshed, so the rebuilt sidebars use
        // it.
        configManager.setVisibleEntries(requestedSize);
        sidebarService.resetViews();
        sidebarService.refreshAll();
        messageManager.send(sender, "board-size-updated", Map.of("size", Integer.toString(requestedSize)));
        return true;
    }

    /**
     * Sets the sidebar title from all remaining arguments, or restores the default title.
     */
    private boolean handleBoardTitle(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.board-title");
        }

        // Arguments are joined with single spaces, so "board title My  Server" becomes "My
        // Server", because the split drops the empty part.
        String rawTitle = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        // Only the whole title "default", in any case, restores the default; any other text goes
        // through normalizeBoardTitle.
        String normalizedTitle = "default".equalsIgnoreCase(rawTitle)
            ? ConfigManager.defaultSidebarTitle()
            : normalizeBoardTitle(rawTitle);
        configManager.setSidebarTitle(normalizedTitle);
        sidebarService.resetViews();
        sidebarService.refreshAll();
        messageManager.send(sender, "board-title-updated", Map.of("title", normalizedTitle));
        return true;
    }

    /**
     * Adds or removes one player from the leaderboard board; enabled picks the direction and the
     * usage message.
     */
    private boolean handleBoardMembership(CommandSender sender, String[] args, boolean enabled) {
        if (args.length != 3) {
            return sendUsage(sender, enabled ? "usage.board-add" : "usage.board-remove");
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[2]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[2]));
            return true;
        }

        PlayerTarget target = optionalTarget.get();
        // Only the stored flag changes; refreshAll then rebuilds every sidebar so the board shows
        // the change.
        playtimeService.setBoardEnabled(target, enabled);
        sidebarService.refreshAll();
        messageManager.send(sender, enabled ? "board-player-added" : "board-player-removed", Map.of("player", target.name()));
        return true;
    }

    /**
     * Shows the sidebar as a given viewer would see it, either as a named player or as the sender.
     */
    private boolean handleBoardPreview(CommandSender sender, String[] args) {
        if (args.length > 3) {
            return sendUsage(sender, "usage.board-preview");
        }

        // Stays null when the console gives no player name; previewFor is then called with a null
        // viewer.
        UUID viewerUuid = null;
        if (args.length == 3) {
            Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[2]);
            if (optionalTarget.isEmpty()) {
                messageManager.send(sender, "player-not-found", Map.of("input", args[2]));
                return true;
            }
            viewerUuid = optionalTarget.get().uuid();
        } else if (sender instanceof Player player) {
            viewerUuid = player.getUniqueId();
        }

        SidebarService.SidebarPreview preview = sidebarService.previewFor(viewerUuid);
        // Players get the formatted components; other senders get the plain-text title and console
        // lines from the same preview.
        if (sender instanceof Player) {
            sender.sendMessage(preview.title());
        } else {
            sender.sendMessage(preview.plainTitle());
        }
        // With no lines, only the title and the empty message are sent.
        if (preview.sidebarLines().isEmpty()) {
            messageManager.send(sender, "board-preview-empty");
            return true;
        }

        if (sender instanceof Player) {
            for (Component line : preview.sidebarLines()) {
                sender.sendMessage(line);
            }
        } else {
            for (String line : preview.consoleLines()) {
                sender.sendMessage(line);
            }
        }
        return true;
    }

    /**
     * One permission check covers every milestone subcommand; the second argument, lowercased,
     * picks the handler.
     */
    private boolean handleMilestone(CommandSender sender, String[] args) {
        if (!sender.hasPermission("playtime.admin.milestone")) {
            messageManager.send(sender, "no-permission");
            return true;
        }
        if (args.length < 2) {
            return sendUsage(sender, "usage.milestone-root");
        }

        String sub = args[1].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "list" -> handleMilestoneList(sender);
            case "create" -> handleMilestoneCreate(sender, args);
            case "delete" -> handleMilestoneDelete(sender, args);
            case "enable" -> handleMilestoneBooleanUpdate(sender, args, "enable");
            case "repeatable" -> handleMilestoneBooleanUpdate(sender, args, "repeatable");
            case "setitem" -> handleMilestoneSetItem(sender, args);
            case "clearitem" -> handleMilestoneClearItem(sender, args);
            case "listitems" -> handleMilestoneListItems(sender, args);
            case "addcommand" -> handleMilestoneAddCommand(sender, args);
            case "clearcommands" -> handleMilestoneClearCommands(sender, args);
            case "preview" -> handleMilestonePreview(sender, args);
            case "give" -> handleMilestoneGive(sender, args);
            case "resetplayer" -> handleMilestoneResetPlayer(sender, args);
            case "setmessage" -> handleMilestoneSetMessage(sender, args);
            case "clearmessage" -> handleMilestoneClearMessage(sender, args);
            case "setbroadcast" -> handleMilestoneSetBroadcast(sender, args);
            case "clearbroadcast" -> handleMilestoneClearBroadcast(sender, args);
            default -> sendUsage(sender, "usage.milestone-root");
        };
    }

    /**
     * Lists each milestone with its threshold shown both as short formatted time and as raw ticks,
     * plus its enabled and repeatable flags.
     */
    private boolean handleMilestoneList(CommandSender sender) {
        List<MilestoneDefinition> milestones = milestoneService.listMilestones();
        if (milestones.isEmpty()) {
            messageManager.send(sender, "milestone-list-empty");
            return true;
        }
        messageManager.send(sender, "milestone-list-header");
        for (MilestoneDefinition milestone : milestones) {
            messageManager.send(sender, "milestone-list-entry", Map.of(
                "id", milestone.id(),
                "time", timeFormatter.formatShort(milestone.thresholdTicks()),
                "ticks", Long.toString(milestone.thresholdTicks()),
                "enabled", Boolean.toString(milestone.enabled()),
                "repeatable", Boolean.toString(milestone.repeatable())
            ));
        }
        return true;
    }

    /**
     * Creates a milestone from an id and a time; a bad time raises the INVALID_TIME error handled
     * in onCommand.
     */
    private boolean handleMilestoneCreate(CommandSender sender, String[] args) {
        if (args.length < 4) {
            return sendUsage(sender, "usage.milestone-create");
        }
        MilestoneDefinition milestone = milestoneService.createMilestone(args[2], parseTime(args[3]));
        messageManager.send(sender, "milestone-created", Map.of(
            "id", milestone.id(),
            "time", timeFormatter.formatShort(milestone.thresholdTicks())
        ));
        return true;
    }

    private boolean handleMilestoneDelete(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-delete");
        }
        // deleteMilestone reports whether anything was removed; false means no milestone matched
        // the id.
        if (!milestoneService.deleteMilestone(args[2])) {
            messageManager.send(sender, "milestone-not-found", Map.of("id", args[2]));
            return true;
        }
        // The success reply shows the id lowercased, while the not-found reply shows it as typed.
        messageManager.send(sender, "milestone-deleted", Map.of("id", args[2].toLowerCase(Locale.ROOT)));
        return true;
    }

    /**
     * Shared by enable and repeatable; type picks both the usage message and which service setter
     * runs.
     */
    private boolean handleMilestoneBooleanUpdate(CommandSender sender, String[] args, String type) {
        if (args.length < 4) {
            return sendUsage(sender, "enable".equals(type) ? "usage.milestone-enable" : "usage.milestone-repeatable");
        }

        // Parsed before any update so an invalid value changes no milestone; only "true" or
        // "false", in any case, are accepted.
        boolean value = parseBooleanStrict(args[3]);
        // The id may be "all", which applyMilestoneUpdate expands to every milestone.
        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneId -> "enable".equals(type)
            ? milestoneService.setEnabled(milestoneId, value)
            : milestoneService.setRepeatable(milestoneId, value));
        sendMilestoneUpdateResult(sender, updatedMilestones, type, Boolean.toString(value));
        return true;
    }

    /**
     * Adds the item held in the player's main hand as a reward item; only a player has a hand to
     * read, so other senders get players-only.
     */
    private boolean handleMilestoneSetItem(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            messageManager.send(sender, "players-only");
            return true;
        }
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-setitem");
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // An empty hand has type AIR and is refused before any milestone is touched.
        if (item.getType() == Material.AIR) {
            messageManager.send(sender, "milestone-no-held-item");
            return true;
        }

        // With "all", the same held ItemStack is passed to addRewardItem for each milestone in
        // turn.
        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneId -> milestoneService.addRewardItem(milestoneId, item));
        sendMilestoneUpdateResult(sender, updatedMilestones, "items", "added " + item.getType().name());
        return true;
    }

    private boolean handleMilestoneClearItem(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-clearitem");
        }

        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneService::clearRewardItems);
        sendMilestoneUpdateResult(sender, updatedMilestones, "items", "cleared");
        return true;
    }

    /**
     * Sends the service's reward item lines, read as markup, for a single milestone; "all" is not
     * expanded here.
     */
    private boolean handleMilestoneListItems(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-listitems");
        }

        Optional<MilestoneDefinition> optionalMilestone = milestoneService.getMilestone(args[2]);
        if (optionalMilestone.isEmpty()) {
            messageManager.send(sender, "milestone-not-found", Map.of("id", args[2]));
            return true;
        }

        for (String line : milestoneService.buildRewardItemLines(optionalMilestone.get())) {
            sender.sendMessage(messageManager.componentFromRaw(line, Map.of()));
        }
        return true;
    }

    /**
     * Adds a reward command whose run type comes from the third argument and whose text is every
     * argument after it.
     */
    private boolean handleMilestoneAddCommand(CommandSender sender, String[] args) {
        if (args.length < 5) {
            return sendUsage(sender, "usage.milestone-addcommand");
        }

        // fromInput handles the run type text; tab completion offers "console" and "player".
        RewardExecutionType type = RewardExecutionType.fromInput(args[3]);
        // One leading slash is removed, so "/say hi" is stored as "say hi"; later slashes stay as
        // they are.
        String command = String.join(" ", Arrays.copyOfRange(args, 4, args.length)).replaceFirst("^/", "");
        RewardCommand rewardCommand = new RewardCommand(type, command);

        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneId -> milestoneService.addCommand(milestoneId, rewardCommand));
        sendMilestoneUpdateResult(sender, updatedMilestones, "command", command);
        return true;
    }

    private boolean handleMilestoneClearCommands(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-clearcommands");
        }

        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneService::clearCommands);
        sendMilestoneUpdateResult(sender, updatedMilestones, "commands", "cleared");
        return true;
    }

    /**
     * Shows the service's preview lines for one milestone; like listitems, it does not expand
     * "all".
     */
    private boolean handleMilestonePreview(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-preview");
        }

        Optional<MilestoneDefinition> optionalMilestone = milestoneService.getMilestone(args[2]);
        if (optionalMilestone.isEmpty()) {
            messageManager.send(sender, "milestone-not-found", Map.of("id", args[2]));
            return true;
        }

        for (String line : milestoneService.buildPreviewLines(optionalMilestone.get())) {
            sender.sendMessage(messageManager.componentFromRaw(line, Map.of()));
        }
        return true;
    }

    /**
     * Grants a milestone to an online player by hand. The player is resolved first, then the
     * milestone, and the online check comes last.
     */
    private boolean handleMilestoneGive(CommandSender sender, String[] args) {
        if (args.length < 4) {
            return sendUsage(sender, "usage.milestone-give");
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[2]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[2]));
            return true;
        }

        Optional<MilestoneDefinition> optionalMilestone = milestoneService.getMilestone(args[3]);
        if (optionalMilestone.isEmpty()) {
            messageManager.send(sender, "milestone-not-found", Map.of("id", args[3]));
            return true;
        }

        // An offline target resolves but cannot receive rewards here, so it gets a separate
        // message.
        if (!(optionalTarget.get().offlinePlayer() instanceof Player targetPlayer)) {
            messageManager.send(sender, "player-must-be-online", Map.of("player", optionalTarget.get().name()));
            return true;
        }

        // The current active ticks go to giveMilestone; a false result is reported as already
        // claimed.
        PlayerPlaytimeRecord record = playtimeService.ensureCached(targetPlayer, targetPlayer.getName());
        boolean granted = milestoneService.giveMilestone(targetPlayer, optionalMilestone.get(), record.activeTicks());
        if (!granted) {
            messageManager.send(sender, "milestone-already-claimed", Map.of(
                "player", targetPlayer.getName(),
                "id", optionalMilestone.get().id()
            ));
            return true;
        }
        messageManager.send(sender, "milestone-given", Map.of(
            "player", targetPlayer.getName(),
            "id", optionalMilestone.get().id()
        ));
        return true;
    }

    /**
     * Clears a player's milestone progress, either for one id or for all milestones when the
     * fourth argument is "all".
     */
    private boolean handleMilestoneResetPlayer(CommandSender sender, String[] args) {
        if (args.length < 4) {
            return sendUsage(sender, "usage.milestone-resetplayer");
        }

        Optional<PlayerTarget> optionalTarget = playerLookupService.resolve(args[2]);
        if (optionalTarget.isEmpty()) {
            messageManager.send(sender, "player-not-found", Map.of("input", args[2]));
            return true;
        }

        PlayerTarget target = optionalTarget.get();
        // "all" is checked first, so a milestone whose id is "all" cannot be reset on its own
        // through this command.
        if ("all".equalsIgnoreCase(args[3])) {
            milestoneService.resetAllPlayerProgress(target.uuid());
            messageManager.send(sender, "milestone-player-reset-all", Map.of("player", target.name()));
            return true;
        }

        // The id goes to the service as typed; the reply shows it lowercased.
        milestoneService.resetPlayerProgress(target.uuid(), args[3]);
        messageManager.send(sender, "milestone-player-reset", Map.of("player", target.name(), "id", args[3].toLowerCase(Locale.ROOT)));
        return true;
    }

    /**
     * Stores a custom player message built from every argument after the milestone id.
     */
    private boolean handleMilestoneSetMessage(CommandSender sender, String[] args) {
        if (args.length < 4) {
            return sendUsage(sender, "usage.milestone-setmessage");
        }

        // Text with no "<" gets a green tag in front, so "Well done" is stored as "<green>Well
        // done".
        String message = normalizePlayerMessage(String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneId -> milestoneService.setPlayerMessage(milestoneId, message));
        sendMilestoneUpdateResult(sender, updatedMilestones, "message", "custom");
        return true;
    }

    /**
     * Clears the custom player message; the reply shows the value as "default".
     */
    private boolean handleMilestoneClearMessage(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-clearmessage");
        }

        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneService::clearPlayerMessage);
        sendMilestoneUpdateResult(sender, updatedMilestones, "message", "default");
        return true;
    }

    /**
     * Stores a custom broadcast; text with no "<" gets a yellow tag in front.
     */
    private boolean handleMilestoneSetBroadcast(CommandSender sender, String[] args) {
        if (args.length < 4) {
            return sendUsage(sender, "usage.milestone-setbroadcast");
        }

        String broadcast = normalizeBroadcastMessage(String.join(" ", Arrays.copyOfRange(args, 3, args.length)));
        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneId -> milestoneService.setBroadcastMessage(milestoneId, broadcast));
        sendMilestoneUpdateResult(sender, updatedMilestones, "broadcast", "custom");
        return true;
    }

    private boolean handleMilestoneClearBroadcast(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sendUsage(sender, "usage.milestone-clearbroadcast");
        }

        List<MilestoneDefinition> updatedMilestones = applyMilestoneUpdate(args[2], milestoneService::clearBroadcastMessage);
        sendMilestoneUpdateResult(sender, updatedMilestones, "broadcast", "default");
        return true;
    }

    /**
     * Fills the playtime placeholders for total, active and AFK time as raw ticks and exact
     * formatted time, then sends the self or other template.
     */
    private void sendPlaytimeMessage(CommandSender sender, PlayerPlaytimeRecord record, boolean self) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("player", record.lastKnownName());
        placeholders.put("total_ticks", Long.toString(record.totalTicks()));
        // Whether exact times include seconds is read from the current settings on every call, so
        // a reload takes effect at once.
        placeholders.put("total_time", timeFormatter.formatExact(record.totalTicks(), configManager.settings().formatting().exactTimeShowSeconds()));
        placeholders.put("active_ticks", Long.toString(record.activeTicks()));
        placeholders.put("active_time", timeFormatter.formatExact(record.activeTicks(), configManager.settings().formatting().exactTimeShowSeconds()));
        placeholders.put("afk_ticks", Long.toString(record.afkTicks()));
        placeholders.put("afk_time", timeFormatter.formatExact(record.afkTicks(), configManager.settings().formatting().exactTimeShowSeconds()));
        // The rank is "-" when the leaderboard has no ranked entry for this player.
        placeholders.put("rank", leaderboardService.getRankedPlayer(record.uuid()).map(rank -> Integer.toString(rank.rank())).orElse("-"));

        messageManager.send(sender, self ? "playtime-self" : "playtime-other", placeholders);
    }

    /**
     * Builds one top row from the record's active ticks, not total ticks, so AFK time does not
     * count toward the shown time.
     */
    private Map<String, String> buildRankPlaceholders(RankedPlayerRecord entry) {
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("rank", Integer.toString(entry.rank()));
        placeholders.put("name", entry.record().lastKnownName());
        placeholders.put("time", timeFormatter.formatShort(entry.record().activeTicks()));
        placeholders.put("ticks", Long.toString(entry.record().activeTicks()));
        return placeholders;
    }

    /**
     * Each help line is read as markup with no placeholders; returns true so callers can return it
     * directly.
     */
    private boolean sendHelp(CommandSender sender) {
        for (String line : messageManager.stringList("help")) {
            sender.sendMessage(messageManager.componentFromRaw(line, Map.of()));
        }
        return true;
    }

    /**
     * Sends a list of usage lines from the message file; returns true for the same reason as
     * sendHelp.
     */
    private boolean sendUsage(CommandSender sender, String usagePath) {
        messageManager.sendList(sender, usagePath);
        return true;
    }

    /**
     * Runs updater on one milestone id, or on every existing milestone when the id is "all" in any
     * case. Returns the updated definitions in the same order as listMilestones.
     */
    private List<MilestoneDefinition> applyMilestoneUpdate(String rawMilestoneId, Function<String, MilestoneDefinition> updater) {
        if (!"all".equalsIgnoreCase(rawMilestoneId)) {
            // A single id goes to the updater unchecked, so an unknown id fails however the
            // service handles it, not here.
            return List.of(updater.apply(rawMilestoneId));
        }

        List<String> milestoneIds = milestoneIds();
        if (milestoneIds.isEmpty()) {
            // "all" with no milestones is an error, not a silent success that updates zero
            // entries.
            throw new IllegalArgumentException("No milestones have been created.");
        }

        List<MilestoneDefinition> updatedMilestones = new ArrayList<>(milestoneIds.size());
        for (String milestoneId : milestoneIds) {
            updatedMilestones.add(updater.apply(milestoneId));
        }
        // The result is returned as an unmodifiable copy.
        return List.copyOf(updatedMilestones);
    }

    /**
     * One result gets the single-milestone message with its id. Any other size gets the count
     * message, so "all" with 3 milestones reports a count of 3, while "all" with exactly 1 uses
     * the single message.
     */
    private void sendMilestoneUpdateResult(CommandSender sender, List<MilestoneDefinition> updatedMilestones, String field, String value) {
        if (updatedMilestones.size() == 1) {
            messageManager.send(sender, "milestone-updated", Map.of(
                "id", updatedMilestones.get(0).id(),
                "field", field,
                "value", value
            ));
            return;
        }

        messageManager.send(sender, "milestone-updated-all", Map.of(
            "count", Integer.toString(updatedMilestones.size()),
            "field", field,
            "value", value
        ));
    }

    /**
     * Text containing any "<" is treated as already formatted and left alone; the three normalize
     * methods differ only in the default colour tag they add.
     */
    private String normalizePlayerMessage(String raw) {
        return raw.contains("<") ? raw : "<green>" + raw;
    }

    private String normalizeBroadcastMessage(String raw) {
        return raw.contains("<") ? raw : "<yellow>" + raw;
    }

    /**
     * "My Server" becomes "<gold>My Server", while "<red>My Server" stays unchanged.
     */
    private String normalizeBoardTitle(String raw) {
        return raw.contains("<") ? raw : "<gold>" + raw;
    }

    /**
     * Turns any parse failure into the INVALID_TIME: form that onCommand recognises, keeping the
     * raw input; the original message is dropped.
     */
    private long parseTime(String input) {
        try {
            return timeParser.parseToTicks(input);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("INVALID_TIME:" + input);
        }
    }

    /**
     * Throws the given message both for a number of 0 or less and for text that is not an integer,
     * such as "abc" or "99999999999".
     */
    private int parsePositiveInt(String raw, String message) {
        try {
            int value = Integer.parseInt(raw);
            if (value <= 0) {
                throw new IllegalArgumentException(message);
            }
            return value;
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Accepts on or true and off or false in any case; anything else throws and is reported
     * through onCommand.
     */
    private boolean parseToggle(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "on", "true" -> true;
            case "off", "false" -> false;
            default -> throw new IllegalArgumentException("Value must be on or off.");
        };
    }

    /**
     * Used for milestone flags and accepts only true or false, not on or off.
     */
    private boolean parseBooleanStrict(String raw) {
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            default -> throw new IllegalArgumentException("Value must be true or false.");
        };
    }

    /**
     * Suggests completions for the argument being typed, based on the subcommand already given.
     * Root choices depend on permissions; deeper choices mostly do not, except the player name for
     * sidebar.
     */
    @Override
    public @Nullable List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // Each root choice appears only when the sender holds the permission its handler checks;
        // the modify permission brings the whole admin group, including confirm and cancel.
        if (args.length == 1) {
            List<String> choices = new ArrayList<>();
            if (sender.hasPermission("playtime.top")) {
                choices.add("top");
            }
            if (sender.hasPermission("playtime.check")) {
                choices.add("check");
            }
            if (sender.hasPermission("playtime.sidebar")) {
                choices.add("sidebar");
            }
            if (sender.hasPermission("playtime.admin.reload")) {
                choices.add("reload");
            }
            if (sender.hasPermission("playtime.admin.modify")) {
                choices.addAll(List.of("confirm", "cancel", "set", "add", "remove", "reset", "hardreset", "resetall", "hardresetall", "syncall", "board"));
            }
            if (sender.hasPermission("playtime.admin.milestone")) {
                choices.add("milestone");
            }
            return filterPrefix(choices, args[0]);
        }

        String primary = args[0].toLowerCase(Locale.ROOT);
        // Player-name subcommands complete only their second argument from names matching the
        // partial input.
        if (List.of("check", "set", "add", "remove", "reset", "hardreset").contains(primary) && args.length == 2) {
            return filterPrefix(playtimeService.suggestPlayerNames(args[1]), args[1]);
        }
        if ("resetall".equals(primary) && args.length == 2) {
            return filterPrefix(List.of("offline"), args[1]);
        }
        if ("hardresetall".equals(primary) && args.length == 2) {
            return filterPrefix(List.of("offline"), args[1]);
        }
        // Any sender is offered on and off, but the target-name slot is offered only with the
        // admin sidebar permission.
        if ("sidebar".equals(primary)) {
            if (args.length == 2) {
                return filterPrefix(List.of("on", "off"), args[1]);
            }
            if (args.length == 3 && sender.hasPermission("playtime.admin.sidebar")) {
                return filterPrefix(playtimeService.suggestPlayerNames(args[2]), args[2]);
            }
        }
        if ("board".equals(primary)) {
            if (args.length == 2) {
                return filterPrefix(List.of("size", "title", "add", "remove", "preview"), args[1]);
            }
            if (args.length == 3 && "size".equalsIgnoreCase(args[1])) {
                // Offers "1" to "15", matching the range handleBoardSize accepts.
                return filterPrefix(Stream.iterate(1, value -> value + 1).limit(15).map(String::valueOf).toList(), args[2]);
            }
            if (args.length == 3 && "title".equalsIgnoreCase(args[1])) {
                return filterPrefix(List.of("default"), args[2]);
            }
            if (args.length == 3 && List.of("add", "remove", "preview").contains(args[1].toLowerCase(Locale.ROOT))) {
                return filterPrefix(playtimeService.suggestPlayerNames(args[2]), args[2]);
            }
        }
        if ("milestone".equals(primary)) {
            if (args.length == 2) {
                return filterPrefix(List.of(
                    "list", "create", "delete", "enable", "repeatable", "setitem", "clearitem", "listitems",
                    "addcommand", "clearcommands", "preview", "give", "resetplayer", "setmessage",
                    "clearmessage", "setbroadcast", "clearbroadcast"
                ), args[1]);
            }

            String sub = args[1].toLowerCase(Locale.ROOT);
            // Subcommands that take a milestone id as their third argument complete it from the
            // current milestones.
            if (List.of("delete", "enable", "repeatable", "setitem", "clearitem", "listitems", "addcommand", "clearcommands", "preview", "setmessage", "clearmessage", "setbroadcast", "clearbroadcast").contains(sub) && args.length == 3) {
                List<String> milestoneIds = new ArrayList<>(milestoneIds());
                // "all" is added only for subcommands whose handler goes through
                // applyMilestoneUpdate; delete, listitems and preview look up a single id and get
                // no "all".
                if (List.of("enable", "repeatable", "setitem", "clearitem", "addcommand", "clearcommands", "setmessage", "clearmessage", "setbroadcast", "clearbroadcast").contains(sub)) {
                    milestoneIds.add("all");
                }
                return filterPrefix(milestoneIds, args[2]);
            }
            // give takes the player third and the milestone fourth, the reverse of the other
            // milestone subcommands.
            if ("give".equals(sub)) {
                if (args.length == 3) {
                    return filterPrefix(playtimeService.suggestPlayerNames(args[2]), args[2]);
                }
                if (args.length == 4) {
                    return filterPrefix(milestoneIds(), args[3]);
                }
            }
            if (("enable".equals(sub) || "repeatable".equals(sub)) && args.length == 4) {
                return filterPrefix(List.of("true", "false"), args[3]);
            }
            if ("addcommand".equals(sub) && args.length == 4) {
                return filterPrefix(List.of("console", "player"), args[3]);
            }
            if ("resetplayer".equals(sub)) {
                if (args.length == 3) {
                    return filterPrefix(playtimeService.suggestPlayerNames(args[2]), args[2]);
                }
                if (args.length == 4) {
                    // resetplayer handles "all" itself, so it is offered beside the milestone ids.
                    List<String> milestoneIds = new ArrayList<>(milestoneIds());
                    milestoneIds.add("all");
                    return filterPrefix(milestoneIds, args[3]);
                }
            }
        }
        // Anything else gets an empty list, which suggests nothing rather than falling back to
        // Bukkit's default.
        return List.of();
    }

    /**
     * Milestone ids in the order listMilestones returns them.
     */
    private List<String> milestoneIds() {
        return milestoneService.listMilestones().stream().map(MilestoneDefinition::id).toList();
    }

    /**
     * Case-insensitive prefix match that keeps the value's original case; an empty input matches
     * every value.
     */
    private List<String> filterPrefix(List<String> values, String input) {
        String normalized = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(normalized)).toList();
    }

    /**
     * Walks the cause chain to the deepest cause; the self-cause check stops a throwable that
     * names itself as cause from looping forever.
     */
    private String rootCauseMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        // A null or blank message falls back to the exception's simple class name, so the reply is
        // never empty.
        return current.getMessage() == null || current.getMessage().isBlank()
            ? current.getClass().getSimpleName()
            : current.getMessage();
    }

    /**
     * Runs the sender's pending action, if any. It sees only the entry stored under this sender's
     * own key.
     */
    private boolean handleConfirm(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return sendUsage(sender, "usage.confirm");
        }

        String senderKey = confirmationSenderKey(sender);
        // The entry is removed before the expiry check, so an expired request is discarded and a
        // second confirm reports none pending.
        PendingConfirmation pending = pendingConfirmations.remove(senderKey);
        if (pending == null) {
            messageManager.send(sender, "confirm-pending-none");
            return true;
        }
        // Expiry is inclusive: a confirm at exactly expiresAtMs still runs, and one a millisecond
        // later does not.
        if (System.currentTimeMillis() > pending.expiresAtMs()) {
            messageManager.send(sender, "confirm-pending-expired");
            return true;
        }

        // The stored type decides the action; only a player hard reset carries a target.
        return switch (pending.type()) {
            case HARD_RESET_PLAYER -> executeConfirmedHardReset(sender, pending);
            case HARD_RESET_ALL_OFFLINE -> executeConfirmedHardResetAll(sender);
            case SYNC_ALL -> executeConfirmedSyncAll(sender);
        };
    }

    /**
     * Drops any pending action for the sender; the cancelled message is sent even when nothing was
     * pending.
     */
    private boolean handleCancel(CommandSender sender, String[] args) {
        if (args.length != 1) {
            return sendUsage(sender, "usage.cancel");
        }
        pendingConfirmations.remove(confirmationSenderKey(sender));
        messageManager.send(sender, "confirm-cancelled");
        return true;
    }

    /**
     * Applies one playtime change and reports the updated record. Only SET, ADD and REMOVE read
     * timeInput, so it may be null for the two reset modes.
     */
    private boolean executeModify(CommandSender sender, PlayerTarget target, ModifyMode mode, @Nullable String timeInput) {
        PlayerPlaytimeRecord updated = switch (mode) {
            case SET -> playtimeService.setPlaytime(target, parseTime(timeInput));
            case ADD -> playtimeService.addPlaytime(target, parseTime(timeInput));
            case REMOVE -> playtimeService.removePlaytime(target, parseTime(timeInput));
            case RESET -> playtimeService.resetPlaytime(target);
            case HARD_RESET -> playtimeService.hardResetPlaytime(target);
        };

        // Sidebars are refreshed for everyone because one player's change can move ranks on every
        // board.
        sidebarService.refreshAll();
        // Milestones are checked only for an online target, using the updated active ticks, so
        // added time can trigger rewards at once.
        if (target.offlinePlayer() instanceof Player onlineTarget) {
            milestoneService.evaluatePlayer(onlineTarget, updated.activeTicks());
        }

        // The reply is a list template with both raw and formatted times, plus the mode name
        // lowercased, for example "hard_reset".
        messageManager.sendList(sender, "playtime-modified", Map.of(
            "player", updated.lastKnownName(),
            "total_ticks", Long.toString(updated.totalTicks()),
            "total_time", timeFormatter.formatExact(updated.totalTicks(), configManager.settings().formatting().exactTimeShowSeconds()),
            "active_ticks", Long.toString(updated.activeTicks()),
            "active_time", timeFormatter.formatExact(updated.activeTicks(), configManager.settings().formatting().exactTimeShowSeconds()),
            "afk_ticks", Long.toString(updated.afkTicks()),
            "afk_time", timeFormatter.formatExact(updated.afkTicks(), configManager.settings().formatting().exactTimeShowSeconds()),
            "action", mode.name().toLowerCase(Locale.ROOT)
        ));
        return true;
    }

    /**
     * Stores a hard reset for this target under the sender's key with an expiry 30 seconds ahead,
     * replacing any earlier pending action, then tells the sender how long they have.
     */
    private boolean requestHardResetConfirmation(CommandSender sender, PlayerTarget target) {
        pendingConfirmations.put(confirmationSenderKey(sender), new PendingConfirmation(
            ConfirmationType.HARD_RESET_PLAYER,
            target.uuid(),
            target.name(),
            System.currentTimeMillis() + CONFIRMATION_WINDOW_MS
        ));
        messageManager.send(sender, "confirm-required-hardreset", Map.of(
            "player", target.name(),
            "seconds", Long.toString(TimeUnit.MILLISECONDS.toSeconds(CONFIRMATION_WINDOW_MS))
        ));
        return true;
    }

    /**
     * Stores a pending hard reset of offline players with no target; the count is worked out only
     * when confirmed.
     */
    private boolean requestHardResetAllConfirmation(CommandSender sender) {
        pendingConfirmations.put(confirmationSenderKey(sender), new PendingConfirmation(
            ConfirmationType.HARD_RESET_ALL_OFFLINE,
            null,
            null,
            System.currentTimeMillis() + CONFIRMATION_WINDOW_MS
        ));
        messageManager.send(sender, "confirm-required-hardresetall", Map.of(
            "seconds", Long.toString(TimeUnit.MILLISECONDS.toSeconds(CONFIRMATION_WINDOW_MS))
        ));
        return true;
    }

    /**
     * Stores a pending vanilla sync with no target, replacing any earlier pending action from the
     * same sender.
     */
    private boolean requestSyncAllConfirmation(CommandSender sender) {
        pendingConfirmations.put(confirmationSenderKey(sender), new PendingConfirmation(
            ConfirmationType.SYNC_ALL,
            null,
            null,
            System.currentTimeMillis() + CONFIRMATION_WINDOW_MS
        ));
        messageManager.send(sender, "confirm-required-syncall", Map.of(
            "seconds", Long.toString(TimeUnit.MILLISECONDS.toSeconds(CONFIRMATION_WINDOW_MS))
        ));
        return true;
    }

    /**
     * Rebuilds the target from the stored UUID and name so the confirmed reset runs through the
     * same executeModify path as the other modes.
     */
    private boolean executeConfirmedHardReset(CommandSender sender, PendingConfirmation pending) {
        // A HARD_RESET_PLAYER entry is always created with both values, so null here means the
        // entry does not match its type.
        if (pending.targetUuid() == null || pending.targetName() == null) {
            throw new IllegalArgumentException("Missing hard reset target.");
        }

        // The server gives an OfflinePlayer for the UUID; executeModify then checks milestones
        // only when that object is an online Player.
        OfflinePlayer offlinePlayer = plugin.getServer().getOfflinePlayer(pending.targetUuid());
        PlayerTarget target = new PlayerTarget(pending.targetUuid(), pending.targetName(), offlinePlayer);
        return executeModify(sender, target, ModifyMode.HARD_RESET, null);
    }

    /**
     * Hard resets known offline players, refreshes all sidebars and reports how many records were
     * reset.
     */
    private boolean executeConfirmedHardResetAll(CommandSender sender) {
        int resetCount = playtimeService.hardResetKnownOfflinePlayers();
        sidebarService.refreshAll();
        messageManager.send(sender, "playtime-hardresetall-offline", Map.of("count", Integer.toString(resetCount)));
        return true;
    }

    /**
     * Syncs known players' playtime to vanilla statistics, then re-checks milestones for online
     * players because their active ticks may have changed.
     */
    private boolean executeConfirmedSyncAll(CommandSender sender) {
        PlaytimeService.VanillaSyncSummary summary = playtimeService.syncKnownPlayersToVanilla();
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            // An online player with no record is skipped.
            playtimeService.getRecord(onlinePlayer.getUniqueId())
                .ifPresent(record -> milestoneService.evaluatePlayer(onlinePlayer, record.activeTicks()));
        }
        // Sidebars are refreshed after the milestone checks; the reply gives both processed and
        // changed counts from the summary.
        sidebarService.refreshAll();
        messageManager.send(sender, "playtime-syncall", Map.of(
            "count", Integer.toString(summary.processedCount()),
            "changed", Integer.toString(summary.changedCount())
        ));
        return true;
    }

    /**
     * Players are keyed by UUID so a pending action follows them across name changes; other
     * senders are keyed by lowercased name, so the console becomes "sender:console".
     */
    private String confirmationSenderKey(CommandSender sender) {
        if (sender instanceof Player player) {
            return "player:" + player.getUniqueId();
        }
        return "sender:" + sender.getName().toLowerCase(Locale.ROOT);
    }
}
