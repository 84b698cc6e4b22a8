/*
 * Checks that the first start writes the default files and database, and that a restart keeps
 * playtime, a player's sidebar choice and claimed milestones.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LifecycleTest extends PluginTestSupport {

    @Test
    void firstStartWritesFilesAndRestartKeepsRecordsSidebarChoicesAndClaims() throws Exception {
        for (String file : new String[] {"config.yml", "messages.yml", "milestones.yml", "playtimeboard.db"}) {
            assertTrue(Files.exists(dataFile(file)), file);
        }
        // The defaults define eight milestones whose ids start with playtime_.
        assertEquals(8, console("playtime milestone list").lines().filter(line -> line.startsWith("playtime_")).count());

        Player steve = this.server.join("Steve");
        // 36,000 ticks is 30 minutes, which is enough to claim playtime_30m and its diamond
        // reward.
        this.server.tick(36_000);
        as(steve, "playtime sidebar off");
        assertTrue(String.join("\n", this.server.inventory(steve)).contains("DIAMOND x1"));

        restart();
        steve = this.server.join("Steve");
        assertTrue(as(steve, "playtime").contains("Active: 30m"));
        // Turning the sidebar off before the restart must survive it, so Steve's sidebar stays
        // empty.
        assertTrue(this.server.sidebar(steve).isEmpty());
        // The claim is also kept, so giving the milestone again is refused.
        assertTrue(console("playtime milestone give Steve playtime_30m").contains("already has milestone playtime_30m"));
    }
}
