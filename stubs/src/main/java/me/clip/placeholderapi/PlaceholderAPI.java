// Stand-in for PlaceholderAPI's API, written for this project: only what the plugin calls.
package me.clip.placeholderapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

/** Fills {@code %identifier_params%} through the registered expansions, while PlaceholderAPI is installed. */
public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_ ]+)_([^% ]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() { }

    private static boolean installed() {
        return Bukkit.getServer() != null && Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    /** Called by PlaceholderExpansion.register. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        if (!installed()) return false;
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Forgets every expansion; the stand-in server calls it when a new server starts. */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        // When no server or PlaceholderAPI plugin is present, this stub hands the text back
        // unchanged, whereas the real library's classes are only there when the plugin is
        // installed.
        if (text == null || !installed()) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    public static List<String> setPlaceholders(OfflinePlayer player, List<String> text) {
        if (text == null) return null;
        List<String> out = new ArrayList<>();
        for (String line : text) out.add(setPlaceholders(player, line));
        return out;
    }
}
