/*
 * Turns tick counts, at 20 ticks per second, into duration text; negative counts are treated as
 * zero. formatShort and formatExact list every non-zero unit from days down, with seconds only on
 * request. formatBoardCompact shows at most two units and pads the second one to a fixed width so
 * sidebar columns line up.
 */
package com.cyralor.playtimeboard.util;

import java.util.ArrayList;
import java.util.List;

public final class TimeFormatter {

    /**
     * Derived values: 1200 ticks per minute, 72000 per hour and 1728000 per day.
     */
    public static final long TICKS_PER_SECOND = 20L;
    public static final long TICKS_PER_MINUTE = TICKS_PER_SECOND * 60L;
    public static final long TICKS_PER_HOUR = TICKS_PER_MINUTE * 60L;
    public static final long TICKS_PER_DAY = TICKS_PER_HOUR * 24L;

    public String formatShort(long ticks) {
        return format(ticks, false);
    }

    public String formatExact(long ticks, boolean showSeconds) {
        return format(ticks, showSeconds);
    }

    /**
     * Days take precedence over hours, and hours over minutes. For example, 90000 ticks is 1 h and
     * 18000 left over, which gives 15 m, so the result is "1h 15m". One full day gives "1d  0h",
     * because the second unit is always shown and padded.
     */
    public String formatBoardCompact(long ticks) {
        long remaining = Math.max(0L, ticks);

        long days = remaining / TICKS_PER_DAY;
        remaining %= TICKS_PER_DAY;

        long hours = remaining / TICKS_PER_HOUR;
        remaining %= TICKS_PER_HOUR;

        long minutes = remaining / TICKS_PER_MINUTE;
        remaining %= TICKS_PER_MINUTE;

        long seconds = remaining / TICKS_PER_SECOND;

        if (days > 0L) {
            return firstSegment(days, "d") + " " + secondSegment(hours, "h");
        }
        if (hours > 0L) {
            return firstSegment(hours, "h") + " " + secondSegment(minutes, "m");
        }
        if (minutes > 0L) {
            return firstSegment(minutes, "m");
        }
        if (seconds > 0L) {
            return firstSegment(seconds, "s");
        }
        // Reached only below 20 ticks, that is, under one second.
        return firstSegment(0L, "m");
    }

    /**
     * Zero units are left out. For example, 73200 ticks gives "1h 1m".
     */
    private String format(long ticks, boolean showSeconds) {
        long remaining = Math.max(0L, ticks);

        long days = remaining / TICKS_PER_DAY;
        remaining %= TICKS_PER_DAY;

        long hours = remaining / TICKS_PER_HOUR;
        remaining %= TICKS_PER_HOUR;

        long minutes = remaining / TICKS_PER_MINUTE;
        remaining %= TICKS_PER_MINUTE;

        long seconds = remaining / TICKS_PER_SECOND;

        List<String> parts = new ArrayList<>();
        if (days > 0L) {
            parts.add(days + "d");
        }
        if (hours > 0L) {
            parts.add(hours + "h");
        }
        if (minutes > 0L) {
            parts.add(minutes + "m");
        }
        // With seconds on and no larger unit, "0s" is added even for zero. The "0m" fallback is
        // therefore only reached when seconds are off.
        if (showSeconds && (seconds > 0L || parts.isEmpty())) {
            parts.add(seconds + "s");
        }

        if (parts.isEmpty()) {
            return "0m";
        }

        return String.join(" ", parts);
    }

    private String firstSegment(long value, String suffix) {
        return value + suffix;
    }

    private String secondSegment(long value, String suffix) {
        // Values under 10 get a leading space, so "5h" becomes " 5h" and matches the width of
        // "15h".
        return value >= 10L ? value + suffix : " " + value + suffix;
    }
}
