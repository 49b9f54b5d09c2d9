// Stand-in for the game server's configuration API (org.bukkit.configuration), backed by SnakeYAML.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A node of the tree: keys in insertion order, '.' separates path parts, child maps are sections. */
public class ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final String path;

    protected ConfigurationSection() {
        root = this;
        path = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            keys.add(e.getKey());
            if (deep && e.getValue() instanceof ConfigurationSection s) {
                for (String k : s.getKeys(true)) keys.add(e.getKey() + "." + k);
            }
        }
        return keys;
    }

    /** The value at the path, else the root's default for it. */
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The value at the path, else def (defaults are not consulted). */
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        ConfigurationSection s = this;
        int dot;
        // The separator is always '.' here; Bukkit takes it from the root's options, where '.' is
        // only the default.
        while ((dot = path.indexOf('.')) >= 0) {
            Object next = s.map.get(path.substring(0, dot));
            if (!(next instanceof ConfigurationSection)) return def;
            s = (ConfigurationSection) next;
            path = path.substring(dot + 1);
        }
        Object v = s.map.get(path);
        return v == null ? def : v;
    }

    /** null removes the entry; a Map (or another section) is stored as a section of its own. */
    public void set(String path, Object value) {
        ConfigurationSection s = this;
        int dot;
        while ((dot = path.indexOf('.')) >= 0) {
            String key = path.substring(0, dot);
            path = path.substring(dot + 1);
            Object next = s.map.get(key);
            if (!(next instanceof ConfigurationSection)) {
                if (value == null) return;
                next = new ConfigurationSection(s, key);
                s.map.put(key, next);
            }
            s = (ConfigurationSection) next;
        }
        if (value instanceof ConfigurationSection other) value = other.toMap();
        if (value == null) {
            s.map.remove(path);
        } else if (value instanceof Map<?, ?> m) {
            ConfigurationSection child = new ConfigurationSection(s, path);
            s.map.put(path, child);
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
        } else {
            s.map.put(path, value);
        }
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection s ? s : null;
    }

    public String getString(String path) {
        return str(get(path), null);
    }

    public String getString(String path, String def) {
        return str(get(path, null), def);
    }

    public int getInt(String path, int def) {
        return num(get(path, null), def).intValue();
    }

    public long getLong(String path) {
        return getLong(path, num(getDefault(path), 0).longValue());
    }

    public long getLong(String path, long def) {
        return num(get(path, null), def).longValue();
    }

    public double getDouble(String path) {
        return getDouble(path, num(getDefault(path), 0).doubleValue());
    }

    public double getDouble(String path, double def) {
        return num(get(path, null), def).doubleValue();
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean b ? b : def;
    }

    public List<?> getList(String path) {
        Object v = get(path, null);
        if (v == null) v = getDefault(path);
        return v instanceof List<?> l ? l : null;
    }

    /** A new list of the strings and plain scalars (numbers, booleans, chars) in the list; empty if none. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                // Any Number passes here, BigInteger and BigDecimal included; Bukkit keeps only
                // strings and the primitive wrapper types.
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    /** Plain nested maps of this section, for dumping and copying. */
    protected Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        map.forEach((k, v) -> out.put(k, v instanceof ConfigurationSection s ? s.toMap() : v));
        return out;
    }

    private Object getDefault(String p) {
        Configuration defaults = root instanceof Configuration c ? c.getDefaults() : null;
        return defaults == null ? null : defaults.get(path.isEmpty() ? p : path + "." + p, null);
    }

    private static String str(Object v, String def) {
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    private static Number num(Object v, Number def) {
        return v instanceof Number n ? n : def;
    }
}
