// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Without equals, stacks compare by identity, unlike Bukkit's ItemStack.
 */
public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return this.type;
    }

    public int getAmount() {
        return this.amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    @Override
    public ItemStack clone() {
        return new ItemStack(this.type, this.amount);
    }

    public Map<String, Object> serialize() {
        Map<String, Object> map = new LinkedHashMap<>();
        // Bukkit's serialize omits '=='; its YAML writer adds it.
        map.put("==", ItemStack.class.getName());
        map.put("type", this.type.name());
        map.put("amount", this.amount);
        return map;
    }

    public static ItemStack deserialize(Map<?, ?> map) {
        Object amount = map.get("amount");
        return new ItemStack(Material.valueOf(String.valueOf(map.get("type"))), amount instanceof Number number ? number.intValue() : 1);
    }

    @Override
    public String toString() {
        return this.type.name() + " x" + this.amount;
    }
}
