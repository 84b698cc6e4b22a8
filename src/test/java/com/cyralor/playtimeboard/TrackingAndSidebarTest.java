/*
 * Checks how the plugin splits play time into active and AFK and how /playtime, /playtime top,
 * /playtime check and the per-player sidebar show it. Game time advances only through server.tick,
 * at 20 ticks a second, while AFK is judged from real time since a player's last activity.
 * Settings change by editing config.yml and running /playtime reload. One test restarts the server
 * on 1.20.2 to see how score numbers appear there.
 */
package com.cyralor.playtimeboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerMoveEvent;
import org.junit.jupiter.api.Test;

class TrackingAndSidebarTest extends PluginTestSupport {

    @Test
    void ticksCountAsActiveUntilTheAfkThresholdPassesAndActivityEndsAfk() throws Exception {
        // Steve plays 50 ticks alone, then all four play 50 more: Steve has 100 and the others 50,
        // all of it active.
        Player steve = this.server.join("Steve");
        this.server.tick(50);
        Player alex = this.server.join("Alex");
        Player bob = this.server.join("Bob");
        Player carl = this.server.join("Carl");
        this.server.tick(50);
        assertTrue(console("playtime check Steve").contains("Total: 5s (100 ticks)\nActive: 5s (100 ticks)\nAFK: 0s (0 ticks)"));
        // With a 10-second threshold, the sleep lets real time pass while no ticks run, so AFK
        // follows clock time since the last activity, not ticks counted.
        edit("config.yml", "inactivity-threshold-seconds: 300", "inactivity-threshold-seconds: 10");
        console("playtime reload");
        Thread.sleep(10_100);
        // A move, a chat message and a command each count as activity, so only Steve stays idle
        // past the threshold.
        this.server.getPluginManager().callEvent(new PlayerMoveEvent(alex));
        this.server.getPluginManager().callEvent(new AsyncChatEvent(bob));
        as(carl, "playtime top");
        this.server.tick(100);
        // Steve's next 100 ticks all go to AFK: 100 active + 100 AFK = 200 total. He ranks #4
        // although his total beats the others' 150, because rank follows active time.
        assertTrue(console("playtime check Steve").contains("Total: 10s (200 ticks)\nActive: 5s (100 ticks)\nAFK: 5s (100 ticks)\nRank: #4"));
        for (String name : List.of("Alex", "Bob", "Carl")) {
            assertTrue(console("playtime check " + name).contains("Total: 7s (150 ticks)\nActive: 7s (150 ticks)"), name);
        }
        // Moving ends Steve's AFK at once: the next 100 ticks are active again (100 + 100 = 200),
        // and AFK stays at 100.
        this.server.getPluginManager().callEvent(new PlayerMoveEvent(steve));
        this.server.tick(100);
        assertTrue(console("playtime check Steve").contains("Active: 10s (200 ticks)\nAFK: 5s (100 ticks)"));
    }

    @Test
    void playtimeShowsOwnTotalActiveAfkAndRank() {
        this.server.join("Alex");
        this.server.tick(1200);
        Player steve = this.server.join("Steve");
        this.server.tick(1200);
        // Alex has played 2400 ticks to Steve's 1200, so Steve is #2.
        assertEquals("Your playtime (Steve)\nTotal: 1m (1200 ticks)\nActive: 1m (1200 ticks)\nAFK: 0s (0 ticks)\nRank: #2",
                as(steve, "playtime"));
    }

    @Test
    void topListsOnlyTheThreeBestByActiveTime() {
        assertEquals("Nobody has ranked active playtime yet.", console("playtime top"));
        // Players join one by one with 1200 ticks after each, so Alex gets 4800, Bob 3600, Carl
        // 2400 and Dave 1200; Dave, fourth, is left out.
        for (String name : List.of("Alex", "Bob", "Carl", "Dave")) {
            this.server.join(name);
            this.server.tick(1200);
        }
        assertEquals("Top 3 by active playtime\n1. Alex - 4m (4800 ticks)\n2. Bob - 3m (3600 ticks)\n3. Carl - 2m (2400 ticks)",
                console("playtime top"));
    }

    @Test
    void checkShowsOnlineAndOfflinePlayersAndRefusesUnknownNames() {
        Player alex = this.server.join("Alex");
        Player steve = this.server.join("Steve");
        this.server.tick(1200);
        this.server.quit(alex);
        this.server.tick(1200);
        // Alex's time stopped at 1200 when he quit, while Steve, online for both rounds, has 2400
        // and rank #1.
        assertTrue(as(steve, "playtime check Alex").startsWith("Playtime of Alex\nTotal: 1m (1200 ticks)"));
        String online = console("playtime check Steve");
        assertTrue(online.startsWith("Playtime of Steve\nTotal: 2m (2400 ticks)") && online.endsWith("Rank: #1"), online);
        assertEquals("Player not found: Nobody", console("playtime check Nobody"));
    }

    @Test
    void sidebarRanksPlayersShowsExtraLinesAndTogglesPerPlayer() throws Exception {
        Player steve = this.server.join("Steve");
        this.server.tick(1200);
        Player alex = this.server.join("Alex");
        this.server.tick(1200);
        // On 1.20.4 the sidebar shows a title and one line per ranked player with no score after
        // it, with dots between the name and the short time.
        List<String> lines = this.server.sidebar(alex);
        assertEquals(3, lines.size(), lines::toString);
        assertEquals("Playtime of the Players", lines.get(0));
        assertTrue(lines.get(1).matches("1\\. Steve\\.{3,}2m") && lines.get(2).matches("2\\. Alex\\.{3,}1m"), lines::toString);

        // Once turned off, the sidebar stays empty through 200 more ticks; turning it on shows it
        // again at once.
        assertEquals("Sidebar disabled.", as(steve, "playtime sidebar off"));
        this.server.tick(200);
        assertTrue(this.server.sidebar(steve).isEmpty());
        assertEquals("Sidebar enabled.", as(steve, "playtime sidebar on"));
        assertEquals(3, this.server.sidebar(steve).size());
        assertEquals("Sidebar of Alex turned off.", console("playtime sidebar off Alex"));
        assertTrue(this.server.sidebar(alex).isEmpty());

        // Both extra lines come after the ranked ones; 20 is the server's maximum player count.
        edit("config.yml", "show-online-count-line: false", "show-online-count-line: true");
        edit("config.yml", "show-player-rank-line: false", "show-player-rank-line: true");
        console("playtime reload");
        assertEquals(List.of("Online: 2/20", "Your rank: #1"), this.server.sidebar(steve).subList(3, 5));

        // After a restart on 1.20.2, the lines end in two spaces and a score. With Alex still
        // listed and both extra lines on, four lines are scored 4 down to 1, top-down.
        this.server.stop();
        start("1.20.2-R0.1-SNAPSHOT");
        steve = this.server.join("Steve");
        lines = this.server.sidebar(steve);
        assertTrue(lines.get(1).endsWith("  4") && lines.get(4).equals("Your rank: #1  1"), lines::toString);
    }

    @Test
    void sidebarToggleRefusalsOfflineChoiceAndScoreNumbersSetting() throws Exception {
        Player steve = this.server.join("Steve");
        Player alex = this.server.join("Alex");
        this.server.quit(alex);
        // Steve is not op, so changing someone else's sidebar is refused; the console has no
        // sidebar of its own and must name a player.
        assertEquals("You do not have permission to do that.", as(steve, "playtime sidebar off Alex"));
        assertEquals("Only players can use this.", console("playtime sidebar off"));
        assertEquals("Value must be on or off.", console("playtime sidebar maybe Steve"));
        assertEquals("Player not found: Nobody", console("playtime sidebar off Nobody"));
        // The choice made for offline Alex holds when he joins.
        assertEquals("Sidebar of Alex turned off.", console("playtime sidebar off Alex"));
        assertTrue(this.server.sidebar(this.server.join("Alex")).isEmpty());
        // With hiding off on 1.20.4 the numbers show too: the two ranked lines are scored 2 and 1.
        edit("config.yml", "hide-score-numbers-when-supported: true", "hide-score-numbers-when-supported: false");
        console("playtime reload");
        assertTrue(this.server.sidebar(steve).get(1).endsWith("  2"), this.server.sidebar(steve)::toString);
    }
}
