package net.beltaza.cosmetics.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The one way this suite reads YAML, and finds a file at all.
 *
 * <ul>
 *   <li>A file with a <b>YAML error</b> is reported, read from the packaged
 *       defaults in memory, and never written over.</li>
 *   <li>Keys the jar ships but the file lacks are <b>added</b>, keeping the
 *       operator's values.</li>
 * </ul>
 *
 * <p><b>Languages.</b> A localized file lives at {@code lang/<XX>/<file>},
 * where {@code XX} is the {@code language:} in the plugin's
 * {@code config.yml}. When the jar has no copy for that language, the English
 * one is used, with one warning per plugin and language. A file under the old
 * flat name is moved to {@code lang/EN/} once.</p>
 */
public class ConfigFile {

    /** The language used when none is set. */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** The language toggle, in the plugin's own folder. */
    private static final String TOGGLE = "config.yml";

    /** {@code plugin name -> language} - read once, because it is asked on every load of every file. */
    private static final Map<String, String>   LANGUAGES = new ConcurrentHashMap<>();

    /** Dedupe for the fall-back warning - one line per plugin and language, not one per file. */
    private static final Set<String> gewarnt = ConcurrentHashMap.newKeySet();

    /** Dedupe for the "old flat file is not read any more" warning - one line per plugin and file. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin         plugin;

    /** The path as asked, without the language folder. */
    private final String         path;

    /** Where it actually lives - under {@code lang/<XX>/} for a localized file. */
    private final String         realPath;

    private final File           file;

    private boolean kaputt;
    private YamlConfiguration    config;

    // ------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------

    /**
     * A file of this plugin, in the plugin's own language.
     *
     * <p>{@code realPath} is where it lives, with the language folder in it:
     * {@code lang/EN/messages.yml}.</p>
     */
    public ConfigFile(final Plugin plugin, final String realPath) {
        this(plugin, realPath, true);
    }

    private ConfigFile(final Plugin plugin, final String realPath, final boolean localized) {
        this.plugin   = plugin;
        this.path     = realPath;
        // A shared file keeps realPath equal to path; holeAlteDatei relies on that equality to
        // tell the two kinds apart.
        this.realPath = localized ? "lang/" + language(plugin) + "/" + realPath : realPath;
        this.file     = new File(plugin.getDataFolder(), this.realPath);
    }

    /**
     * A file that is the same in every language, kept at the given path
     * without a language folder.
     */
    public static ConfigFile shared(final Plugin plugin, final String realPath) {
        return new ConfigFile(plugin, realPath, false);
    }

    // ------------------------------------------------------------------
    // Language
    // ------------------------------------------------------------------

    /**
     * The language this plugin writes in.
     *
     * <p>Read from {@code config.yml} in the plugin's own folder and cached.
     * A new install gets the packaged toggle, or the built-in one when the jar
     * ships none; a language set in an older {@code settings.yml} is carried
     * over into it.</p>
     */
    public static String language(final Plugin plugin) {
        // Cached per plugin name with no way to clear it, so a language changed in config.yml is
        // not seen by later calls in this process.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> {
            File toggle = new File(plugin.getDataFolder(), TOGGLE);

            if (!toggle.exists()) {
                plugin.getDataFolder().mkdirs();

                // Language from an older settings.yml, if it set one other than English.
                String alt = alteSprache(plugin);

                if (plugin.getResource(TOGGLE) == null) {
                    // No packaged toggle - write the built-in one.
                    schreibeStandardToggle(plugin, toggle);
                    // setzeSprache edits the text, so it only changes a toggle that holds the
                    // literal line "language: EN".
                    if (alt != null) setzeSprache(plugin, toggle, alt);
                } else {
                    plugin.saveResource(TOGGLE, false);
                    if (alt != null) setzeSprache(plugin, toggle, alt);
                }
            }

            // A toggle that could not be written reads as empty, so the language falls back to EN.
            String from = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);

            // Upper-cased so that "de" and "DE" lead to the same lang/DE/ folder.
            return from == null || from.isBlank() ? DEFAULT_LANGUAGE : from.trim().toUpperCase(Locale.ROOT);
        });
    }

    /**
     * The language set in an older {@code settings.yml}, or {@code null} when
     * there is none or it is English.
     */
    private static String alteSprache(final Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile()) return null;

        String was = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (was == null || was.isBlank()) return null;
        String code = was.trim().toUpperCase(Locale.ROOT);

        // English is what a new config.yml says by default.
        return code.equals(DEFAULT_LANGUAGE) ? null : code;
    }

    /**
     * Writes the old language into a toggle that was just written with English.
     */
    private static void setzeSprache(final Plugin plugin, final File toggle, final String code) {
        try {
            // Replacing the text rather than saving through YamlConfiguration keeps the toggle's
            // comments; every "language: EN" in it is replaced.
            Files.writeString(toggle.toPath(),
                Files.readString(toggle.toPath(), StandardCharsets.UTF_8)
                    .replace("language: " + DEFAULT_LANGUAGE, "language: " + code),
                StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + code + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                + " - set language: " + code + " in config.yml yourself.");
        }
    }

    /**
     * Writes the toggle when the jar does not ship one.
     */
    private static void schreibeStandardToggle(final Plugin plugin, final File toggle) {
        String[] zeilen = {
            "# =====================================================================",
            "#  Language / Sprache",
            "# =====================================================================",
            "#  EN  everything this plugin writes, and every comment in its config",
            "#      files, is English.  ->  lang/EN/",
            "#  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen",
            "#      Konfigurationsdateien ist deutsch.  ->  lang/DE/",
            "#",
            "#  Change this BEFORE you configure anything. Switching later creates",
            "#  the other folder from scratch - your settings do not move across.",
            "#",
            "#  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt",
            "#  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.",
            "# =====================================================================",
            "language: " + DEFAULT_LANGUAGE,
            "",
            "# =====================================================================",
            "#  Menus / Menues",
            "# =====================================================================",
            "menus:",
            "  #  Hand every menu name, lore line and title to PlaceholderAPI once",
            "  #  our own %placeholders% are filled in. That is what makes another",
            "  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,",
            "  #  %luckperms_prefix% - work in any menu file of this plugin.",
            "  #  Needs PlaceholderAPI installed; without it this does nothing.",
            "  #  Costs nothing on lines that hold no percent sign.",
            "  #",
            "  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an",
            "  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt",
            "  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei",
            "  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.",
            "  placeholderapi: true",
        };
        StringBuilder body = new StringBuilder();
        for (String zeile : zeilen) body.append(zeile).append('\n');
        try {
            Files.writeString(toggle.toPath(), body.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf " + DEFAULT_LANGUAGE + ".");
        }
    }

    // ------------------------------------------------------------------
    // Load
    // ------------------------------------------------------------------

    /**
     * Sections that belong to the buyer and are never filled from the jar,
     * passed through the overload below.
     */
    private String[] eigeneAbschnitte = new String[0];

    /** Load with the filler, remembering which sections belong to the buyer. */
    public ConfigFile load(final boolean fillDefaults, final String... eigeneTeile) {
        // A null array from a varargs call is treated as no sections.
        this.eigeneAbschnitte = eigeneTeile == null ? new String[0] : eigeneTeile;
        return load(fillDefaults);
    }

    /** Whether a key is one of the given sections or lies under one. */
    private static boolean gehoertDemKaeufer(final String key, final Set<String> abschnitte) {
        // The dot keeps a section "menu" from matching a key "menus.x"; "menu" itself and "menu.x"
        // match.
        for (String ab : abschnitte) if (key.equals(ab) || key.startsWith(ab + ".")) return true;
        return false;
    }

    /**
     * Files whose added options were already reported and saved in this
     * process - one note per plugin and file.
     */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /** Leer zaehlt nicht - weder bei {@code x: {}} noch bei {@code x: ~}. */
    private boolean istBelegt(final String abschnitt) {
        if (!config.contains(abschnitt)) return false;
        ConfigurationSection s = config.getConfigurationSection(abschnitt);
        return s == null || !s.getKeys(false).isEmpty();
    }

    /**
     * Only sections the file already fills count as the buyer's; a missing or empty one is filled
     * from the jar like any other.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        Set<String> da = new HashSet<>();
        for (String a : eigeneAbschnitte)
            if (istBelegt(a)) da.add(a);
        return da;
    }

    // ------------------------------------------------------------------

    /**
     * Loads the file, creating it on first run.
     *
     * @param fillDefaults whether missing keys are brought in from the jar
     */
    public ConfigFile load(final boolean fillDefaults) {
        // Runs first so an old flat file is already at lang/EN/ when the existence check below
        // looks; otherwise an English install would get a fresh jar copy in its place.
        holeAlteDatei();

        if (!file.exists()) {
            file.getParentFile().mkdirs();
            String from = quelle();
            // With no copy in the jar no file is written, and the load below yields an empty
            // configuration.
            if (from != null) schreibe(from);
        }

        this.config = new YamlConfiguration();

        try {
            // A missing file is not an error: config stays empty.
            if (file.isFile()) config.load(file);
        } catch (InvalidConfigurationException e) {
            this.kaputt = true;

            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe("Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");

            // Fall back to the packaged defaults in memory, but never write
            // them out over the operator's file.
            String fallback = quelle();
            // kaputt stays set, so neither the filler nor save() writes this tree out.
            if (fallback != null) {
                try (InputStream jar = plugin.getResource(fallback)) {
                    if (jar != null) config.load(new InputStreamReader(jar, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignored) {}
            }
        } catch (IOException e) {
            this.kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }

        // A broken file gets no defaults filled, since filling ends in save().
        if (fillDefaults && !kaputt) ergaenze();
        return this;
    }

    /**
     * The jar copy this file is read from: the one for the current language,
     * else the English one (with one warning per plugin and language), else
     * the flat path, else {@code null}.
     */
    private String quelle() {
        if (plugin.getResource(realPath) != null) return realPath;

        // No copy for this language - fall back to English.
        String englisch = "lang/EN/" + path;

        // When the language is EN, realPath already is the English path, so there is no fall-back
        // and no warning.
        if (!realPath.equals(englisch) && plugin.getResource(englisch) != null) {
            String schluessel = plugin.getName() + "/" + language(plugin);
            // Keyed by plugin and language so the warning shows once, however many files fall
            // back.
            if (gewarnt.add(schluessel))
                plugin.getLogger().warning("No " + language(plugin) + " translation shipped with this plugin"
                    + " - using English. Set language: " + DEFAULT_LANGUAGE + " in config.yml to silence this.");
            return englisch;
        }

        // The file without a language folder.
        return plugin.getResource(path) != null ? path : null;
    }

    private void schreibe(final String from) {
        // saveResource writes to the same relative path it reads, so it only fits when the jar
        // copy sits at this file's own path.
        if (from.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }

        // The jar copy is at another path, so it is copied byte for byte to
        // this file's address - keeping its comments.
        try (InputStream jar = plugin.getResource(from)) {
            if (jar != null) Files.copy(jar, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Brings new keys in from the jar copy, and from the English copy when
     * that is a different one; saves and reports once per file when anything
     * was added.
     */
    private void ergaenze() {
        // quelle() is asked again here; its warning is deduped, so this adds no log line.
        boolean geaendert = ergaenzeAus(quelle());

        // The English copy may hold keys the one that was read lacks.
        String englisch = "lang/EN/" + path;
        // When the file was read from the English copy this second pass is skipped; when quelle()
        // is null the English copy is still tried.
        if (!englisch.equals(quelle())) geaendert |= ergaenzeAus(englisch);

        // The mark is taken on the first fill of a file that adds keys; later fills of that file
        // in this process never report or save.
        boolean ersteHinzufuegung = geaendert && SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);

        if (ersteHinzufuegung) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    /**
     * Copies every leaf key the loaded file lacks from the jar copy at
     * {@code from}, with its comments.
     *
     * @return whether anything was added
     */
    private boolean ergaenzeAus(final String from) {
        if (from == null) return false;

        InputStream jar = plugin.getResource(from);
        if (jar == null) return false;

        YamlConfiguration standard = YamlConfiguration.loadConfiguration(
            new InputStreamReader(jar, StandardCharsets.UTF_8));

        // A filler never touches the buyer's own sections.
        Set<String> eigene = vorhandeneEigeneAbschnitte();
        boolean geaendert = false;

        for (String sub : standard.getKeys(true)) {
            // Only leaves are copied; set() creates the sections on the way.
            if (standard.isConfigurationSection(sub)) continue;
            // A key the operator has, whatever its value, is never replaced.
            if (config.contains(sub)) continue;
            if (gehoertDemKaeufer(sub, eigene)) continue;

            config.set(sub, standard.get(sub));
            // Copying the comments along keeps the jar's explanation next to each new option.
            config.setComments(sub, standard.getComments(sub));

            geaendert = true;
        }

        return geaendert;
    }

    /**
     * Moves a file under the old flat name into {@code lang/EN/}.
     *
     * <p>No-op for shared files, when there is no old file, and when
     * {@code lang/EN/} already has one - then the old file is only reported
     * as no longer read. Safe to call on every load.</p>
     */
    private void holeAlteDatei() {
        // Shared files have no old flat name to move.
        if (realPath.equals(path)) return;

        File alte = new File(plugin.getDataFolder(), path);
        if (!alte.isFile()) return;

        File ziel = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // Both exist: the lang/EN/ copy wins and the old file stays where it is, reported once per
        // plugin and file.
        if (ziel.exists()) {
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path)) {
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit " + realPath
                    + " instead - your changes there are ignored.");
            }
            return;
        }

        try {
            ziel.getParentFile().mkdirs();
            // An ATOMIC_MOVE the file system cannot do throws IOException; the old file then stays
            // and the load goes on from the jar copy.
            Files.move(alte.toPath(), ziel.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/" + DEFAULT_LANGUAGE + "/" + path
                + " - that is where anything with text in it lives now.");

            // The old file always lands in lang/EN/; under any other language realPath points
            // elsewhere and is created from the jar.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger().warning("You run language: " + language(plugin) + ", so " + realPath
                    + " was created fresh from the plugin. Anything you had changed is kept in lang/"
                    + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e + " - starting from the packaged defaults.");
        }
    }

    // ------------------------------------------------------------------
    // Access
    // ------------------------------------------------------------------

    public YamlConfiguration yaml() {
        // Any access before load() fails here rather than returning null.
        if (config == null) throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    /** Writes the file back, comments included. */
    public void save() {
        // A file that did not parse is the operator's to fix - writing the
        // in-memory tree over it would lose their version.
        if (kaputt) {
            plugin.getLogger().warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }

        try {
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    /** The file itself. */
    public File file() { return file; }

    /** The path as asked, without the language folder. */
    public String path() { return path; }

    /** Where the file lives, with the language folder in it for a localized file. */
    public String realPath() { return realPath; }
}
