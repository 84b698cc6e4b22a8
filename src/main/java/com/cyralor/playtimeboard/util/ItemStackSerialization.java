/*
 * Converts item stacks to and from a YAML text using Bukkit's YamlConfiguration. Writing stores
 * each non-air stack under "items.<index>", keeping its position in the input list. Reading sorts
 * those keys numerically and returns a compacted, unmodifiable list. Text with no "items" section
 * falls back to a single stack under the key "item". The single-item methods wrap the list
 * methods.
 */
package com.cyralor.playtimeboard.util;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public final class ItemStackSerialization {

    private ItemStackSerialization() {
    }

    @Nullable
    public static String serialize(@Nullable ItemStack itemStack) {
        if (itemStack == null) {
            return null;
        }
        // A single stack is stored as "items.0".
        return serializeList(List.of(itemStack));
    }

    @Nullable
    public static String serializeList(List<ItemStack> itemStacks) {
        // Null or empty input returns null, not YAML. A list holding only air or null still
        // returns YAML text, but with no items in it.
        if (itemStacks == null || itemStacks.isEmpty()) {
            return null;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        for (int index = 0; index < itemStacks.size(); index++) {
            ItemStack itemStack = itemStacks.get(index);
            if (itemStack == null || itemStack.getType().isAir()) {
                continue;
            }
            // The original index is kept, so skipped slots leave gaps. For example, [sword, air,
            // apple] writes items.0 and items.2 and reads back as [sword, apple].
            yaml.set("items." + index, itemStack.clone());
        }
        return yaml.saveToString();
    }

    @Nullable
    public static ItemStack deserialize(@Nullable String yamlString) {
        List<ItemStack> itemStacks = deserializeList(yamlString);
        // Only the first stored stack is returned; null when nothing is stored.
        return itemStacks.isEmpty() ? null : itemStacks.get(0).clone();
    }

    public static List<ItemStack> deserializeList(@Nullable String yamlString) {
        // Null or blank text reads as an empty immutable list.
        if (yamlString == null || yamlString.isBlank()) {
            return List.of();
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.loadFromString(yamlString);
        } catch (InvalidConfigurationException exception) {
            // YAML syntax errors are rethrown unchecked, wrapping the parser's exception.
            throw new IllegalStateException("Failed to deserialize stored reward items.", exception);
        }

        ConfigurationSection itemSection = yaml.getConfigurationSection("items");
        if (itemSection != null) {
            List<String> keys = new ArrayList<>(itemSection.getKeys(false));
            // Keys are compared as numbers so "10" sorts after "2". Keys that do not parse are
            // compared case-insensitively.
            keys.sort((left, right) -> {
                try {
                    return Integer.compare(Integer.parseInt(left), Integer.parseInt(right));
                } catch (NumberFormatException ignored) {
                    return left.compareToIgnoreCase(right);
                }
            });

            List<ItemStack> itemStacks = new ArrayList<>();
            for (String key : keys) {
                ItemStack itemStack = itemSection.getItemStack(key);
                if (itemStack == null || itemStack.getType().isAir()) {
                    continue;
                }
                itemStacks.add(itemStack.clone());
            }
            // Air entries are skipped and the result is unmodifiable.
            return List.copyOf(itemStacks);
        }

        // Used only when there is no "items" section; this reads a lone stack under "item".
        ItemStack legacyItem = yaml.getItemStack("item");
        return legacyItem == null || legacyItem.getType().isAir()
                ? List.of()
                : List.of(legacyItem.clone());
    }
}
