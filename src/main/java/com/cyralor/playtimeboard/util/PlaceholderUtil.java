/*
 * Replaces {key} tokens in a string with values from a map. The MiniMessage variant escapes tags
 * in the values, so they appear as literal text instead of formatting. The plain variant inserts
 * the values unchanged.
 */
package com.cyralor.playtimeboard.util;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.minimessage.MiniMessage;

public final class PlaceholderUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private PlaceholderUtil() {
    }

    public static String applyMiniMessagePlaceholders(String input, Map<String, String> placeholders) {
        return apply(input, placeholders, MINI_MESSAGE::escapeTags);
    }

    public static String applyPlainPlaceholders(String input, Map<String, String> placeholders) {
        return apply(input, placeholders, UnaryOperator.identity());
    }

    private static String apply(String input, Map<String, String> placeholders, UnaryOperator<String> valueMapper) {
        String result = input;
        // Entries are replaced one after another on the growing result, in the map's iteration
        // order. A value that contains another {key} token can therefore be replaced by a later
        // entry. Tokens with no matching key stay as written.
        for (Map.Entry<String, String> placeholder : placeholders.entrySet()) {
            result = result.replace("{" + placeholder.getKey() + "}", valueMapper.apply(placeholder.getValue()));
        }
        return result;
    }
}
