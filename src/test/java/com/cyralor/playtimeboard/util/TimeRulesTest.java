/*
 * Checks the time and item helpers without starting a server. TimeParser turns text into ticks,
 * and TimeFormatter turns ticks into text for commands and the sidebar. VersionSupport chooses how
 * sidebar score numbers are formatted, and ItemStackSerialization round-trips item lists through
 * YAML. All times are ticks at 20 a second, so 1s is 20, 1m 1200, 1h 72000 and 1d 1728000.
 */
package com.cyralor.playtimeboard.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralor.playtimeboard.scoreboard.LegacyScoreNumberFormatter;
import com.cyralor.playtimeboard.scoreboard.ModernScoreNumberFormatter;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class TimeRulesTest {

    private final TimeParser parser = new TimeParser();
    private final TimeFormatter formatter = new TimeFormatter();

    @Test
    void parserReadsUnitsAndCombinedPartsAndCapsAtIntMax() {
        // Units may be short or long, in any case, with or without a space before them. 4min 30sec
        // is 270 s, so 5400 ticks; 1d 2h is 26 h, so 1872000; 2 Hours 5 MINS is 125 min, so
        // 150000.
        assertEquals(40L, this.parser.parseToTicks("40t"));
        assertEquals(900L, this.parser.parseToTicks("45s"));
        assertEquals(5_400L, this.parser.parseToTicks("4min 30sec"));
        assertEquals(108_000L, this.parser.parseToTicks("1h30m"));
        assertEquals(1_872_000L, this.parser.parseToTicks("1d 2h"));
        assertEquals(150_000L, this.parser.parseToTicks("2 Hours 5 MINS"));
        // Results are capped at Integer.MAX_VALUE, 2147483647. One 1242d is 2146176000 and fits,
        // but two of them together do not, so the cap applies to the sum as well as to each part.
        assertEquals(Integer.MAX_VALUE, this.parser.parseToTicks("999999999d"));
        assertEquals(Integer.MAX_VALUE, this.parser.parseToTicks("1242d 1242d"));
    }

    @Test
    void parserRefusesBlankNegativeAndBadText() {
        // A bare number, a unit before its number, a minus sign, a trailing word or an unknown
        // unit such as ms all throw.
        for (String input : new String[] {"", "   ", "-5m", "abc", "5", "5x", "h5", "5m abc", "1h-5m", "5ms"}) {
            assertThrows(IllegalArgumentException.class, () -> this.parser.parseToTicks(input), input);
        }
    }

    @Test
    void formatterDropsEmptyPartsAndPadsTheBoardsSecondSegment() {
        // 1d + 2h + 3m + 4s in ticks; with seconds off, the 4s is dropped, not rounded.
        long time = 1_728_000L + 144_000L + 3_600L + 80L;
        assertEquals("1d 2h 3m 4s", this.formatter.formatExact(time, true));
        assertEquals("1d 2h 3m", this.formatter.formatExact(time, false));
        // A zero part in between is left out: 72080 is 1h, no minutes and 4s.
        assertEquals("1h 4s", this.formatter.formatExact(72_080L, true));
        assertEquals("0s", this.formatter.formatExact(0L, true));
        // A negative value shows as zero, and formatShort drops seconds, so 600 ticks (30s) show
        // as 0m.
        assertEquals("0m", this.formatter.formatExact(-50L, false));
        assertEquals("0m", this.formatter.formatShort(600L));
        // The board form keeps only the two largest units and pads the second to two characters,
        // so 2h gives '1d  2h', as wide as '1d 12h'. Hours always come with a minutes part, even
        // 0m, while under an hour one unit is shown.
        assertEquals("1d  2h", this.formatter.formatBoardCompact(time));
        assertEquals("1d 12h", this.formatter.formatBoardCompact(1_728_000L + 864_000L));
        assertEquals("3h  0m", this.formatter.formatBoardCompact(216_000L));
        assertEquals("45m", this.formatter.formatBoardCompact(54_000L));
        assertEquals("30s", this.formatter.formatBoardCompact(600L));
        assertEquals("0m", this.formatter.formatBoardCompact(0L));
    }

    @Test
    void versionPicksModernFormatterFrom1203WhenHidingIsOn() {
        // With hiding on, the modern formatter is picked from 1.20.3 up, including build suffixes
        // and 2.0; older or unreadable versions get the legacy one, and so does hiding off.
        for (String version : new String[] {"1.20.3", "1.20.4-R0.1-SNAPSHOT", "1.21", "2.0"}) {
            assertInstanceOf(ModernScoreNumberFormatter.class, new VersionSupport(version).createScoreNumberFormatter(true), version);
        }
        for (String version : new String[] {"1.20.2-R0.1-SNAPSHOT", "1.20", "1.19.4", "garbage"}) {
            assertInstanceOf(LegacyScoreNumberFormatter.class, new VersionSupport(version).createScoreNumberFormatter(true), version);
        }
        assertInstanceOf(LegacyScoreNumberFormatter.class, new VersionSupport("1.21").createScoreNumberFormatter(false));
    }

    @Test
    void itemListRoundTripKeepsOrderAndAmountsAndSkipsAir() {
        // AIR and null entries are dropped, while the order and amounts of the rest survive.
        List<ItemStack> items = Arrays.asList(new ItemStack(Material.DIAMOND, 3), new ItemStack(Material.AIR, 1), null,
                new ItemStack(Material.EMERALD, 5));
        assertEquals("[DIAMOND x3, EMERALD x5]",
                ItemStackSerialization.deserializeList(ItemStackSerialization.serializeList(items)).toString());
        // Numbered keys are read in numeric order, so '2' comes before '10', although '10' comes
        // first in the text and would sort first as a string.
        String numbered = "items:\n  '10': {'==': org.bukkit.inventory.ItemStack, type: STONE, amount: 2}\n"
                + "  '2': {'==': org.bukkit.inventory.ItemStack, type: DIRT, amount: 7}\n";
        assertEquals("[DIRT x7, STONE x2]", ItemStackSerialization.deserializeList(numbered).toString());
        assertEquals("GOLD_INGOT x4", ItemStackSerialization.deserialize(
                "item: {'==': org.bukkit.inventory.ItemStack, type: GOLD_INGOT, amount: 4}").toString());
        // Null in gives null out, a null or blank list text gives an empty list, and broken YAML
        // throws IllegalStateException.
        assertNull(ItemStackSerialization.serialize(null));
        assertTrue(ItemStackSerialization.deserializeList(null).isEmpty());
        assertTrue(ItemStackSerialization.deserializeList("  ").isEmpty());
        assertThrows(IllegalStateException.class, () -> ItemStackSerialization.deserializeList("items: [\n"));
    }
}
