/*
 * Runs the /playtime admin subcommands against a test server and checks the text each one sends
 * back. That reply gives the total, active and AFK time both formatted and in raw ticks, at 20
 * ticks a second, so 1h is 72000. PluginTestSupport gives each test a fresh folder and plugin, so
 * players exist only as a test joins, ticks and quits them.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PlaytimeAdminCommandTest extends PluginTestSupport {

    @Test
    void setAddRemoveAndResetChangePlaytime() {
        Player steve = this.server.join("Steve");
        // The 1200 ticks Steve has already played are replaced, not added to: set leaves 1h in
        // total and active and nothing in AFK.
        this.server.tick(1200);
        String set = console("playtime set Steve 1h");
        assertTrue(set.startsWith("Playtime of Steve updated (set)\nTotal: 1h (72000 ticks)\nActive: 1h (72000 ticks)\nAFK: 0s"), set);
        // Adding 1h30m (108000 ticks) to 72000 gives 180000, shown as 2h 30m; removing 30m (36000)
        // then leaves 144000.
        assertTrue(console("playtime add Steve 1h30m").contains("(add)\nTotal: 2h 30m (180000 ticks)"));
        assertTrue(console("playtime remove Steve 30m").contains("(remove)\nTotal: 2h (144000 ticks)"));
        // Tracking goes on from the admin value: 144000 + 100 ticks, and 100 ticks are 5s.
        this.server.tick(100);
        assertTrue(as(steve, "playtime").contains("Total: 2h 5s (144100 ticks)"));
        assertTrue(console("playtime reset Steve").contains("(reset)\nTotal: 0s (0 ticks)"));
        assertEquals("Invalid time: soon. Use e.g. 1h30m, 2d or 45s.", console("playtime set Steve soon"));
    }

    @Test
    void modifyClampsAtZeroWritesOfflineStatisticsAndRefusesBadArguments() {
        this.server.join("Steve");
        this.server.quit(this.server.join("Alex"));
        // Removing 10 days from Steve's 0 ticks stops at zero instead of going negative.
        assertTrue(console("playtime remove Steve 10d").contains("Total: 0s (0 ticks)"));
        // Alex is offline here; the value set for him is still what he sees after joining again.
        assertTrue(console("playtime set Alex 2h").contains("Total: 2h (144000 ticks)"));
        assertTrue(as(this.server.join("Alex"), "playtime").contains("Total: 2h (144000 ticks)"));
        assertEquals("Usage: /playtime add <player> <time>", console("playtime add Steve"));
        assertEquals("Player not found: Nobody", console("playtime add Nobody 1h"));
    }

    @Test
    void hardResetsAndSyncAllWaitForConfirmOfTheSameSender() {
        Player steve = this.server.join("Steve");
        Player alex = this.server.join("Alex");
        this.server.tick(1200);
        this.server.quit(alex);
        assertEquals("Nothing is waiting for confirmation.", console("playtime confirm"));
        // Hard reset only warns and waits; nothing changes until a confirm.
        assertTrue(console("playtime hardreset Steve").startsWith("Hard reset of Steve also resets the vanilla statistic."));
        assertEquals("Pending action cancelled.", console("playtime cancel"));
        assertEquals("Nothing is waiting for confirmation.", console("playtime confirm"));
        console("playtime hardreset Steve");
        assertTrue(console("playtime confirm").contains("(hard_reset)\nTotal: 0s (0 ticks)"));
        this.server.tick(100);
        // Counting restarts from zero after the hard reset: 100 ticks are 5s.
        assertTrue(as(steve, "playtime").contains("Total: 5s (100 ticks)"));

        // Plain reset zeroes Alex's tracked time, but syncall brings back his 1200 ticks; of the
        // two known players only he changes.
        console("playtime reset Alex");
        assertTrue(console("playtime syncall").startsWith("This syncs all known players."));
        assertEquals("Synced 2 players, 1 changed.", console("playtime confirm"));
        assertTrue(console("playtime check Alex").contains("Total: 1m (1200 ticks)"));

        steve.setOp(true);
        // Steve, now op, starts hardresetall; a confirm from the console does not act on it, and
        // only Steve's own confirm resets the one offline player, Alex.
        assertTrue(as(steve, "playtime hardresetall").startsWith("This hard-resets all offline players."));
        assertEquals("Nothing is waiting for confirmation.", console("playtime confirm"));
        assertEquals("Hard-reset the playtime of 1 offline players.", as(steve, "playtime confirm"));
        assertTrue(console("playtime check Alex").contains("Total: 0s (0 ticks)"));
        assertTrue(console("playtime check Steve").contains("Total: 5s (100 ticks)"));
    }

    @Test
    void resetAllResetsOnlyOfflinePlayers() {
        this.server.join("Steve");
        Player alex = this.server.join("Alex");
        this.server.tick(1200);
        this.server.quit(alex);
        // Only Alex is offline, so only he is reset; top still lists him, after Steve, with 0m.
        assertEquals("Reset the playtime of 1 offline players.", console("playtime resetall"));
        assertTrue(console("playtime top").endsWith("1. Steve - 1m (1200 ticks)\n2. Alex - 0m (0 ticks)"));
        assertEquals("Reset the playtime of 1 offline players.", console("playtime resetall offline"));
        assertEquals("Usage: /playtime resetall [offline]", console("playtime resetall online"));
    }
}
