/*
 * Gives one player a private scoreboard with a sidebar objective and fifteen fixed line slots.
 * Each slot is a team holding one color-code entry, and the team's prefix and suffix carry the
 * visible text. The constructor builds everything, and applyTo attaches the scoreboard to a
 * player. render pushes a title and up to fifteen lines, comparing each against the last value it
 * sent so that unchanged text causes no team updates. Lines are serialized to legacy section-sign
 * strings and split into a prefix and a suffix of at most 64 characters each.
 */
package com.cyralor.playtimeboard.scoreboard;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class SidebarView {

    private static final LegacyComponentSerializer LEGACY_SERIALIZER = LegacyComponentSerializer.legacySection();
    /**
     * Fifteen distinct color codes serve as the score entries. A bare color code shows no text, so
     * what the player reads comes only from the team prefix and suffix. The list size also caps
     * how many lines render draws; any extra lines are ignored.
     */
    private static final List<String> ENTRIES = List.of(
            ChatColor.BLACK.toString(),
            ChatColor.DARK_BLUE.toString(),
            ChatColor.DARK_GREEN.toString(),
            ChatColor.DARK_AQUA.toString(),
            ChatColor.DARK_RED.toString(),
            ChatColor.DARK_PURPLE.toString(),
            ChatColor.GOLD.toString(),
            ChatColor.GRAY.toString(),
            ChatColor.DARK_GRAY.toString(),
            ChatColor.BLUE.toString(),
            ChatColor.GREEN.toString(),
            ChatColor.AQUA.toString(),
            ChatColor.RED.toString(),
            ChatColor.LIGHT_PURPLE.toString(),
            ChatColor.YELLOW.toString()
    );

    private final Scoreboard scoreboard;
    private final Objective objective;
    /**
     * Indexed in parallel with ENTRIES: slot i uses entry i and team i.
     */
    private final List<Team> lineTeams = new ArrayList<>(15);

    private Component lastTitle = Component.empty();
    /**
     * Holds the last component written to each slot and is compared in render to skip updates that
     * would change nothing.
     */
    private final List<Component> lastLines = new ArrayList<>(15);

    public SidebarView(final Player player, final ScoreNumberFormatter scoreNumberFormatter, final Component initialTitle) {
        this.scoreboard = player.getServer().getScoreboardManager().getNewScoreboard();
        // The objective name is "ptb_" plus the first eight characters of a random UUID. The
        // "dummy" criterion means scores change only when code sets them.
        this.objective = this.scoreboard.registerNewObjective("ptb_" + UUID.randomUUID().toString().substring(0, 8), "dummy", legacy(initialTitle));
        this.objective.setDisplaySlot(DisplaySlot.SIDEBAR);
        scoreNumberFormatter.apply(this.objective);
        // Recording the initial title means a first render with the same title does not resend it.
        this.lastTitle = initialTitle;

        for (int index = 0; index < ENTRIES.size(); index++) {
            final String entry = ENTRIES.get(index);
            final Team team = this.scoreboard.registerNewTeam("ptb_line_" + index);
            team.addEntry(entry);
            team.setPrefix("");
            team.setSuffix("");
            this.lineTeams.add(team);
            // Every slot starts as empty, matching the blank prefix and suffix set above.
            this.lastLines.add(Component.empty());
        }
    }

    public void applyTo(final Player player) {
        // Uses a reference comparison and swaps the scoreboard only when the player is not already
        // showing this one.
        if (player.getScoreboard() != this.scoreboard) {
            player.setScoreboard(this.scoreboard);
        }
    }

    public void render(final Component title, final List<Component> lines) {
        if (!title.equals(this.lastTitle)) {
            this.objective.setDisplayName(legacy(title));
            this.lastTitle = title;
        }

        // Loops over all fifteen slots rather than over lines, so slots beyond the current line
        // count get cleared.
        for (int index = 0; index < ENTRIES.size(); index++) {
            final String entry = ENTRIES.get(index);
            final Team team = this.lineTeams.get(index);

            if (index < lines.size()) {
                final Component newLine = lines.get(index);
                if (!newLine.equals(this.lastLines.get(index))) {
                    final LineParts lineParts = splitLine(newLine);
                    team.setPrefix(lineParts.prefix());
                    team.setSuffix(lineParts.suffix());
                    this.lastLines.set(index, newLine);
                }
                // Scores count down so the first line sorts to the top; three lines get scores 3,
                // 2 and 1. The score is set even when the text is unchanged, because the line
                // count may have shifted.
                this.objective.getScore(entry).setScore(lines.size() - index);
                continue;
            }

            // For a slot past the end, the team text is blanked only if it held content. The score
            // is then always reset, which removes the entry from the sidebar.
            if (!Component.empty().equals(this.lastLines.get(index))) {
                team.setPrefix("");
                team.setSuffix("");
                this.lastLines.set(index, Component.empty());
            }
            this.scoreboard.resetScores(entry);
        }
    }

    private static String legacy(final Component component) {
        return LEGACY_SERIALIZER.serialize(component);
    }

    /**
     * Splits a line into a prefix of up to 64 characters and a suffix of the rest, also capped at
     * 64. Text past that is dropped.
     */
    private static LineParts splitLine(final Component component) {
        final String serialized = legacy(component);
        final String prefix = trimToLength(serialized, 64);
        // A line of 64 characters or fewer fits entirely in the prefix, with an empty suffix.
        if (serialized.length() <= prefix.length()) {
            return new LineParts(prefix, "");
        }

        // The prefix's active color codes are replayed at the start of the suffix so formatting
        // carries over. If trimming dropped a trailing section sign, that sign is the first
        // character of the remainder, so the code stays whole. Example: for 100 characters, the
        // prefix takes 64 and the suffix gets the colors plus the other 36.
        final String remaining = ChatColor.getLastColors(prefix) + serialized.substring(prefix.length());
        return new LineParts(prefix, trimToLength(remaining, 64));
    }

    private static String trimToLength(final String input, final int maxLength) {
        if (input.length() <= maxLength) {
            return input;
        }

        int endIndex = maxLength;
        // Cutting just after a section sign would separate it from its code letter, so the cut
        // moves back one. Example: a 70-character input with a section sign at index 63 returns 63
        // characters.
        if (endIndex > 0 && input.charAt(endIndex - 1) == ChatColor.COLOR_CHAR) {
            endIndex--;
        }
        return input.substring(0, Math.max(0, endIndex));
    }

    private record LineParts(String prefix, String suffix) {
    }
}
