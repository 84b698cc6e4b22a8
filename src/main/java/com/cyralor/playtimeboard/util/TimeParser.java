/*
 * Parses duration text such as "1h30m" or "2 days 5m" into ticks. Spaces are removed and the text
 * is lowercased. The number-plus-unit tokens must follow one another with nothing between them and
 * must cover the whole input. Every step saturates at Integer.MAX_VALUE instead of overflowing.
 */
package com.cyralor.playtimeboard.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TimeParser {

    /**
     * Alternatives are tried from left to right, so "minutes" is consumed whole instead of
     * matching "m" and leaving "inutes".
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
            "(\\d+)\\s*(ticks?|t|seconds?|secs?|s|minutes?|mins?|m|hours?|hrs?|h|days?|d)",
            Pattern.CASE_INSENSITIVE
    );
    private static final long MAX_TICKS = Integer.MAX_VALUE;

    public long parseToTicks(String input) {
        String normalized = input.replace(" ", "").toLowerCase(Locale.ROOT);
        // A leading minus is rejected here. Any other prefix that is not a digit is caught by the
        // start check in the loop.
        if (normalized.isBlank() || normalized.startsWith("-")) {
            throw new IllegalArgumentException("Time cannot be empty or negative.");
        }

        Matcher matcher = TOKEN_PATTERN.matcher(normalized);
        long total = 0L;
        int consumed = 0;
        boolean matchedAny = false;

        while (matcher.find()) {
            // Rejects characters between tokens, as in "1h,30m".
            if (matcher.start() != consumed) {
                throw new IllegalArgumentException("Invalid time format.");
            }
            matchedAny = true;
            // Digit runs too long for a long throw NumberFormatException, which is itself an
            // IllegalArgumentException.
            long amount = Long.parseLong(matcher.group(1));
            String unit = matcher.group(2).toLowerCase(Locale.ROOT);
            long multiplier = switch (unit) {
                case "t", "tick", "ticks" -> 1L;
                case "s", "sec", "secs", "second", "seconds" -> TimeFormatter.TICKS_PER_SECOND;
                case "m", "min", "mins", "minute", "minutes" -> TimeFormatter.TICKS_PER_MINUTE;
                case "h", "hr", "hrs", "hour", "hours" -> TimeFormatter.TICKS_PER_HOUR;
                case "d", "day", "days" -> TimeFormatter.TICKS_PER_DAY;
                default -> throw new IllegalArgumentException("Invalid time unit.");
            };
            // For example, "1h30m" gives 72000 + 30 × 1200 = 108000 ticks.
            total = safeAdd(total, safeMultiply(amount, multiplier));
            consumed = matcher.end();
        }

        // Rejects input with no tokens or with trailing text, such as "5hx".
        if (!matchedAny || consumed != normalized.length()) {
            throw new IllegalArgumentException("Invalid time format.");
        }

        return Math.min(total, MAX_TICKS);
    }

    private long safeMultiply(long left, long right) {
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // Returns the cap instead of overflowing. For example, 1243 days × 1728000 ticks is over
        // 2147483647, so it saturates; 1242 days does not.
        if (left > MAX_TICKS / right) {
            return MAX_TICKS;
        }
        return left * right;
    }

    private long safeAdd(long left, long right) {
        // Both operands are at most the cap, so the subtraction itself cannot overflow.
        if (left > MAX_TICKS - right) {
            return MAX_TICKS;
        }
        return left + right;
    }
}
