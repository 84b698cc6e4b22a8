// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.ItemStack;

/** A tree of values addressed by paths whose parts are joined with '.'. */
public class ConfigurationSection {
    protected final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        this.values.forEach((key, value) -> {
            keys.add(key);
            if (deep && value instanceof ConfigurationSection section) {
                section.getKeys(true).forEach(child -> keys.add(key + "." + child));
            }
        });
        return keys;
    }

    public Object get(String path) {
        // An empty path finds nothing here, while Bukkit returns the section itself.
        int dot = path.indexOf('.');
        if (dot < 0) {
            return this.values.get(path);
        }
        return this.values.get(path.substring(0, dot)) instanceof ConfigurationSection section
                ? section.get(path.substring(dot + 1))
                : null;
    }

    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                this.values.remove(path);
            } else {
                this.values.put(path, value instanceof Map<?, ?> map ? fromMap(map) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        if (!(this.values.get(head) instanceof ConfigurationSection)) {
            if (value == null) {
                return;
            }
            this.values.put(head, new ConfigurationSection());
        }
        ((ConfigurationSection) this.values.get(head)).set(path.substring(dot + 1), value);
    }

    /**
     * Defaults don't exist in this stub, so only stored values count; Bukkit's contains also
     * checks defaults.
     */
    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean bool ? bool : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                // Character elements are dropped here; Bukkit keeps them as text.
                if (element instanceof String || element instanceof Number || element instanceof Boolean) {
                    result.add(String.valueOf(element));
                }
            }
        }
        return result;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element instanceof Map<?, ?> map) {
                    result.add(map);
                }
            }
        }
        return result;
    }

    public ItemStack getItemStack(String path) {
        return get(path) instanceof ItemStack itemStack ? itemStack : null;
    }

    /** Maps become sections, and a map tagged "==" with the ItemStack class becomes an ItemStack. */
    protected static Object fromMap(Map<?, ?> map) {
        // Only ItemStack is rebuilt from its '==' tag; Bukkit rebuilds any registered serializable
        // class.
        if (ItemStack.class.getName().equals(map.get("=="))) {
            return ItemStack.deserialize(map);
        }
        ConfigurationSection section = new ConfigurationSection();
        section.fill(map);
        return section;
    }

    protected void fill(Map<?, ?> map) {
        map.forEach((key, value) -> this.values.put(String.valueOf(key), value instanceof Map<?, ?> child ? fromMap(child)
                : value instanceof List<?> list ? list.stream().map(ConfigurationSection::fromListElement).toList() : value));
    }

    /** In a list, an ItemStack-tagged map becomes an ItemStack; other elements stay as they are. */
    private static Object fromListElement(Object element) {
        return element instanceof Map<?, ?> map && ItemStack.class.getName().equals(map.get("==")) ? ItemStack.deserialize(map) : element;
    }

    protected Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        this.values.forEach((key, value) -> map.put(key, value instanceof ConfigurationSection section
                ? section.toMap()
                : value instanceof ItemStack itemStack ? itemStack.serialize() : value));
        return map;
    }
}
