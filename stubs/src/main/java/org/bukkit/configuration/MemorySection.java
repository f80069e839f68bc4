// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths; the root also keeps every path's comments. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final MemorySection root;
    private final String path;
    private final Map<String, List<String>> comments;

    protected MemorySection() {
        this.root = this;
        this.path = "";
        this.comments = new HashMap<>();
    }

    private MemorySection(MemorySection parent, String key) {
        this.root = parent.root;
        this.path = parent.path.isEmpty() ? key : parent.path + "." + key;
        this.comments = null;
    }

    private String full(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection child) {
                for (String sub : child.getKeys(true)) keys.add(entry.getKey() + "." + sub);
            }
        }
        return keys;
    }

    /**
     * This stub has no defaults, so contains and isSet both test only stored values; in Spigot
     * contains also sees the root's defaults, and isSet does when copyDefaults is on.
     */
    @Override public boolean contains(String path) { return get(path) != null; }

    @Override public boolean isSet(String path) { return get(path) != null; }

    @Override public Object get(String path) { return get(path, null); }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        int dot = path.indexOf('.');
        if (dot < 0) {
            Object value = map.get(path);
            return value == null ? def : value;
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof MemorySection section ? section.get(path.substring(dot + 1), def) : def;
    }

    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof MemorySection)) {
                if (value == null) return;
                child = new MemorySection(this, key);
                map.put(key, child);
            }
            ((MemorySection) child).set(path.substring(dot + 1), value);
            return;
        }
        if (value == null) map.remove(path);
        else map.put(path, value);
    }

    /** A new empty section at the path, replacing what was there. */
    public MemorySection createSection(String path) {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            Object parent = get(path.substring(0, dot));
            MemorySection section = parent instanceof MemorySection found ? found : createSection(path.substring(0, dot));
            return section.createSection(path.substring(dot + 1));
        }
        MemorySection section = new MemorySection(this, path);
        map.put(path, section);
        return section;
    }

    @Override public String getString(String path) { return getString(path, null); }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override public int getInt(String path) { return getInt(path, 0); }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    @Override public boolean getBoolean(String path) { return getBoolean(path, false); }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    @Override public long getLong(String path) { return getLong(path, 0L); }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number number ? number.longValue() : def;
    }

    @Override public double getDouble(String path) { return getDouble(path, 0.0); }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    @Override public boolean isList(String path) { return get(path) instanceof List; }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry instanceof String || entry instanceof Number || entry instanceof Boolean
                        || entry instanceof Character) {
                    result.add(String.valueOf(entry));
                }
            }
        }
        return result;
    }

    @Override public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(String path) {
        List<String> lines = root.comments.get(full(path));
        return lines == null ? List.of() : Collections.unmodifiableList(lines);
    }

    @Override
    public void setComments(String path, List<String> lines) {
        // Comments are held in the root by full path, apart from the values, so unlike Spigot a
        // path with no value can take comments, and the lines outlive set(path, null) or a section
        // replaced by createSection.
        if (lines == null) root.comments.remove(full(path));
        else root.comments.put(full(path), new ArrayList<>(lines));
    }

    /** Drops every value and comment; used before a load. */
    protected void clear() {
        map.clear();
        if (comments != null) comments.clear();
    }

    @Override public String toString() { return "MemorySection[path='" + path + "']"; }
}
