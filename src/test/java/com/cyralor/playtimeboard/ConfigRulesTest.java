/*
 * Tests the config and data rules directly on the service and file classes, outside the command
 * layer. It covers leaderboard order and paging, how config.yml and messages.yml are normalised
 * and rewritten, and the milestones.yml round trip, its legacy item format and its rejection of
 * bad entries. Each test gets the running plugin through its playtime command and builds fresh
 * managers against that plugin's data folder.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralor.playtimeboard.config.ConfigManager;
import com.cyralor.playtimeboard.config.MessageManager;
import com.cyralor.playtimeboard.config.MilestoneFileManager;
import com.cyralor.playtimeboard.model.MilestoneDefinition;
import com.cyralor.playtimeboard.model.PlayerPlaytimeRecord;
import com.cyralor.playtimeboard.model.RankedPlayerRecord;
import com.cyralor.playtimeboard.model.RewardCommand;
import com.cyralor.playtimeboard.model.RewardExecutionType;
import com.cyralor.playtimeboard.service.LeaderboardService;
import com.cyralor.playtimeboard.util.TimeParser;

import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class ConfigRulesTest extends PluginTestSupport {

    private PlaytimeBoardPlugin plugin() {
        // Reaching the plugin through its registered command means these managers use the same
        // data folder as the running plugin.
        return (PlaytimeBoardPlugin) this.server.getPluginCommand("playtime").getPlugin();
    }

    private ConfigManager config() {
        ConfigManager config = new ConfigManager(plugin());
        config.load();
        return config;
    }

    /**
     * Argument order differs from the record: active comes before total here, but after it in the
     * constructor.
     */
    private static PlayerPlaytimeRecord record(String name, long active, long total, long sync, boolean board) {
        return new PlayerPlaytimeRecord(UUID.randomUUID(), name, total, active, sync, true, board);
    }

    private static String names(List<RankedPlayerRecord> ranked) {
        // Each entry prints as rank followed by name, such as "1alpha", so one string checks both
        // the order and the rank numbers.
        return String.join(",", ranked.stream().map(entry -> entry.rank() + entry.record().lastKnownName()).toList());
    }

    @Test
    void leaderboardOrdersByActiveTotalSyncNameAndSkipsHiddenPlayers() {
        LeaderboardService board = new LeaderboardService(config());
        PlayerPlaytimeRecord hidden = record("Hidden", 900, 900, 0, false);
        // Low has the most total time but the least active time, so it ranks last. Among the four
        // with 100 active ticks, A's total of 200 puts it behind the three with 300. Among those
        // three, B's sync value of 1 puts it below the two with 2. alpha ranks above Charlie, so
        // the name tiebreak ignores case. Hidden has the most active time but is off the board.
        board.rebuild(List.of(record("Low", 50, 999, 9, true), record("A", 100, 200, 9, true), hidden,
                record("B", 100, 300, 1, true), record("Charlie", 100, 300, 2, true), record("alpha", 100, 300, 2, true)));
        assertEquals("1alpha,2Charlie,3B,4A,5Low", names(board.getTopPage(1, 10)));
        // Pages start at 1: page 2 of size 2 holds ranks 3 and 4, page 3 holds only rank 5, and
        // page 4 is empty.
        assertEquals("3B,4A", names(board.getTopPage(2, 2)));
        assertEquals("5Low", names(board.getTopPage(3, 2)));
        assertTrue(board.getTopPage(4, 2).isEmpty());
        // A page and size of 0 behave like page 1 of size 1, returning just the leader.
        assertEquals("1alpha", names(board.getTopPage(0, 0)));
        assertEquals("1alpha,2Charlie", names(board.getTopEntries(2)));
        // A hidden player has no rank at all, rather than a rank past the end of the list.
        assertTrue(board.getRankedPlayer(hidden.uuid()).isEmpty());
    }

    @Test
    void configQuotesUnquotedMiniMessageValuesOfKnownKeysOnly() throws Exception {
        // The three edits leave values unquoted: the title contains single quotes, the file name
        // starts with a tag, and the rank format is followed by a YAML comment.
        edit("config.yml", "  title: '<gold>Playtime of the Players'", "  title: <red>Time: 'Top'");
        edit("config.yml", "  file: playtimeboard.db", "  file: <b>odd.db");
        edit("config.yml", "  player-rank-format: '<gray>Your rank: <yellow>#{rank}'", "  player-rank-format: <gray>#{rank} # under the list");
        ConfigManager config = config();
        assertEquals("<red>Time: 'Top'", config.settings().sidebar().title());
        assertEquals("<b>odd.db", config.settings().database().fileName());
        // Because a # after a space starts a YAML comment, the loaded value ends before "# under
        // the list". The "#{rank}" part stays in the value because no space comes before it.
        assertEquals("<gray>#{rank}", config.settings().sidebar().playerRankFormat());
        String written = Files.readString(dataFile("config.yml"));
        // The title is written back quoted, with its inner quotes doubled as YAML requires. The
        // file key is written back unquoted, so only known MiniMessage keys get quotes. The
        // trailing comment is kept after the requoted rank format.
        assertTrue(written.contains("  title: '<red>Time: ''Top'''"), written);
        assertTrue(written.contains("  file: <b>odd.db"), written);
        assertTrue(written.contains("  player-rank-format: '<gray>#{rank}' # under the list"), written);
        // Keys that were not edited keep their default quoted form.
        assertTrue(written.contains("  rank-format: '<yellow>{rank}. <white>{name} <gray>- <aqua>{time}'"), written);
    }

    @Test
    void messagesReplaceLegacyDefaultsKeepCustomisedAndFillMissing() throws Exception {
        // This file mixes text that matches older defaults (top-header, playtime-self) with
        // customised values (top-entry, playtime-other), and it leaves out player-not-found.
        Files.writeString(dataFile("messages.yml"), String.join("\n",
                "top-header: '<gold>Top Active Time <gray>(page <white>{page}<gray>/<white>{pages}<gray>)'",
                "top-entry: '<red>{name} rules'",
                "playtime-self:",
                "  - '<gold>Your Playtime'", "  - '<gray>Player: <white>{player}'", "  - '<gray>Total: <aqua>{total_time}'",
                "  - '<gray>Active: <aqua>{active_time}'", "  - '<gray>AFK: <aqua>{afk_time}'", "  - '<gray>Rank: <yellow>#{rank}'",
                "playtime-other:", "  - '<gold>Mine {player}'", ""));
        MessageManager messages = new MessageManager(plugin());
        messages.load();
        // Text matching an older default is replaced by the current default, while customised text
        // is kept.
        assertEquals("<gold>Top 3 by active playtime", messages.string("top-header"));
        assertTrue(messages.string("playtime-self").startsWith("<gold>Your playtime <gray>({player})<newline>"));
        assertEquals("<red>{name} rules", messages.string("top-entry"));
        assertEquals(List.of("<gold>Mine {player}"), messages.stringList("playtime-other"));
        // For a list message, string joins the lines, as the <newline> in the playtime-self check
        // shows. A one-line list therefore yields that single line.
        assertEquals("<gold>Mine {player}", messages.string("playtime-other"));
        // A missing key is filled from the defaults and written back to the file, as the next
        // check confirms.
        assertEquals("<red>Player not found: <white>{input}", messages.string("player-not-found"));
        String written = Files.readString(dataFile("messages.yml"));
        assertTrue(written.contains("Top 3 by active playtime") && written.contains("Player not found"), written);
    }

    @Test
    void milestoneFileRoundTripKeepsRewardsAndThresholds() throws Exception {
        MilestoneFileManager files = new MilestoneFileManager(plugin(), new TimeParser());
        // At 20 ticks per second, 1d2h30m is 86,400 + 7,200 + 1,800 = 95,400 s, which is 1,908,000
        // ticks. 30m5s3ticks is 1,805 s, which is 36,100 ticks, plus 3.
        MilestoneDefinition vip = new MilestoneDefinition("vip_1", 1_908_000L, false, true,
                List.of(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.EMERALD, 5)),
                List.of(new RewardCommand(RewardExecutionType.CONSOLE, "say hi {player}"),
                        new RewardCommand(RewardExecutionType.PLAYER, "spawn")), "<green>Yay", "<gold>{player}!");
        // This milestone uses null messages and empty reward lists to cover the optional fields.
        MilestoneDefinition odd = new MilestoneDefinition("odd", 36_103L, true, false, List.of(), List.of(), null, null);
        files.saveMilestones(List.of(vip, odd));
        String written = Files.readString(dataFile("milestones.yml"));
        // Thresholds are saved as compact time strings with the largest unit first. Ticks left
        // over below a second get a ticks suffix.
        assertTrue(written.contains("threshold: 1d2h30m") && written.contains("threshold: 30m5s3ticks"), written);
        List<MilestoneDefinition> loaded = files.loadMilestones();
        // Loaded order is odd first, then vip_1, the reverse of the save call, so index 1 below is
        // vip_1.
        assertEquals(List.of("odd", "vip_1"), loaded.stream().map(MilestoneDefinition::id).toList());
        MilestoneDefinition back = loaded.get(1);
        assertEquals(List.of(1_908_000L, 36_103L), List.of(back.thresholdTicks(), loaded.get(0).thresholdTicks()));
        assertEquals("[DIAMOND x3, EMERALD x5]", back.rewardItems().toString());
        assertEquals(vip.rewardCommands(), back.rewardCommands());
        // The flags and both messages must come back exactly as saved.
        assertEquals(List.of(false, true, "<green>Yay", "<gold>{player}!"),
                List.of(back.enabled(), back.repeatable(), back.playerMessage(), back.broadcastMessage()));
    }

    @Test
    void milestoneFileReadsLegacyItemAndRefusesBadEntries() throws Exception {
        MilestoneFileManager files = new MilestoneFileManager(plugin(), new TimeParser());
        // This file uses an uppercase id, the single legacy reward-item key, a command entry with
        // no type, and a blank player message. A second milestone uses the list form,
        // reward-items.
        Files.writeString(dataFile("milestones.yml"), "milestones:\n  Old:\n    threshold: 2h\n"
                + "    reward-item: {'==': org.bukkit.inventory.ItemStack, type: GOLD_INGOT, amount: 4}\n"
                + "    reward-commands:\n      - command: say hi\n    player-message: ' '\n"
                + "  listed:\n    threshold: 3h\n    reward-items:\n"
                + "      - {'==': org.bukkit.inventory.ItemStack, type: EMERALD, amount: 2}\n");
        MilestoneDefinition old = files.loadMilestones().get(0);
        assertEquals("[EMERALD x2]", files.loadMilestones().get(1).rewardItems().toString());
        // Old is lower-cased to old. 2h is 7,200 s × 20 = 144,000 ticks. The legacy single item
        // becomes a one-item list. Missing enabled and repeatable flags read as true and false.
        assertEquals(List.of("old", 144_000L, "[GOLD_INGOT x4]", true, false),
                List.of(old.id(), old.thresholdTicks(), old.rewardItems().toString(), old.enabled(), old.repeatable()));
        // A command entry with no type runs as a console command.
        assertEquals(List.of(new RewardCommand(RewardExecutionType.CONSOLE, "say hi")), old.rewardCommands());
        // A blank message reads back as null.
        assertNull(old.playerMessage());
        // The three bad cases are an id with a space and "!", a milestone with no threshold, and
        // YAML that cannot be parsed. Each must throw IllegalStateException, and the file text
        // serves as the failure message.
        for (String bad : new String[] {"milestones:\n  bad id!:\n    threshold: 1h\n",
                "milestones:\n  fine:\n    enabled: true\n", "milestones: [\n"}) {
            Files.writeString(dataFile("milestones.yml"), bad);
            assertThrows(IllegalStateException.class, files::loadMilestones, bad);
        }
    }
}
