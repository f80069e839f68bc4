package net.beltaza.cosmetics.lib.storage;

import java.io.File;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Builds the storage that a {@code storage:} section describes. */
public final class StorageFactory {

    private StorageFactory() { }

    /**
     * YAML files in the plugin's folder, one per namespace, in the section's {@code folder}
     * ({@code data} when the section or the key is missing).
     */
    public static Storage baue(Plugin plugin, ConfigurationSection section) {
        String folder = section == null ? "data" : section.getString("folder", "data");
        return new YamlStorage(new File(plugin.getDataFolder(), folder == null || folder.isBlank() ? "data" : folder.trim()));
    }
}
