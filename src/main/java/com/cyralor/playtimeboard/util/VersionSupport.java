/*
 * Reads major, minor and patch numbers from the Bukkit version text to decide whether score
 * numbers can be hidden on the sidebar. Support starts at 1.20.3. It then picks the modern
 * formatter only when the config asks for hidden numbers and the server supports them.
 */
package com.cyralor.playtimeboard.util;

import com.cyralor.playtimeboard.scoreboard.LegacyScoreNumberFormatter;
import com.cyralor.playtimeboard.scoreboard.ModernScoreNumberFormatter;
import com.cyralor.playtimeboard.scoreboard.ScoreNumberFormatter;

public final class VersionSupport {

    private final int major;
    private final int minor;
    private final int patch;

    public VersionSupport(String bukkitVersion) {
        // Only the text before the first hyphen is split on dots. Missing parts default to 1, 20
        // and 0, and parts that are not numbers become 0.
        String versionToken = bukkitVersion.split("-")[0];
        String[] parts = versionToken.split("\\.");
        major = parts.length > 0 ? parsePart(parts[0]) : 1;
        minor = parts.length > 1 ? parsePart(parts[1]) : 20;
        patch = parts.length > 2 ? parsePart(parts[2]) : 0;
    }

    public boolean supportsHiddenSidebarNumbers() {
        // True for 1.20.3 and later 1.20 patches, any 1.21 or higher minor version, and any major
        // version above 1.
        return major > 1 || (major == 1 && minor > 20) || (major == 1 && minor == 20 && patch >= 3);
    }

    public ScoreNumberFormatter createScoreNumberFormatter(boolean hideNumbersWhenSupported) {
        if (hideNumbersWhenSupported && supportsHiddenSidebarNumbers()) {
            return new ModernScoreNumberFormatter();
        }
        return new LegacyScoreNumberFormatter();
    }

    private static int parsePart(String input) {
        try {
            return Integer.parseInt(input);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }
}
