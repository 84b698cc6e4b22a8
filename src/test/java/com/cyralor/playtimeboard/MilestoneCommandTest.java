/*
 * Runs the /playtime milestone subcommands end to end. It covers creating, toggling, listing and
 * deleting milestones, refusing bad input, setting reward items, commands and messages on one id
 * or on all, and automatic claiming as server ticks pass. Replies are compared as exact strings,
 * and milestones.yml is read back to check what was saved.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class MilestoneCommandTest extends PluginTestSupport {

    /**
     * Counts the lines that contain a fragment, so tests can check how many times a message was
     * sent.
     */
    private long count(List<String> received, String fragment) {
        return received.stream().filter(line -> line.contains(fragment)).count();
    }

    @Test
    void listCreateDeleteEnableRepeatableAndPreview() {
        // The id VIP is stored as vip, and later commands with VIP still find it. 1h30m is shown
        // as 1h 30m.
        assertEquals("Milestone vip created at 1h 30m.", console("playtime milestone create VIP 1h30m"));
        assertEquals("Milestone vip: enable = false", console("playtime milestone enable vip false"));
        assertEquals("Milestone vip: repeatable = true", console("playtime milestone repeatable VIP true"));
        String list = console("playtime milestone list");
        // 1h 30m is 5,400 s × 20 = 108,000 ticks. vip sits just before playtime_2h, so the list is
        // ordered by threshold rather than by id.
        assertTrue(list.contains("false\nvip - 1h 30m (108000 ticks) enabled: false, repeatable: true\nplaytime_2h"), list);
        String preview = console("playtime milestone preview vip");
        assertTrue(preview.contains("Active threshold: 1h 30m") && preview.contains("Enabled: false | Repeatable: true"), preview);
        // "all" covers the eight defaults plus vip, hence 9.
        assertEquals("9 milestones: enable = false", console("playtime milestone enable all false"));
        assertTrue(console("playtime milestone list").contains("playtime_30m - 30m (36000 ticks) enabled: false"));
        assertEquals("Milestone vip deleted.", console("playtime milestone delete vip"));
        assertFalse(console("playtime milestone list").contains("vip"));
    }

    @Test
    void milestoneCommandsRefuseUnknownIdsAndBadInput() {
        this.server.join("Steve");
        // These four replies are compared in full. The next four only need to start with the
        // not-found text.
        for (String command : List.of("delete nope", "preview nope", "listitems nope", "give Steve nope")) {
            assertEquals("Milestone not found: nope", console("playtime milestone " + command), command);
        }
        for (String command : List.of("enable nope true", "repeatable nope true", "clearitem nope", "setmessage nope hi")) {
            assertTrue(console("playtime milestone " + command).startsWith("Milestone not found"), command);
        }
        // Ids are matched without regard to case, so PLAYTIME_1h clashes with the default
        // playtime_1h.
        assertEquals("Milestone already exists.", console("playtime milestone create PLAYTIME_1h 2h"));
        assertTrue(console("playtime milestone create x 5q").startsWith("Invalid time: 5q."));
        assertEquals("Threshold must be above zero.", console("playtime milestone create x 0m"));
        assertTrue(console("playtime milestone create a.b 1h").startsWith("Milestone id must use"));
        assertEquals("Value must be true or false.", console("playtime milestone repeatable playtime_1h yes"));
        assertEquals("Usage: /playtime milestone create <id> <time>", console("playtime milestone create x"));
        // None of the refused create commands left a milestone named x behind.
        assertFalse(console("playtime milestone list").contains("\nx "));
    }

    @Test
    void rewardSetupOnOneIdAndAllReachesMilestonesYml() throws Exception {
        Player steve = this.server.join("Steve");
        steve.setOp(true);
        console("playtime milestone create vip 1h");
        steve.getInventory().setItemInMainHand(new ItemStack(Material.EMERALD, 3));
        // setitem adds the held stack and keeps any existing items, which is why vip ends up with
        // two EMERALD x3 entries.
        assertEquals("Milestone vip: items = added EMERALD", as(steve, "playtime milestone setitem vip"));
        assertEquals("9 milestones: items = added EMERALD", as(steve, "playtime milestone setitem all"));
        assertTrue(console("playtime milestone listitems vip").endsWith("1. EMERALD x3\n2. EMERALD x3"));
        // The leading slash is dropped from the stored command.
        assertEquals("Milestone vip: command = say hi {player}", console("playtime milestone addcommand vip console /say hi {player}"));
        assertEquals("9 milestones: command = me won", console("playtime milestone addcommand all player me won"));
        assertEquals("Milestone vip: message = custom", console("playtime milestone setmessage vip Well played"));
        // The player message is saved with <green> in front of it and the broadcast with <yellow>,
        // as the YAML checks below show.
        assertEquals("9 milestones: broadcast = custom", console("playtime milestone setbroadcast all Cheers {player}"));
        String yml = Files.readString(dataFile("milestones.yml"));
        // Reward items are saved as a map of serialised ItemStacks keyed by the index strings '0'
        // and '1'.
        assertTrue(yml.contains("type: EMERALD\n        amount: 3\n      '1':\n        ==: org.bukkit.inventory.ItemStack\n        type: EMERALD"), yml);
        assertTrue(yml.contains("- type: console\n      command: say hi {player}\n    - type: player\n      command: me won"), yml);
        assertTrue(yml.contains("player-message: <green>Well played\n    broadcast-message: <yellow>Cheers {player}"), yml);
        // The broadcast was set on all nine milestones.
        assertEquals(9, count(yml.lines().toList(), "broadcast-message: <yellow>Cheers"));

        console("playtime reload");
        String preview = console("playtime milestone preview vip");
        // After a reload the preview still shows both items and both commands, so the saved form
        // reads back intact.
        assertTrue(preview.contains("Reward items: 2 (EMERALD x3, EMERALD x3)\nReward commands: 2\nPlayer message: custom | Broadcast: custom"), preview);

        assertEquals("9 milestones: items = cleared", console("playtime milestone clearitem all"));
        assertEquals("Milestone vip: commands = cleared", console("playtime milestone clearcommands vip"));
        assertEquals("9 milestones: message = default", console("playtime milestone clearmessage all"));
        assertEquals("Milestone vip: broadcast = default", console("playtime milestone clearbroadcast vip"));
        yml = Files.readString(dataFile("milestones.yml"));
        assertFalse(yml.contains("EMERALD") || yml.contains("player-message:") || yml.contains("say hi"), yml);
        // vip's commands were cleared, so only the eight defaults keep "me won". The broadcast was
        // cleared on vip alone, so eight broadcast-message lines remain.
        assertEquals(8, count(yml.lines().toList(), "command: me won"));
        assertEquals(8, count(yml.lines().toList(), "broadcast-message:"));
    }

    @Test
    void rewardSetupRefusesWhatCannotWork() {
        Player steve = this.server.join("Steve");
        steve.setOp(true);
        // The console is refused before the held-item check is reached.
        assertEquals("Only players can use this.", console("playtime milestone setitem playtime_1h"));
        assertEquals("Hold an item in your main hand.", as(steve, "playtime milestone setitem playtime_1h"));
        assertEquals("Unknown reward execution type: op", console("playtime milestone addcommand playtime_1h op say hi"));
        // The refused calls leave playtime_1h with only its default diamond and no commands.
        assertTrue(console("playtime milestone preview playtime_1h").contains("Reward items: 1 (DIAMOND x1)\nReward commands: 0"));
    }

    @Test
    void autoClaimGivesItemsCommandsMessageAndBroadcastOncePerThreshold() throws Exception {
        // With broadcast-global on, the milestone broadcast also reaches the console, which the
        // count below relies on.
        edit("config.yml", "broadcast-global: false", "broadcast-global: true");
        console("playtime reload");
        Player steve = this.server.join("Steve");
        steve.setOp(true);
        // m1 is repeatable at 1m, so over 3600 ticks it is claimed at 1200, 2400 and 3600 ticks,
        // giving three of each message.
        console("playtime milestone create m1 1m");
        console("playtime milestone repeatable m1 true");
        console("playtime milestone addcommand m1 console say {player} got {milestone} at {ticks}");
        console("playtime milestone addcommand m1 player me {time} {uuid}");
        console("playtime milestone setmessage m1 Claimed {milestone} after {time}");
        // setitem stores the held stack, so each claim gives 60 diamonds. The 35 stacks of stone
        // fill every other slot of the 36-slot inventory.
        steve.getInventory().setItemInMainHand(new ItemStack(Material.DIAMOND, 60));
        as(steve, "playtime milestone setitem m1");
        steve.getInventory().addItem(new ItemStack(Material.STONE, 64 * 35));

        this.server.tick(3600);
        List<String> consoleReceived = this.server.getConsoleSender().getReceivedMessages();
        List<String> steveReceived = steve.getReceivedMessages();
        // The test server has no say or me command, so reward commands come back as Unknown
        // command replies with their placeholders filled. {ticks} reads 1200, 2400 and 3600 for
        // the three claims.
        assertTrue(consoleReceived.containsAll(List.of("Unknown command: say Steve got m1 at 1200",
                "Unknown command: say Steve got m1 at 2400", "Unknown command: say Steve got m1 at 3600")), consoleReceived.toString());
        assertEquals(3, count(consoleReceived, "Unknown command: say"));
        assertTrue(steveReceived.containsAll(List.of("Unknown command: me 1m " + steve.getUniqueId(), "Claimed m1 after 2m",
                "Steve reached milestone m1 after 3m (3600 ticks) of active play!")), steveReceived.toString());
        assertEquals(3, count(steveReceived, "Claimed m1"));
        assertEquals(3, count(consoleReceived, "Steve reached milestone m1"));
        // The first claim tops the held stack up from 60 to 64 and drops the other 56. With no
        // free slot left, the second and third claims drop all 60 each.
        assertEquals(List.of("held DIAMOND x64", "dropped DIAMOND x56", "dropped DIAMOND x60", "dropped DIAMOND x60"),
                this.server.inventory(steve).stream().filter(line -> line.contains("DIAMOND")).toList());
    }

    @Test
    void autoClaimSkipsDisabledClaimsOnceAndStopsWhenTurnedOff() throws Exception {
        Player steve = this.server.join("Steve");
        console("playtime milestone create m1 1m");
        console("playtime milestone create m2 1m");
        console("playtime milestone enable m2 false");
        this.server.tick(3600);
        // m1 is not repeatable, so it is claimed only once in 3600 ticks. Disabled m2 is never
        // claimed, and with broadcast-global at its default of false the console gets no
        // broadcast.
        assertEquals(1, count(steve.getReceivedMessages(), "Milestone m1 reached after 1m (1200 ticks)"));
        assertEquals(0, count(steve.getReceivedMessages(), "m2"));
        assertEquals(0, count(this.server.getConsoleSender().getReceivedMessages(), "reached milestone"));

        edit("config.yml", "auto-claim: true", "auto-claim: false");
        console("playtime reload");
        console("playtime milestone enable m2 true");
        this.server.tick(200);
        // With auto-claim off, re-enabling m2 grants nothing, even though Steve's active time is
        // already past 1m.
        assertEquals(0, count(steve.getReceivedMessages(), "m2"));
    }

    @Test
    void giveAndResetPlayerProgress() {
        Player steve = this.server.join("Steve");
        // Alex joins and quits so he is a known player who is offline for the final give check.
        this.server.quit(this.server.join("Alex"));
        console("playtime milestone create m1 1m");
        assertEquals("Gave milestone m1 to Steve.", console("playtime milestone give steve M1"));
        // give works at 0 active ticks, so the message reports 0s.
        assertTrue(steve.getReceivedMessages().contains("Well done, Steve! Milestone m1 reached after 0s (0 ticks) of active play."));
        assertEquals("Steve already has milestone m1.", console("playtime milestone give Steve m1"));
        this.server.tick(1200);
        // A given milestone is not claimed again when the threshold passes.
        assertEquals(1, count(steve.getReceivedMessages(), "Milestone m1"));
        assertEquals("Reset milestone m1 for Steve.", console("playtime milestone resetplayer Steve m1"));
        this.server.tick(100);
        // After the reset, Steve's active time is already past 1m, so the milestone is claimed
        // again within 100 ticks.
        assertEquals(2, count(steve.getReceivedMessages(), "Milestone m1"));
        assertEquals("Reset all milestones for Steve.", console("playtime milestone resetplayer Steve all"));
        assertEquals("Gave milestone m1 to Steve.", console("playtime milestone give Steve m1"));
        // give needs the target online, whereas an unknown name gets the not-found reply.
        assertEquals("Alex must be online.", console("playtime milestone give Alex m1"));
        assertEquals("Player not found: Nobody", console("playtime milestone give Nobody m1"));
    }
}
