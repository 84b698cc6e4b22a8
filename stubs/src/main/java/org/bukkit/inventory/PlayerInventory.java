// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;

/** 36 slots of stacks of up to 64; slot 0 is the main hand. */
public final class PlayerInventory {
    private static final int MAX_STACK = 64;

    private final ItemStack[] slots = new ItemStack[36];

    public ItemStack getItemInMainHand() {
        return this.slots[0] == null ? new ItemStack(Material.AIR, 0) : this.slots[0];
    }

    public void setItemInMainHand(ItemStack item) {
        // Keeps the given stack itself; Bukkit stores a copy.
        this.slots[0] = item;
    }

    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < items.length; index++) {
            int remaining = items[index].getAmount();
            for (int slot = 0; slot < this.slots.length && remaining > 0; slot++) {
                if (this.slots[slot] != null && this.slots[slot].getType() == items[index].getType()) {
                    // Every type stacks to 64 here; Bukkit uses each material's own limit.
                    int moved = Math.max(0, Math.min(remaining, MAX_STACK - this.slots[slot].getAmount()));
                    this.slots[slot].setAmount(this.slots[slot].getAmount() + moved);
                    remaining -= moved;
                }
            }
            for (int slot = 0; slot < this.slots.length && remaining > 0; slot++) {
                if (this.slots[slot] == null) {
                    int moved = Math.min(remaining, MAX_STACK);
                    this.slots[slot] = new ItemStack(items[index].getType(), moved);
                    remaining -= moved;
                }
            }
            if (remaining > 0) {
                leftover.put(index, new ItemStack(items[index].getType(), remaining));
            }
        }
        return leftover;
    }

    public List<ItemStack> getContents() {
        // Empty slots are dropped; Bukkit's array keeps them as null.
        return Arrays.stream(this.slots).filter(Objects::nonNull).toList();
    }
}
