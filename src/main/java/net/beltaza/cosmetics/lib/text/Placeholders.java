package net.beltaza.cosmetics.lib.text;

import java.util.ArrayList;
import java.util.List;

import net.beltaza.cosmetics.lib.config.ConfigFile;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hands menu texts to PlaceholderAPI once our own %tokens% are filled, so other plugins' values work
 * in every menu file - when PlaceholderAPI is installed and {@code config.yml} says
 * {@code menus.placeholderapi: true}.
 */
public final class Placeholders {

    /** Whose menu is being drawn, and whether texts go to PlaceholderAPI while it is. */
    private record Zeichnung(Player betrachter, boolean an) { }

    /** Set while a menu draws; the calls take no player, so this tells whose values to fill. */
    private static final ThreadLocal<Zeichnung> LAUFEND = new ThreadLocal<>();

    private Placeholders() { }

    /** Runs a menu's drawing for its viewer; the toggle is read once for the whole drawing. */
    public static void fuer(Player viewer, Runnable drawing) {
        Zeichnung before = LAUFEND.get();
        LAUFEND.set(new Zeichnung(viewer, an()));
        try {
            drawing.run();
        } finally {
            if (before == null) LAUFEND.remove();
            else LAUFEND.set(before);
        }
    }

    /** The text as PlaceholderAPI fills it, or unchanged when it does not take part. */
    public static String imMenue(String text) {
        // Most lines hold no '%', and they cost nothing.
        if (text == null || text.indexOf('%') < 0) return text;
        Zeichnung drawing = LAUFEND.get();
        if (drawing == null ? !an() : !drawing.an()) return text;
        return PlaceholderAPI.setPlaceholders(drawing == null ? null : drawing.betrachter(), text);
    }

    /** {@link #imMenue(String)} for every line. */
    public static List<String> imMenue(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(imMenue(line));
        return out;
    }

    private static boolean an() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) return false;
        // The plugin whose jar holds this copy of the library owns the toggle.
        Plugin plugin = JavaPlugin.getProvidingPlugin(Placeholders.class);
        return ConfigFile.shared(plugin, "config.yml").load(false).yaml().getBoolean("menus.placeholderapi", true);
    }
}
