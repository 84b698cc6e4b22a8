/*
 * Estimates how wide a string renders in the Minecraft font by summing a fixed pixel advance for
 * each character.
 */
package com.cyralor.playtimeboard.util;

public final class MinecraftFontWidth {

    private MinecraftFontWidth() {
    }

    public static int width(String text) {
        int width = 0;
        for (int index = 0; index < text.length(); index++) {
            // Any character not listed counts as 6, including every non-ASCII one. For example,
            // "Alex" gives 6 + 3 + 6 + 6 = 21.
            int advance = switch (text.charAt(index)) {
                case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
                case 'l', '`' -> 3;
                case ' ', '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4;
                case '<', '>', 'f', 'k' -> 5;
                case '@', '~' -> 7;
                default -> 6;
            };
            width += advance;
        }
        return width;
    }
}
