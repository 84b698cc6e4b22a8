// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

/**
 * Ends at YELLOW; Bukkit also has WHITE, the format codes and RESET.
 */
public enum ChatColor {
    BLACK('0'),
    DARK_BLUE('1'),
    DARK_GREEN('2'),
    DARK_AQUA('3'),
    DARK_RED('4'),
    DARK_PURPLE('5'),
    GOLD('6'),
    GRAY('7'),
    DARK_GRAY('8'),
    BLUE('9'),
    GREEN('a'),
    AQUA('b'),
    RED('c'),
    LIGHT_PURPLE('d'),
    YELLOW('e');

    public static final char COLOR_CHAR = '\u00A7';

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return new String(new char[] {COLOR_CHAR, this.code});
    }

    public static String stripColor(String input) {
        return input.replaceAll(COLOR_CHAR + "[0-9a-fk-orA-FK-OR]", "");
    }

    /** The colour code and the format codes after it that are in force at the end of the text. */
    public static String getLastColors(String input) {
        StringBuilder result = new StringBuilder();
        for (int index = input.length() - 2; index >= 0; index--) {
            if (input.charAt(index) != COLOR_CHAR) {
                continue;
            }
            char code = Character.toLowerCase(input.charAt(index + 1));
            if ("klmno".indexOf(code) >= 0) {
                result.insert(0, new char[] {COLOR_CHAR, code});
            } else if ("0123456789abcdefr".indexOf(code) >= 0) {
                result.insert(0, new char[] {COLOR_CHAR, code});
                break;
            }
        }
        return result.toString();
    }
}
