/*
 * Runs /playtime commands on a test server to check sidebar board editing, config reloads and
 * their failure path, tab completion, and refusals for non-operators. Each test uses the
 * PluginTestSupport helpers to send commands as the console or a player, compares the exact reply
 * text, and reads the plugin's files to see what was saved.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class BoardReloadPermissionTest extends PluginTestSupport {

    @Test
    void boardSizeTitleAddRemoveAndPreview() throws Exception {
        Player alex = this.server.join("Alex");
        // Alex plays 200 ticks alone, then both play 1000 more. Alex has 1200 ticks, which is 1m
        // at 20 ticks per second, and Steve has 1000 ticks, which is 50s, so Alex leads until he
        // is hidden.
        this.server.tick(200);
        Player steve = this.server.join("Steve");
        this.server.tick(1000);
        assertEquals("The sidebar now shows up to 1 players.", console("playtime board size 1"));
        assertEquals("Sidebar title set to: <gold>Top Players", console("playtime board title Top Players"));
        // The sidebar comes back as plain text with <gold> stripped, while the title command
        // stored the tagged form.
        assertEquals(List.of("Top Players", "1. Alex...1m"), this.server.sidebar(steve));
        String config = Files.readString(dataFile("config.yml"));
        // The command must also rewrite config.yml, with the title quoted because it holds
        // MiniMessage tags.
        assertTrue(config.contains("title: '<gold>Top Players'") && config.contains("visible-entries: 1\n"), config);

        assertEquals("Alex is hidden from the board.", console("playtime board remove alex"));
        // With Alex hidden, Steve is rank 1 even on Alex's own sidebar.
        assertEquals(List.of("Top Players", "1. Steve...50s"), this.server.sidebar(alex));
        assertEquals("Top Players\n1. Steve...50s", console("playtime board preview"));
        assertEquals("Alex is shown on the board again.", console("playtime board add Alex"));
        assertEquals("Top Players\n1. Alex...1m", console("playtime board preview"));
    }

    @Test
    void boardRefusesBadSizesAndUnknownPlayers() throws Exception {
        // With no players the board is empty, and preview shows the default title and a
        // placeholder line.
        assertEquals("Playtime of the Players\nThe sidebar has no lines yet.", console("playtime board preview"));
        assertEquals("Board size must be between 1 and 15.", console("playtime board size 16"));
        assertEquals("Invalid board size.", console("playtime board size two"));
        assertEquals("Player not found: Nobody", console("playtime board remove Nobody"));
        assertEquals("Usage: /playtime board <size|title|add|remove|preview>", console("playtime board flip"));
        // The refused sizes left config.yml at its default of 15.
        assertTrue(Files.readString(dataFile("config.yml")).contains("visible-entries: 15"));
        console("playtime board title Mine");
        // The keyword default restores the built-in title, with <gold> added as for any other
        // title.
        assertEquals("Sidebar title set to: <gold>Playtime of the Players", console("playtime board title default"));
    }

    @Test
    void reloadPicksUpEditedConfigMessagesAndMilestones() throws Exception {
        Player steve = this.server.join("Steve");
        // The loop ends on i = 99, which is odd, so the last command enables every milestone. The
        // final list check confirms that none is left disabled.
        for (int i = 0; i < 100; i++) {
            console("playtime milestone enable all " + (i % 2 == 1));
        }
        edit("config.yml", "<gold>Playtime of the Players", "<red>Edited Board");
        edit("messages.yml", "PlaytimeBoard reloaded.", "Fresh files.");
        // Lowering playtime_30m to 1m means 1200 ticks after the reload are enough to give its
        // reward.
        edit("milestones.yml", "threshold: 30m", "threshold: 1m");
        assertEquals("Fresh files.", console("playtime reload"));
        assertEquals("Edited Board", this.server.sidebar(steve).get(0));
        this.server.tick(1200);
        assertTrue(steve.getReceivedMessages().contains("You reached 30m and earned 1 diamond."));
        assertEquals(List.of("held DIAMOND x1"), this.server.inventory(steve));
        String list = console("playtime milestone list");
        // The list shows the new 1m threshold as 1200 ticks, while the id still reads
        // playtime_30m.
        assertTrue(list.contains("playtime_30m - 1m (1200 ticks)") && !list.contains("enabled: false"), list);
    }

    @Test
    void reloadOfBrokenFilesFailsAndKeepsTheRunningState() throws Exception {
        // An unclosed YAML flow list cannot be parsed. The reload must report failure and keep the
        // milestones that were already loaded.
        edit("milestones.yml", "threshold: 30m", "threshold: [30m");
        assertTrue(console("playtime reload").startsWith("Reload failed: "));
        assertTrue(console("playtime milestone list").contains("playtime_30m - 30m"));
        edit("config.yml", "enabled: true", "enabled: [true");
        assertTrue(console("playtime reload").startsWith("Reload failed: "));
        // A broken config.yml is handled the same way, so the old board title stays in use.
        assertEquals("Playtime of the Players", console("playtime board preview").lines().findFirst().orElseThrow());
    }

    @Test
    void tabCompletionOffersSubcommandsPlayersAndMilestoneIds() {
        Player steve = this.server.join("Steve");
        CommandSender console = this.server.getConsoleSender();
        assertEquals(List.of("milestone"), this.server.tabComplete(console, "playtime mi"));
        assertEquals(List.of("Steve"), this.server.tabComplete(console, "playtime check st"));
        // Prefix matches come back in this order, not sorted as plain strings.
        assertEquals(List.of("playtime_1h", "playtime_12h", "playtime_18h", "playtime_1d"),
                this.server.tabComplete(console, "playtime milestone preview playtime_1"));
        assertEquals(List.of("all"), this.server.tabComplete(console, "playtime milestone setitem a"));
        assertEquals(List.of(), this.server.tabComplete(console, "playtime milestone delete a"));
        assertEquals(List.of("playtime_30m"), this.server.tabComplete(console, "playtime milestone give Steve playtime_3"));
        // Of the sizes 1 to 15, only 1 and 10 to 15 start with "1".
        assertEquals(List.of("1", "10", "11", "12", "13", "14", "15"), this.server.tabComplete(console, "playtime board size 1"));
        // Steve is not an operator, so only the player subcommands are offered.
        assertEquals(List.of("top", "check", "sidebar"), this.server.tabComplete(steve, "playtime "));
        assertEquals(List.of("off"), this.server.tabComplete(steve, "playtime sidebar of"));
        assertEquals(List.of(), this.server.tabComplete(steve, "playtime sidebar on S"));
    }

    @Test
    void playerWithoutOpIsRefusedEveryAdminGroup() {
        Player steve = this.server.join("Steve");
        for (String command : List.of("set Steve 1h", "add Steve 1h", "remove Steve 1h", "reset Steve", "hardreset Steve",
                "resetall", "hardresetall", "syncall", "board size 5", "board preview", "milestone delete playtime_30m",
                "milestone list", "reload", "sidebar off Steve")) {
            // The command text is passed as the failure message, so a failed check names the
            // command that slipped through.
            assertEquals("You do not have permission to do that.", as(steve, "playtime " + command), command);
        }
        // confirm is open to non-operators, and none of the refused reset commands left anything
        // pending.
        assertEquals("Nothing is waiting for confirmation.", as(steve, "playtime confirm"));
        assertTrue(console("playtime milestone list").contains("playtime_30m"));
        assertTrue(as(steve, "playtime").contains("Total: 0s"));
        // A lone player's sidebar holds the title plus one line.
        assertEquals(2, this.server.sidebar(steve).size());
        // Op takes effect for the very next command, with no rejoin.
        steve.setOp(true);
        assertEquals("The sidebar now shows up to 5 players.", as(steve, "playtime board size 5"));
    }
}
