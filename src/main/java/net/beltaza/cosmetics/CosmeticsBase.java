package net.beltaza.cosmetics;

import java.util.Map;
import java.util.logging.Level;

import net.beltaza.cosmetics.lib.SKModule;
import net.beltaza.cosmetics.lib.config.ConfigFile;
import net.beltaza.cosmetics.lib.platform.Startup;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Das Gerüst des Plugins: Konfiguration, Startablauf und Nachrichten.
 */
public abstract class CosmeticsBase extends SKModule {

    /** Konfiguration — verwaltet ueber {@code lib.config.ConfigFile}. */
    private volatile ConfigFile config;

    /** Startet das Plugin; eine Ausnahme deaktiviert es. */
    protected abstract void start() throws Exception;

    /** Hook fuer Subklassen (Cleanup). Default: no-op. */
    protected void stop() { }

    /* ------------------- Bukkit‑Lifecycle ------------------- */

    @Override
    public final void onEnable() {
        // Loaded before start() so the startup code and the error message below can use it.
        config = new ConfigFile(this, "settings.yml").load(true);
        try {
            start();
            // Only reached when start() returned normally.
            Startup.melde(this);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE,
                    "Startup failed - check plugins/" + getName() + "/" + config.realPath(), e);
            // Any exception from start() ends here, checked ones included.
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        // onDisable is final, so subclasses put their cleanup in stop().
        stop();
    }

    /* ---------------------------- Helfer ----------------------------- */

    /** Zugriff auf die geladene Konfiguration. */
    protected ConfigFile config() { return config; }

    /** Lädt die Konfiguration neu. */
    protected void reloadConfigFile() {
        // Replaces the whole object; config is volatile, so other threads see either the old file
        // or the new one, never a mix.
        config = new ConfigFile(this, "settings.yml").load(true);
    }

    /** Liest den {@code prefix}. Leer wenn nicht gesetzt. */
    protected String prefix() {
        String p = config.yaml().getString("prefix", "");
        // Guards against a value explicitly set to null.
        return p == null ? "" : p;
    }

    /* ---------------------------- Message helper ----------------------------- */

    /** Sendet die Nachricht {@code key} mit Praefix und Platzhaltern; eine leere Nachricht wird nicht gesendet. */
    public void message(CommandSender receiver, String key, Map<String, String> replacements) {
        String line = line(key, replacements);
        if (line != null) receiver.sendMessage(line);
    }

    /** Schlankere Variante, falls kein Platzhalter benoetigt wird. */
    public void message(CommandSender receiver, String key) {
        message(receiver, key, Map.of());
    }

    /** Baut die Zeile aus {@code messages.<key>} mit Praefix und Platzhaltern — {@code null}, wenn sie leer ist. */
    String line(String key, Map<String, String> replacements) {
        // A missing message and an empty one both yield null, so setting a message to "" silences
        // it.
        String tpl = config.yaml().getString("messages." + key, "");
        if (tpl == null || tpl.isEmpty()) return null;
        // The prefix is joined before replacement, so placeholders in the prefix are replaced too.
        return Text.chat(Text.apply(prefix() + tpl, replacements));
    }

    /** Liest einen Konfigurationswert roh, sonst {@code fallback}. */
    String raw(String key, String fallback) {
        String t = config.yaml().getString(key);
        // Only a missing key falls back; an empty string is returned as it is.
        return t == null ? fallback : t;
    }
}
