// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.PluginClassLoader;

public abstract class JavaPlugin implements Plugin {

    private boolean enabled;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private PluginClassLoader classLoader;
    private Logger logger;

    /**
     * Bukkit's constructor throws IllegalStateException unless the class came from its plugin
     * class loader; this one checks nothing and leaves all state to init.
     */
    public JavaPlugin() {
    }

    /** The stand-in's loader hands the plugin its server, description, folder and class loader. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder,
                           PluginClassLoader classLoader, Logger logger) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        this.logger = logger;
    }

    @Override public final File getDataFolder() { return dataFolder; }

    @Override public final PluginDescriptionFile getDescription() { return description; }

    @Override public final String getName() { return description.getName(); }

    @Override public Logger getLogger() { return logger; }

    @Override public final Server getServer() { return server; }

    @Override public final boolean isEnabled() { return enabled; }

    /** Enables or disables the plugin, calling onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    /** A file from the plugin's own jar, or {@code null}. */
    @Override
    public InputStream getResource(String filename) {
        URL url = classLoader == null ? null : classLoader.findResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException unreadable) {
            return null;
        }
    }

    @Override
    public void saveResource(String resourcePath, boolean replace) {
        // Bukkit first rejects a null or empty path with IllegalArgumentException; this stub has
        // no such check.
        String path = resourcePath.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName()
                        + " already exists.");
                return;
            }
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failed) {
            logger.severe("Could not save " + out.getName() + " to " + out + ": " + failed);
        }
    }

    /** The command of this name that plugin.yml gave this plugin, or {@code null}. */
    public PluginCommand getCommand(String name) {
        // Bukkit lower-cases the name before both lookups; this stub looks it up exactly as given.
        PluginCommand command = server.getPluginCommand(name);
        if (command == null || command.getPlugin() != this) {
            command = server.getPluginCommand(getName().toLowerCase(Locale.ROOT) + ":" + name);
        }
        return command != null && command.getPlugin() == this ? command : null;
    }

    @Override public void onEnable() { }

    @Override public void onDisable() { }

    /** The plugin whose jar the class came from. */
    public static JavaPlugin getProvidingPlugin(Class<?> clazz) {
        if (clazz.getClassLoader() instanceof PluginClassLoader loader && loader.plugin() != null) {
            return loader.plugin();
        }
        throw new IllegalArgumentException(clazz + " is not provided by a plugin");
    }

    @Override public String toString() { return description == null ? super.toString() : description.getFullName(); }
}
