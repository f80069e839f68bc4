package net.beltaza.cosmetics.lib.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * One YAML file per namespace ({@code <folder>/<namespace>.yml}), a section per key. Files are read
 * once and kept; writes change the copy in memory and {@link #flush} saves the files they touched.
 */
final class YamlStorage implements Storage {

    private final File folder;
    private final Map<String, YamlConfiguration> files = new HashMap<>();
    /** Namespaces written since their last save. */
    private final Set<String> changed = new HashSet<>();

    YamlStorage(File folder) {
        this.folder = folder;
    }

    private File file(String namespace) {
        return new File(folder, namespace + ".yml");
    }

    private YamlConfiguration namespace(String namespace) {
        YamlConfiguration yaml = files.get(namespace);
        if (yaml != null) return yaml;
        yaml = new YamlConfiguration();
        File file = file(namespace);
        if (file.exists()) {
            try {
                yaml.load(file);
            } catch (IOException | InvalidConfigurationException e) {
                // Not kept, so the next call reads the file again once it is mended.
                throw new IllegalStateException("Could not read " + file + ": " + e.getMessage(), e);
            }
        }
        files.put(namespace, yaml);
        return yaml;
    }

    private static Map<String, String> fields(ConfigurationSection section) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (section == null) return fields;
        for (String field : section.getKeys(false)) {
            String value = section.getString(field);
            if (value != null) fields.put(field, value);
        }
        return fields;
    }

    @Override
    public synchronized Map<String, String> read(String namespace, String key) {
        return fields(namespace(namespace).getConfigurationSection(key));
    }

    @Override
    public synchronized void write(String namespace, String key, Map<String, String> fields) {
        YamlConfiguration yaml = namespace(namespace);
        // Cleared first, so a field left out of the new record does not survive from the old one.
        yaml.set(key, null);
        for (Map.Entry<String, String> field : fields.entrySet()) yaml.set(key + "." + field.getKey(), field.getValue());
        changed.add(namespace);
    }

    @Override
    public synchronized Map<String, Map<String, String>> readAll(String namespace) {
        YamlConfiguration yaml = namespace(namespace);
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        for (String key : yaml.getKeys(false)) all.put(key, fields(yaml.getConfigurationSection(key)));
        return all;
    }

    @Override
    public synchronized void flush() {
        for (String namespace : Set.copyOf(changed)) {
            try {
                files.get(namespace).save(file(namespace));
            } catch (IOException e) {
                // Stays marked, so the next flush saves it again.
                throw new UncheckedIOException("Could not write " + file(namespace), e);
            }
            changed.remove(namespace);
        }
    }

    @Override
    public synchronized void close() {
        flush();
        files.clear();
    }
}
