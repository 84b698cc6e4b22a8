// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scoreboard;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Team {
    private final Set<String> entries = new LinkedHashSet<>();
    private String prefix = "";
    private String suffix = "";

    public void addEntry(String entry) {
        // Bukkit first removes the entry from any other team on the board, and this stub does not.
        this.entries.add(entry);
    }

    public Set<String> getEntries() {
        return this.entries;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
