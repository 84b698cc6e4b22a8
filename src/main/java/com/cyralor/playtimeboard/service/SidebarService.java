/*
 * Builds each online player's sidebar leaderboard and keeps one cached view per player. The
 * sidebar shows the top playtime entries, plus an optional online-count line and an optional line
 * with the viewer's own rank. refreshAll and refreshViewer re-post themselves to the server main
 * thread before touching scoreboards. Whenever the global switch, the sidebar switch or the
 * player's own toggle is off, the cached view is dropped and the player gets the main scoreboard
 * back. previewFor builds the same lines without a player. It also adds a plain-text console
 * version whose dot leaders are padded by character count instead of font pixels.
 */
package com.cyralor.playtimeboard.service;

import com.cyralor.playtimeboard.PlaytimeBoardPlugin;
import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.model.RankedPlayerRecord;
import com.cyralor.playtimeboard.scoreboard.ScoreNumberFormatter;
import com.cyralor.playtimeboard.scoreboard.SidebarView;
import com.cyralor.playtimeboard.util.MinecraftFontWidth;
import com.cyralor.playtimeboard.util.PlaceholderUtil;
import com.cyralor.playtimeboard.util.TimeFormatter;
import com.cyralor.playtimeboard.util.VersionSupport;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public final class SidebarService {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final PlainTextComponentSerializer PLAIN_TEXT = PlainTextComponentSerializer.plainText();
    /**
     * Pixel width of three dots; this is the smallest gap allowed between a name column and its
     * time value.
     */
    private static final int MIN_LEADER_PIXELS = MinecraftFontWidth.width("...");

    private final PlaytimeBoardPlugin plugin;
    private final ConfigManager configManager;
    private final PlaytimeService playtimeService;
    private final LeaderboardService leaderboardService;
    private final TimeFormatter timeFormatter;
    private final VersionSupport versionSupport;
    /**
     * An entry exists only while the sidebar is shown to that player; hide, shutdown and
     * resetViews remove entries.
     */
    private final Map<UUID, SidebarView> views = new ConcurrentHashMap<>();

    public SidebarService(
            PlaytimeBoardPlugin plugin,
            ConfigManager configManager,
            PlaytimeService playtimeService,
            LeaderboardService leaderboardService,
            TimeFormatter timeFormatter,
            VersionSupport versionSupport
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.playtimeService = playtimeService;
        this.leaderboardService = leaderboardService;
        this.timeFormatter = timeFormatter;
        this.versionSupport = versionSupport;
    }

    /**
     * Unlike refreshViewer, this does not switch threads on the hide path, so callers should
     * already be on the main thread.
     */
    public void applyIfEnabled(Player player) {
        if (!shouldShowTo(player)) {
            hide(player);
            return;
        }

        refreshViewer(player);
    }

    public void refreshAll() {
        // Calls from other threads are queued as a main-thread task so that all scoreboard access
        // happens there.
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, this::refreshAll);
            return;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            applyIfEnabled(player);
        }
    }

    public void refreshViewer(Player player) {
        if (!Bukkit.isPrimaryThread()) {
            Bukkit.getScheduler().runTask(plugin, () -> refreshViewer(player));
            return;
        }

        // Checked again here because the settings or the player's toggle may have changed between
        // scheduling and running.
        if (!shouldShowTo(player)) {
            hide(player);
            return;
        }

        // The score formatter and the first title are fixed when the view is created. A change to
        // hideScoreNumbersWhenSupported therefore only takes effect after the view is removed, for
        // example by resetViews.
        SidebarView view = views.computeIfAbsent(
                player.getUniqueId(),
                ignored -> new SidebarView(player, scoreNumberFormatter(), titleComponent())
        );
        view.applyTo(player);
        // The title is passed again on every render, so title changes in the config show up on the
        // next refresh without rebuilding the view.
        view.render(titleComponent(), buildLines(player.getUniqueId()));
    }

    /**
     * Resets to the main scoreboard even when the player had no cached view.
     */
    public void hide(Player player) {
        views.remove(player.getUniqueId());
        player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
    }

    /**
     * Only players who had a view are reset, so other online players keep whatever scoreboard they
     * have. Clearing afterwards also drops entries for players who are already offline.
     */
    public void shutdown() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (views.containsKey(player.getUniqueId())) {
                player.setScoreboard(Bukkit.getScoreboardManager().getMainScoreboard());
            }
        }

        views.clear();
    }

    /**
     * After this, the next refresh of each player builds a fresh view with the current formatter
     * and title.
     */
    public void resetViews() {
        shutdown();
    }

    private boolean shouldShowTo(Player player) {
        return configManager.settings().general().enabled()
                && configManager.settings().sidebar().enabled()
                && playtimeService.isSidebarEnabled(player.getUniqueId());
    }

    private Component titleComponent() {
        return MINI_MESSAGE.deserialize(configManager.settings().sidebar().title());
    }

    /**
     * A null viewer yields "-" on the rank line. Scoreboards are not touched.
     */
    public SidebarPreview previewFor(@Nullable UUID viewerUuid) {
        Component title = titleComponent();
        List<Component> sidebarLines = buildLines(viewerUuid);
        return new SidebarPreview(
                title,
                PLAIN_TEXT.serialize(title),
                sidebarLines,
                buildConsolePreviewLines(sidebarLines)
        );
    }

    private ScoreNumberFormatter scoreNumberFormatter() {
        return versionSupport.createScoreNumberFormatter(
                configManager.settings().sidebar().hideScoreNumbersWhenSupported()
        );
    }

    /**
     * The lines come in a fixed order: rank entries first, then the online-count line, then the
     * viewer-rank line. Each enabled extra line is counted in maxRankLinesPerPage.
     */
    private List<Component> buildLines(@Nullable UUID viewerUuid) {
        int visibleRanks = maxRankLinesPerPage();
        List<RankedPlayerRecord> rankedEntries = leaderboardService.getTopEntries(visibleRanks);
        // The time column starts at the widest left column plus the three-dot minimum, so every
        // time value lines up. With no entries the offset is just MIN_LEADER_PIXELS.
        int timeColumnOffset = rankedEntries.stream()
                .map(this::leftColumnText)
                .mapToInt(MinecraftFontWidth::width)
                .max()
                .orElse(0) + MIN_LEADER_PIXELS;

        List<Component> lines = new ArrayList<>();
        for (RankedPlayerRecord rankedPlayer : rankedEntries) {
            lines.add(buildBoardEntry(rankedPlayer, timeColumnOffset));
        }

        if (configManager.settings().sidebar().showOnlineCountLine()) {
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("online", Integer.toString(Bukkit.getOnlinePlayers().size()));
            placeholders.put("max", Integer.toString(Bukkit.getMaxPlayers()));
            lines.add(MINI_MESSAGE.deserialize(
                    PlaceholderUtil.applyMiniMessagePlaceholders(
                            configManager.settings().sidebar().onlineCountFormat(),
                            placeholders
                    )
            ));
        }

        if (configManager.settings().sidebar().showPlayerRankLine()) {
            // -1 marks either no viewer or a viewer not found in the leaderboard; both print as
            // "-".
            int rank = viewerUuid == null
                    ? -1
                    : leaderboardService.getRankedPlayer(viewerUuid)
                    .map(RankedPlayerRecord::rank)
                    .orElse(-1);
            Map<String, String> placeholders = new LinkedHashMap<>();
            placeholders.put("rank", rank < 0 ? "-" : Integer.toString(rank));
            lines.add(MINI_MESSAGE.deserialize(
                    PlaceholderUtil.applyMiniMessagePlaceholders(
                            configManager.settings().sidebar().playerRankFormat(),
                            placeholders
                    )
            ));
        }

        return lines;
    }

    /**
     * The left column, leader and time are inserted into a fixed MiniMessage template: white name,
     * dark gray dots, aqua time.
     */
    private Component buildBoardEntry(RankedPlayerRecord rankedPlayer, int timeColumnOffset) {
        String leftColumn = leftColumnText(rankedPlayer);
        String leader = buildLeader(leftColumn, timeColumnOffset);
        String time = timeFormatter.formatBoardCompact(rankedPlayer.record().activeTicks());
        Map<String, String> placeholders = new LinkedHashMap<>();
        placeholders.put("left", leftColumn);
        placeholders.put("leader", leader);
        placeholders.put("time", time);
        return MINI_MESSAGE.deserialize(
                PlaceholderUtil.applyMiniMessagePlaceholders(
                        "<white>{left}<dark_gray>{leader}<aqua>{time}",
                        placeholders
                )
        );
    }

    /**
     * The top entries are queried again here rather than parsed out of sidebarLines. Lines after
     * the rank entries are the extra lines, which are copied as plain text.
     */
    private List<String> buildConsolePreviewLines(List<Component> sidebarLines) {
        int visibleRanks = maxRankLinesPerPage();
        List<RankedPlayerRecord> rankedEntries = leaderboardService.getTopEntries(visibleRanks);
        int longestLeftColumnLength = rankedEntries.stream()
                .map(this::leftColumnText)
                .mapToInt(String::length)
                .max()
                .orElse(0);
        List<String> lines = new ArrayList<>();
        for (RankedPlayerRecord rankedPlayer : rankedEntries) {
            lines.add(buildConsolePreviewEntry(rankedPlayer, longestLeftColumnLength));
        }

        for (int index = rankedEntries.size(); index < sidebarLines.size(); index++) {
            lines.add(PLAIN_TEXT.serialize(sidebarLines.get(index)));
        }
        return lines;
    }

    private String buildConsolePreviewEntry(RankedPlayerRecord rankedPlayer, int longestLeftColumnLength) {
        String leftColumn = leftColumnText(rankedPlayer);
        // Pads to the longest left column by character count, with at least three dots. For
        // example, a longest column of 12 and this one of 9 gives 12-9+3 = 6 dots.
        String leader = ".".repeat(Math.max(3, longestLeftColumnLength - leftColumn.length() + 3));
        String time = timeFormatter.formatBoardCompact(rankedPlayer.record().activeTicks());
        return leftColumn + leader + time;
    }

    /**
     * A sidebar holds at most 15 lines, and each enabled extra line takes one slot away from the
     * ranks. For example, visibleEntries 20 with both extras gives min(20, 13) = 13; a negative
     * setting gives 0.
     */
    private int maxRankLinesPerPage() {
        int extraLines = (configManager.settings().sidebar().showOnlineCountLine() ? 1 : 0)
                + (configManager.settings().sidebar().showPlayerRankLine() ? 1 : 0);
        return Math.max(0, Math.min(configManager.settings().sidebar().visibleEntries(), 15 - extraLines));
    }

    /**
     * Produces text such as "3. Steve".
     */
    private String leftColumnText(RankedPlayerRecord rankedPlayer) {
        String displayName = sidebarDisplayName(rankedPlayer.record().lastKnownName());
        return rankedPlayer.rank() + ". " + displayName;
    }

    private String sidebarDisplayName(String originalName) {
        // Strips trailing underscores and digits, so "Steve_42" becomes "Steve". A name made only
        // of such characters, such as "1234", leaves a blank result, so the original name is kept.
        String cleanedName = originalName.replaceFirst("[_0-9]+$", "");
        return cleanedName.isBlank() ? originalName : cleanedName;
    }

    private String buildLeader(String leftColumn, int timeColumnOffset) {
        int currentWidth = MinecraftFontWidth.width(leftColumn);
        // The target is either the shared time column or, if this row is already past it, three
        // dots beyond the row's own width.
        int targetWidth = Math.max(currentWidth + MIN_LEADER_PIXELS, timeColumnOffset);
        int missingPixels = Math.max(MIN_LEADER_PIXELS, targetWidth - currentWidth);
        int dotWidth = MinecraftFontWidth.width(".");
        // Rounds up to whole dots, at least three. If a dot were 2 px wide, 11 missing pixels
        // would give 6 dots, so the time may land up to one dot width past the target.
        int dotCount = Math.max(3, (missingPixels + dotWidth - 1) / dotWidth);
        return ".".repeat(dotCount);
    }

    /**
     * Holds the rendered title, its plain text, the sidebar lines as components, and the
     * console-ready strings.
     */
    public record SidebarPreview(
            Component title,
            String plainTitle,
            List<Component> sidebarLines,
            List<String> consoleLines
    ) {
    }
}
