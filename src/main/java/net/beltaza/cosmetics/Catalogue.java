package net.beltaza.cosmetics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.PluginManager;

/**
 * The cosmetics an admin has configured.
 *
 * <p>This object never changes once built; a reload builds a new catalogue
 * instead of changing this one.
 */
final class Catalogue {

    /** Accepts {@code [a-z0-9_-]} - a '.' or space in an id would break the permission. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_-]+");

    /**
     * Every category has an inner map only when built by read; EMPTY has none, so the lookups
     * below treat a missing inner map as empty.
     */
    private final Map<Category, Map<String, Cosmetic>> byCategory;

    private Catalogue(Map<Category, Map<String, Cosmetic>> byCategory) {
        this.byCategory = byCategory;
    }

    /**
     * Holds no category keys at all, which is why of, get and size check for a null inner map.
     */
    static final Catalogue EMPTY = new Catalogue(new EnumMap<>(Category.class));

    /**
     * Reads and checks the whole {@code cosmetics.yml}, warning about anything that
     * cannot be used and dropping only that entry. A bad icon or style must not take
     * the other cosmetics of the server down with it. An entry that is not a map is
     * skipped; a category without a section ends up empty.
     */
    static Catalogue read(YamlConfiguration config, Logger logger) {
        EnumMap<Category, Map<String, Cosmetic>> byCategory = new EnumMap<>(Category.class);
        // Every category gets a map even when its section is missing, so a catalogue from read
        // never lacks a category.
        for (Category category: Category.values()) {
            Map<String, Cosmetic> entries = new LinkedHashMap<>();
            ConfigurationSection section = config.getConfigurationSection(category.section());
            if (section != null) {
                for (String key: section.getKeys(false)) {
                    ConfigurationSection raw = section.getConfigurationSection(key);
                    if (raw == null) continue;
                    String where = "cosmetics.yml " + category.section() + "." + key;
                    // YAML reads off/on/no/yes as booleans if they are not quoted -
                    // the id arrives here as "false", which would be a wrong id
                    // without a word. Say so instead of quietly losing the cosmetic.
                    if (key.equals("true") || key.equals("false")) {
                        logger.warning(where + ": this id came from an unquoted key such as no/off/yes/on. "
                                + "Put it in quotes to keep the name you wrote.");
                    }
                    // Ids are lowercased before the check, so 'Fire' and 'fire' collide and the
                    // later key replaces the earlier one while keeping the earlier one's place in
                    // the order.
                    String id = key.toLowerCase(Locale.ROOT);
                    if (!ID.matcher(id).matches()) {
                        logger.warning(where + ": an id may only use a-z, 0-9, _ and - (no dots, no spaces) - left out.");
                        continue;
                    }
                    Cosmetic cosmetic = readOne(category, id, raw, where, logger);
                    if (cosmetic != null) entries.put(id, cosmetic);
                }
            }
            // Unmodifiable so the catalogue cannot change after it is built.
            byCategory.put(category, Collections.unmodifiableMap(entries));
        }
        return new Catalogue(byCategory);
    }

    /** @return the cosmetic, or {@code null} if the entry is not usable */
    private static Cosmetic readOne(Category category, String id, ConfigurationSection section,
                                    String where, Logger logger) {
        String name = section.getString("name", id);
        Material icon = icon(section.getString("icon", ""), category, where, logger);
        // An absent lore gives an empty list; the copy keeps the record unmodifiable.
        List<String> lore = List.copyOf(section.getStringList("lore"));
        String howToGet = section.getString("how-to-get", "");

        // Particle entries ignore colours, style and animated, and are dropped only when the
        // particle spec cannot be read.
        if (category == Category.PARTICLE) {
            ParticleSpec particle = ParticleSpec.read(section, where, logger);
            if (particle == null) return null;
            return new Cosmetic(category, id, name == null ? id : name, icon, lore,
                    howToGet == null ? "" : howToGet, particle, List.of(), "", false);
        }

        // A single colour may be written as `color: '#FF8600'` instead of a
        // list whose only entry has to be quoted.
        List<String> raw = section.isList("colors")
                ? section.getStringList("colors")
                : section.isSet("color")
                        ? List.of(section.getString("color", ""))
                        : List.of();
        // Only an empty result drops the entry; a list with some usable colours still counts.
        List<Gradient.Rgb> colors = Gradient.parseAll(raw, where, logger);
        if (colors.isEmpty()) {
            logger.warning(where + ": no usable `colors:` - give one colour like '#FF8600' "
                    + "or several for a gradient. Left out.");
            return null;
        }
        boolean animated = section.getBoolean("animated", false);
        // The chat check comes first, so a one-colour chat entry gets only this warning and not
        // the one below.
        if (animated && category == Category.CHAT) {
            // A chat line cannot change after it was sent.
            logger.warning(where + ": animated has no effect on a chat colour - a chat line "
                    + "cannot change after it is sent. It is shown as a still gradient.");
            animated = false;
        }
        if (animated && colors.size() < 2) {
            logger.warning(where + ": animated needs at least two colours to move between - "
                    + "shown as a solid colour.");
            animated = false;
        }
        return new Cosmetic(category, id, name == null ? id : name, icon, lore,
                howToGet == null ? "" : howToGet,
                null, colors, Gradient.style(section.getString("style", "")), animated);
    }

    /**
     * Uses the category's default icon when no icon is given, and warns and falls
     * back to it when the name is not an item (or is air) on this server.
     */
    private static Material icon(String name, Category category, String where, Logger logger) {
        // The switch has no default, so adding a category fails to compile until it is given a
        // fallback icon.
        Material fallback = switch (category) {
            case PARTICLE -> Material.BLAZE_POWDER;
            case NAME -> Material.NAME_TAG;
            case CHAT -> Material.PAPER;
        };
        if (name == null || name.isBlank()) return fallback;
        // Trimmed and uppercased, so ' diamond_sword ' matches DIAMOND_SWORD.
        Material icon = Material.matchMaterial(name.trim().toUpperCase(Locale.ROOT));
        // Air and materials that are not items cannot stand as a menu icon.
        if (icon == null || !icon.isItem() || icon.isAir()) {
            logger.warning(where + ": icon '" + name + "' is not an item on this server - using "
                    + fallback.name() + ".");
            return fallback;
        }
        return icon;
    }

    /** Keeps the order the admin gave. */
    List<Cosmetic> of(Category category) {
        Map<String, Cosmetic> entries = byCategory.get(category);
        // A copy, so a caller can keep the list after a reload replaces the catalogue.
        return entries == null ? List.of() : List.copyOf(entries.values());
    }

    Cosmetic get(Category category, String id) {
        Map<String, Cosmetic> entries = byCategory.get(category);
        // Ids are stored lowercased, so the lookup ignores case.
        return entries == null || id == null ? null : entries.get(id.toLowerCase(Locale.ROOT));
    }

    /** Resolves a full id like {@code particle.fire}. */
    Cosmetic byFullId(String fullId) {
        if (fullId == null) return null;
        int dot = fullId.indexOf('.');
        // dot <= 0 also rejects '.fire', which has an empty category part. Ids cannot contain
        // dots, so 'particle.a.b' finds nothing.
        if (dot <= 0) return null;
        Category category = Category.parse(fullId.substring(0, dot));
        return category == null ? null : get(category, fullId.substring(dot + 1));
    }

    int size() {
        int total = 0;
        for (Map<String, Cosmetic> entries: byCategory.values()) total += entries.size();
        return total;
    }

    int size(Category category) {
        Map<String, Cosmetic> entries = byCategory.get(category);
        return entries == null ? 0 : entries.size();
    }

    /**
     * Resolves either an unambiguous id or a full one ({@code particle.fire} - the
     * same way permissions write it). An id that exists in several categories does
     * <b>not</b> resolve to whichever came first; it is handed back as candidates.
     */
    record Lookup(Cosmetic found, List<Cosmetic> candidates) {}

    Lookup find(String raw) {
        if (raw == null || raw.isBlank()) return new Lookup(null, List.of());
        // ':' is taken as '.', so 'particle:fire' and 'particle.fire' resolve the same.
        String query = raw.trim().toLowerCase(Locale.ROOT).replace(':', '.');
        int dot = query.indexOf('.');
        // If the prefix is not a category, the whole query is tried as a plain id. Ids hold no
        // dots, so that search finds nothing.
        if (dot > 0) {
            Category category = Category.parse(query.substring(0, dot));
            if (category != null) {
                Cosmetic exact = get(category, query.substring(dot + 1));
                return new Lookup(exact, exact == null ? List.of() : List.of(exact));
            }
        }
        List<Cosmetic> matches = new ArrayList<>();
        for (Category category: Category.values()) {
            Cosmetic cosmetic = get(category, query);
            if (cosmetic != null) matches.add(cosmetic);
        }
        // One match resolves. Zero or several leave found null, and the size of candidates tells
        // the two cases apart.
        return new Lookup(matches.size() == 1 ? matches.get(0) : null, List.copyOf(matches));
    }

    /**
     * Registers a child permission for every cosmetic plus one wildcard per category.
     * An existing wildcard gets its children replaced.
     */
    void registerPermissions(PluginManager pm) {
        for (Category category: Category.values()) {
            Map<String, Boolean> children = new LinkedHashMap<>();
            for (Cosmetic cosmetic: of(category)) {
                children.put(cosmetic.permission(), Boolean.TRUE);
                // Only missing nodes are added, because Bukkit's addPermission throws for a name
                // that is already registered, as on a reload.
                if (pm.getPermission(cosmetic.permission()) == null) {
                    pm.addPermission(new Permission(cosmetic.permission(),
                            "Unlocks the " + category.key() + " cosmetic " + cosmetic.id(),
                            PermissionDefault.FALSE));
                }
            }
            Permission wildcard = pm.getPermission(category.wildcard());
            if (wildcard == null) {
                pm.addPermission(new Permission(category.wildcard(),
                        "Unlocks every " + category.key() + " cosmetic", PermissionDefault.FALSE, children));
            } else {
                // Changing the children in place keeps the registered wildcard.
                // recalculatePermissibles makes holders see the new set at once.
                wildcard.getChildren().clear();
                wildcard.getChildren().putAll(children);
                wildcard.recalculatePermissibles();
            }
        }
    }
}
