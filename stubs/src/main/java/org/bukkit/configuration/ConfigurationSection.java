// Stand-in for the Bukkit API (see README): values in nested sections, reached by dotted paths.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.bukkit.OfflinePlayer;
import org.bukkit.util.Vector;

public class ConfigurationSection {

    /** Keys in the order they were set or read; nested sections are ConfigurationSections. */
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private ConfigurationSection defaults;

    /** A path without a value reads this default; a null default removes it. */
    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new ConfigurationSection();
        }
        defaults.set(path, value);
    }

    public Object get(String path) {
        return get(path, defaults == null ? null : defaults.get(path));
    }

    /**
     * An empty path reads the key "" of this section here, whereas Bukkit's MemorySection gives
     * back the section itself for an empty path.
     */
    public Object get(String path, Object def) {
        ConfigurationSection section = this;
        final String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection)) {
                return def;
            }
            section = (ConfigurationSection) section.map.get(keys[i]);
        }
        return section.map.getOrDefault(keys[keys.length - 1], def);
    }

    /** null removes the path; a Map becomes a section. */
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here; Bukkit's MemorySection refuses an empty
        // path with an IllegalArgumentException.
        ConfigurationSection section = this;
        final String[] keys = path.split("\\.");
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(section.map.get(keys[i]) instanceof ConfigurationSection)) {
                section.map.put(keys[i], new ConfigurationSection());
            }
            section = (ConfigurationSection) section.map.get(keys[i]);
        }
        if (value == null) {
            section.map.remove(keys[keys.length - 1]);
        } else {
            section.map.put(keys[keys.length - 1], value instanceof Map ? fromMap((Map<?, ?>) value) : value);
        }
    }

    private static ConfigurationSection fromMap(Map<?, ?> values) {
        final ConfigurationSection section = new ConfigurationSection();
        values.forEach((k, v) -> section.map.put(String.valueOf(k), v instanceof Map ? fromMap((Map<?, ?>) v) : v));
        return section;
    }

    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    public Set<String> getKeys(boolean deep) {
        return getValues(deep).keySet();
    }

    /** With deep, nested paths are listed after their section. */
    public Map<String, Object> getValues(boolean deep) {
        final Map<String, Object> values = new LinkedHashMap<>();
        map.forEach((k, v) -> {
            values.put(k, v);
            if (deep && v instanceof ConfigurationSection) {
                ((ConfigurationSection) v).getValues(true).forEach((k2, v2) -> values.put(k + "." + k2, v2));
            }
        });
        return values;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return string(get(path), null);
    }

    public String getString(String path, String def) {
        return string(get(path, def), def);
    }

    private static String string(Object o, String def) {
        return o == null || o instanceof ConfigurationSection ? def : o.toString();
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean b && b;
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public int getInt(String path) {
        return number(get(path), 0).intValue();
    }

    public int getInt(String path, int def) {
        return number(get(path, def), def).intValue();
    }

    public long getLong(String path) {
        return number(get(path), 0).longValue();
    }

    public long getLong(String path, long def) {
        return number(get(path, def), def).longValue();
    }

    public double getDouble(String path) {
        return number(get(path), 0).doubleValue();
    }

    public double getDouble(String path, double def) {
        return number(get(path, def), def).doubleValue();
    }

    private static Number number(Object o, Number def) {
        return o instanceof Number n ? n : def;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> l ? l : null;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> l ? l : def;
    }

    /** The list's items that convert, or an empty list. */
    private <T> List<T> list(String path, Function<Object, T> convert) {
        final List<T> result = new ArrayList<>();
        final List<?> items = getList(path);
        if (items != null) {
            for (Object o : items) {
                final T t = convert.apply(o);
                if (t != null) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    public List<String> getStringList(String path) {
        return list(path, o -> o instanceof Map || o instanceof List ? null : String.valueOf(o));
    }

    public List<Boolean> getBooleanList(String path) {
        return list(path, o -> o instanceof Boolean b ? b : null);
    }

    /**
     * This list getter and the other number list getters keep only Number items, whereas Bukkit's
     * also convert characters and strings that parse as numbers.
     */
    public List<Integer> getIntegerList(String path) {
        return list(path, o -> o instanceof Number n ? n.intValue() : null);
    }

    public List<Long> getLongList(String path) {
        return list(path, o -> o instanceof Number n ? n.longValue() : null);
    }

    public List<Short> getShortList(String path) {
        return list(path, o -> o instanceof Number n ? n.shortValue() : null);
    }

    public List<Byte> getByteList(String path) {
        return list(path, o -> o instanceof Number n ? n.byteValue() : null);
    }

    public List<Double> getDoubleList(String path) {
        return list(path, o -> o instanceof Number n ? n.doubleValue() : null);
    }

    public List<Float> getFloatList(String path) {
        return list(path, o -> o instanceof Number n ? n.floatValue() : null);
    }

    public List<Character> getCharacterList(String path) {
        return list(path, o -> o instanceof String s && s.length() == 1 ? s.charAt(0) : null);
    }

    public List<Map<?, ?>> getMapList(String path) {
        return list(path, o -> o instanceof Map<?, ?> m ? m : null);
    }

    public OfflinePlayer getOfflinePlayer(String path) {
        return get(path) instanceof OfflinePlayer p ? p : null;
    }

    public OfflinePlayer getOfflinePlayer(String path, OfflinePlayer def) {
        return get(path, def) instanceof OfflinePlayer p ? p : def;
    }

    public Vector getVector(String path) {
        return get(path) instanceof Vector v ? v : null;
    }

    public Vector getVector(String path, Vector def) {
        return get(path, def) instanceof Vector v ? v : def;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public boolean isLong(String path) {
        final Object o = get(path);
        // An Integer counts as a long here, whereas Bukkit's isLong is true only for a Long.
        return o instanceof Long || o instanceof Integer;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    public boolean isOfflinePlayer(String path) {
        return get(path) instanceof OfflinePlayer;
    }

    public boolean isVector(String path) {
        return get(path) instanceof Vector;
    }

    /** The stand-in has no items, so no value is one. */
    public boolean isItemStack(String path) {
        return false;
    }
}
