// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.event;

public interface Listener {
}
