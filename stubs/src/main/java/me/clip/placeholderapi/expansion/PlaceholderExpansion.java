// Stand-in for PlaceholderAPI's API, written for this project: only what the plugin calls.
package me.clip.placeholderapi.expansion;

import org.bukkit.OfflinePlayer;

import me.clip.placeholderapi.PlaceholderAPI;

/** A set of placeholders under one identifier, answered through onRequest. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** Registers with PlaceholderAPI; {@code false} when it is not installed or the identifier is taken. */
    public boolean register() {
        return PlaceholderAPI.registerExpansion(this);
    }
}
