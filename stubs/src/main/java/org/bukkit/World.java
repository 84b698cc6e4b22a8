// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.inventory.ItemStack;

public final class World {
    public record DroppedItem(Location location, ItemStack item) {
    }

    private final List<DroppedItem> droppedItems = new CopyOnWriteArrayList<>();

    /**
     * Only records a copy; Bukkit returns a spawned Item.
     */
    public void dropItemNaturally(Location location, ItemStack item) {
        this.droppedItems.add(new DroppedItem(location, item.clone()));
    }

    public List<DroppedItem> getDroppedItems() {
        return List.copyOf(this.droppedItems);
    }
}
