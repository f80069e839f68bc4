/*
 * Runs a cosmetics plugin for a Bukkit-style server: it reads a catalogue of particle, name-colour
 * and chat-colour cosmetics from config, keeps each player's worn and unlocked cosmetics in a
 * cached record store, and serves them through menus, the /cosmetics command and PlaceholderAPI
 * placeholders. start builds the store and the particle, name, chat and grant helpers before
 * calling applySettings, because applySettings configures those helpers; reload reruns
 * applySettings and then settles every online player. A player's record travels from store.load
 * into settle, which takes off cosmetics that are no longer unlocked and calls apply to push
 * grants, particles and name colour. Equipping and the admin commands change the record through
 * store.update and then redraw only what changed, with asynchronous replies routed back through
 * the entity or global scheduler.
 */
package net.beltaza.cosmetics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

import net.beltaza.cosmetics.lib.SKLookup;
import net.beltaza.cosmetics.lib.config.ConfigFile;
import net.beltaza.cosmetics.lib.gui.Menu;
import net.beltaza.cosmetics.lib.gui.MenuListener;
import net.beltaza.cosmetics.lib.gui.Menus;
import net.beltaza.cosmetics.lib.platform.Players;
import net.beltaza.cosmetics.lib.platform.Scheduler;
import net.beltaza.cosmetics.lib.sound.Sounds;
import net.beltaza.cosmetics.lib.storage.StorageFactory;
import net.beltaza.cosmetics.lib.text.Placeholders;
import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;

/**
 * One object serves as the plugin, the command executor, the tab completer and the event listener.
 * The volatile fields below are each built in a local first and then swapped in with one
 * assignment, so code reading them sees either the old or the new value.
 */
public final class CosmeticsPlugin extends CosmeticsBase implements CommandExecutor, TabCompleter, Listener {

    /**
     * Assigned in start; before that they are null, which is why stop checks each one before
     * shutting it down.
     */
    private CosmeticStore store;
    private ParticleEngine particles;
    private NameColors names;
    private ChatPainter chat;
    private Grants grants;

    /**
     * Starts as Catalogue.EMPTY, so a lookup made before the first applySettings sees no cosmetics
     * instead of a null field.
     */
    private volatile Catalogue catalogue = Catalogue.EMPTY;
    private volatile MenuFile mainMenu;
    private volatile MenuFile categoryMenu;
    private volatile Sounds sounds;

    /**
     * Category display nouns and %type% words; both stay empty until applySettings fills them, and
     * the readers fall back to the raw key.
     */
    private volatile Map<Category, String> categoryNames = Map.of();
    private volatile Map<String, String> typeWords = Map.of();
    private volatile String noneWord = "None";
    private volatile String defaultHowToGet = "";
    private volatile String chatPreview = "Hello there!";

    /** Whether TAB or its bridge was running at startup. */
    private volatile boolean tabPresent;

    /** Whether SKMsg was running at startup. */
    private volatile boolean skmsgPresent;

    @Override
    protected void start() {
        // The store has to exist before joined runs for players already online further down. Its
        // backend is built by StorageFactory.baue from the storage section of the main config.
        store = new CosmeticStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));

        particles = new ParticleEngine(this);
        names = new NameColors(this);
        chat = new ChatPainter(this);
        grants = new Grants(this);

        // Set only here, so a reload does not re-check. Installing or removing TAB or SKMsg
        // changes the auto decisions only after a restart.
        tabPresent = running("TAB") || running("TAB-Bridge");
        skmsgPresent = running("SKMsg");

        // Every helper above must already exist, because applySettings configures particles, names
        // and chat. Passing true makes it log the tab-list and chat explanations even though
        // nothing has changed yet.
        applySettings(true);

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);
        chat.register();

        PluginCommand command = getCommand("cosmetics");
        if (command == null) {
            getLogger().warning("Command /cosmetics is missing from plugin.yml.");
        } else {
            command.setExecutor(this);
            command.setTabCompleter(this);

            // Another plugin may have registered /cosmetics first and be the one that answers it.
            PluginCommand resolved = getServer().getPluginCommand("cosmetics");
            // This is only a warning. The executor stays set on this plugin's own command, which
            // the aliases named in the message still reach.
            if (resolved != null && !owns(resolved)) {
                getLogger().warning("/cosmetics belongs to " + resolved.getPlugin().getName()
                        + " on this server - it registered the same command and loaded first."
                        + " Use /cosm, /skcosmetics or /skcosmetics:cosmetics, which reach this plugin.");
            }
        }

        // papi checks only that PlaceholderAPI is installed, not that it is enabled.
        if (papi()) {
            if (CosmeticsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skcosmetics_name%, _name_tag%, _namecolor%,"
                        + " _trail%, _chatcolor%, _chatcolor_code%, _chatcolor_tag% and _unlocked_count% are available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        writeExtras();

        // Players already online (after a reload) get their look back immediately.
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            joined(player);
        }

        // Read once into a local so every count in the ready message comes from the same
        // catalogue.
        Catalogue c = catalogue;
        getLogger().info("SKCosmetics ready - "
                + c.size(Category.PARTICLE) + " particles, "
                + c.size(Category.NAME) + " name colours, "
                + c.size(Category.CHAT) + " chat colours; tab list: "
                + (names.mode() == NameColors.Mode.APPLY ? "set by SKCosmetics" : "placeholders only")
                + ", chat: " + (chat.active()
                        ? "coloured via " + chat.hook() : "off")
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        // Open menus are closed first. The online list is then captured once and handed to both
        // the name and grant helpers, so both undo their per-player effects for the same set of
        // players, and the store is shut down last.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        List<Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        if (particles != null) {
            particles.shutdown();
        }
        if (names != null) {
            names.shutdown(online);
        }
        if (grants != null) {
            grants.clear(online);
        }
        if (store != null) {
            store.shutdown();
        }
    }

    /**
     * A plugin counts only when it is found and enabled; one that is installed but disabled counts
     * as absent.
     */
    private static boolean running(String name) {
        Plugin plugin = SKLookup.find(name);
        return plugin != null && plugin.isEnabled();
    }

    private boolean papi() {
        // Unlike running, this counts PlaceholderAPI as soon as it is present, enabled or not.
        return getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
    }

    // Config-derived state
    /** Re-read everything a reload changes. */
    private void applySettings(boolean first) {
        YamlConfiguration yml = config().yaml();

        // The same Sounds object is stored here and handed to the menu listener, so menu clicks
        // and command replies use one set of sound settings.
        Sounds soundSettings = new Sounds(yml.getConfigurationSection("sounds"));
        sounds = soundSettings;
        MenuListener.useSounds(this, soundSettings);

        Map<Category, String> nouns = new EnumMap<>(Category.class);
        for (Category category : Category.values()) {
            // A missing categories.<key> entry falls back to the key itself, so an untranslated
            // category shows its raw key.
            nouns.put(category, yml.getString("categories." + category.key(), category.key()));
        }
        categoryNames = nouns;

        Map<String, String> words = new HashMap<>();
        // Only these keys are read from type-words. Any other key typeWord produces is still
        // usable, because typeWord falls back to the key.
        for (String key : List.of("trail", "aura", "halo", "name", "name-gradient", "name-animated",
                "chat", "chat-gradient")) {
            words.put(key, yml.getString("type-words." + key, key));
        }
        typeWords = words;

        noneWord = yml.getString("none-word", "None");
        defaultHowToGet = yml.getString("how-to-get", "");
        chatPreview = yml.getString("chat-colors.preview-text", "Hello there!");

        ConfigFile cosmeticsFile = new ConfigFile(this, "cosmetics.yml");
        // Built in a local and published only after its permissions are registered, so a reader of
        // the field never gets a catalogue whose permissions are not registered yet.
        Catalogue catalogue = Catalogue.read(
                cosmeticsFile.load(true, "particles", "name-colors", "chat-colors").yaml(), getLogger());
        catalogue.registerPermissions(getServer().getPluginManager());
        this.catalogue = catalogue;

        mainMenu = new MenuFile(this, "menu-cosmetics.yml");
        categoryMenu = new MenuFile(this, "menu-category.yml");

        // Defaults: particles tick every 3 server ticks, a trail needs 0.15 blocks of movement,
        // and spectators, vanished and invisible players are hidden unless configured otherwise.
        particles.configure(
                yml.getLong("particles.interval-ticks", 3),
                yml.getDouble("particles.trail-min-distance", 0.15),
                yml.getStringList("particles.disabled-worlds"),
                yml.getBoolean("particles.hide.spectators", true),
                yml.getBoolean("particles.hide.vanished", true),
                yml.getBoolean("particles.hide.invisible", true));

        String setting = yml.getString("name-colors.tab-list", "auto");
        warnUnknown("name-colors.tab-list", setting);
        // The old mode is read before configure so that a change can be detected further down.
        NameColors.Mode before = names.mode();
        NameColors.Mode after = NameColors.decide(setting, tabPresent);
        names.configure(after,
                yml.getBoolean("name-colors.animation.enabled", true),
                yml.getLong("name-colors.animation.interval-ticks", 5),
                yml.getDouble("name-colors.animation.speed", 0.05));

        String chatSetting = yml.getString("chat-colors.enabled", "auto");
        warnUnknown("chat-colors.enabled", chatSetting);
        boolean chatBefore = chat.active();
        boolean chatAfter = ChatPainter.decide(chatSetting, skmsgPresent);
        chat.setActive(chatAfter);

        // Logged on startup and afterwards only when a reload actually flips the outcome, so
        // repeated reloads with the same result stay quiet.
        if (first || before != after) {
            explainTabList(after, setting);
        }
        if (first || chatBefore != chatAfter) {
            explainChat(chatAfter, chatSetting);
        }
    }

    /** Warns when a setting is not one of the known auto/on/off spellings. */
    private void warnUnknown(String key, String value) {
        // A null setting counts as unknown. Case and surrounding spaces are ignored, so " On " is
        // accepted.
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        // true, false, yes and no are accepted silently as well, even though the warning names
        // only auto, on and off.
        if (!List.of("auto", "on", "off", "true", "false", "yes", "no").contains(v)) {
            getLogger().warning(key + " is '" + value + "' - expected auto, on or off. Using auto.");
        }
    }

    private void explainTabList(NameColors.Mode now, String setting) {
        // Nothing needs explaining when SKCosmetics writes the tab list itself.
        if (now == NameColors.Mode.APPLY) {
            return;
        }
        // decide is re-run as if TAB were absent. If that would give APPLY, TAB's presence is what
        // turned writing off; if it would not, the setting itself is off.
        if (NameColors.decide(setting, false) == NameColors.Mode.APPLY) {
            getLogger().info("TAB is installed and owns the tab list, so SKCosmetics does not write"
                    + " tab names (two plugins writing them makes names flicker). Name colours come"
                    + " through PlaceholderAPI instead: in TAB's groups.yml give _DEFAULT_ the line"
                    + " customtabname: \"%skcosmetics_name%\" - or %skcosmetics_namecolor%%player%"
                    + " to keep your own format. Animated colours move as often as TAB refreshes the"
                    + " placeholder. To let SKCosmetics write the tab list anyway: name-colors.tab-list: 'on'.");
        } else {
            getLogger().info("name-colors.tab-list is off - name colours are only given out as"
                    + " %skcosmetics_name% and %skcosmetics_namecolor%.");
        }
        // Warned whenever names are not written directly, because placeholders are then the only
        // way name colours show.
        if (!papi()) {
            getLogger().warning("PlaceholderAPI is not installed, so %skcosmetics_name% reaches nobody"
                    + " - name colours are invisible until it is, or until name-colors.tab-list is 'on'.");
        }
    }

    private void explainChat(boolean on, String setting) {
        // When chat colouring is on, a note is logged only if SKMsg is also running.
        if (on) {
            if (skmsgPresent) {
                getLogger().info("Chat colours from /cosmetics are on next to SKMsg - they win over"
                        + " SKMsg's /chatcolor, which then only shows where a player wears none here.");
            }
            return;
        }
        // Same approach as the tab list: deciding again without SKMsg tells apart "off because
        // SKMsg is here" from "off by setting".
        if (ChatPainter.decide(setting, false)) {
            getLogger().info("SKMsg is installed and colours chat with /chatcolor - SKCosmetics leaves"
                    + " chat alone so no line is coloured twice, and the chat category shows as switched"
                    + " off. To use the chat colours from /cosmetics instead, set chat-colors.enabled:"
                    + " 'on' in settings.yml (and stop selling SKMsg's).");
        } else {
            getLogger().info("chat-colors.enabled is off - the chat category shows as switched off.");
        }
    }

    /**
     * Copies the bundled pointshop example to extras/ once, in the configured language with
     * English as the fallback.
     */
    private void writeExtras() {
        File target = new File(getDataFolder(), "extras/pointshop-cosmetics.yml");
        // An existing file is left alone, so edits made to it survive restarts.
        if (target.exists()) {
            return;
        }

        // The configured language folder is tried first, then EN; if neither is bundled, nothing
        // is written.
        InputStream bundled = getResource("extras/" + ConfigFile.language(this) + "/pointshop-cosmetics.yml");
        if (bundled == null) {
            bundled = getResource("extras/EN/pointshop-cosmetics.yml");
        }
        if (bundled == null) {
            return;
        }

        // try-with-resources closes whichever stream was picked. A failed mkdirs skips the copy
        // without a message.
        try (InputStream in = bundled) {
            File parent = target.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                return;
            }
            // Without a replace option, Files.copy throws an IOException if the file has appeared
            // meanwhile, and that ends up in the warning below.
            Files.copy(in, target.toPath());
        } catch (IOException exception) {
            getLogger().log(Level.WARNING, "Could not write extras/pointshop-cosmetics.yml", exception);
        }
    }

    // Views over the live state
    Catalogue catalogue() {
        // A later call may return a newer catalogue after a reload, which is why the methods that
        // loop over it copy it into a local first.
        return catalogue;
    }

    MenuFile mainMenuFile() {
        return mainMenu;
    }

    MenuFile categoryMenuFile() {
        return categoryMenu;
    }

    boolean chatEnabled() {
        return chat.active();
    }

    /** Translatable name of a category, from settings.yml. */
    String categoryName(Category category) {
        // Falls back to the raw key if the map has no entry, which is the case before the first
        // applySettings.
        return categoryNames.getOrDefault(category, category.key());
    }

    void sound(Player player, String key) {
        // Read once into a local so the null check and the play call use the same object; it is
        // null only before the first applySettings.
        Sounds settings = sounds;
        if (settings != null) {
            settings.play(player, key);
        }
    }

    /**
     * What {@code player} is wearing in {@code category}, or {@code null} when nothing is worn
     * or the record is not cached.
     */
    Cosmetic worn(UUID uuid, Category category) {
        // Only the cache is consulted, so a player whose record has not loaded yet wears nothing
        // as far as menus and placeholders are concerned.
        CosmeticRecord record = store.cached(uuid);
        if (record == null) {
            return null;
        }
        String id = record.equipped(category);
        // An empty equipped id means nothing is worn in that category.
        return id.isEmpty() ? null : catalogue.get(category, id);
    }

    /** {@code true} when the cosmetic is unlocked by the record or by a permission. */
    boolean unlocked(Player player, Cosmetic cosmetic) {
        CosmeticRecord record = store.cached(player.getUniqueId());
        // Record unlocks are stored by fullId. Even without a cached record, the cosmetic's own
        // permission or the category wildcard still unlocks it.
        if (record != null && record.unlocked().contains(cosmetic.fullId())) {
            return true;
        }
        return player.hasPermission(cosmetic.permission())
                || player.hasPermission(cosmetic.category().wildcard());
    }

    MenuFile.State state(Player player, Cosmetic cosmetic) {
        CosmeticRecord record = store.cached(player.getUniqueId());
        // EQUIPPED is checked before unlocking and compares ids within the category, so a worn
        // cosmetic shows as EQUIPPED even if it has since lost its unlock.
        if (record != null && cosmetic.id().equals(record.equipped(cosmetic.category()))) {
            return MenuFile.State.EQUIPPED;
        }
        return unlocked(player, cosmetic) ? MenuFile.State.UNLOCKED : MenuFile.State.LOCKED;
    }

    /** %worn_particle%, %unlocked_name%, %total_chat% and the rest, for the player's menus. */
    Map<String, String> menuValues(Player player) {
        // For example, a player wearing nothing in chat and owning 2 of 5 name colours gets
        // worn_chat set to the none word, unlocked_name=2 and total_name=5, plus unlocked and
        // total summed over every category.
        Map<String, String> values = new HashMap<>();
        values.put("player", player.getName());

        int unlocked = 0;
        int total = 0;
        // One catalogue for the whole loop, so per-category totals and the grand total cannot
        // disagree after a concurrent reload.
        Catalogue catalogue = this.catalogue;
        for (Category category : Category.values()) {
            Cosmetic worn = worn(player.getUniqueId(), category);
            values.put("worn_" + category.key(), worn == null ? noneWord : worn.displayName());

            int owned = 0;
            for (Cosmetic cosmetic : catalogue.of(category)) {
                if (unlocked(player, cosmetic)) {
                    owned++;
                }
            }
            values.put("unlocked_" + category.key(), String.valueOf(owned));
            values.put("total_" + category.key(), String.valueOf(catalogue.size(category)));
            unlocked += owned;
            total += catalogue.size(category);
        }
        values.put("unlocked", String.valueOf(unlocked));
        values.put("total", String.valueOf(total));
        return values;
    }

    /** The {@code %name%}-style tokens an entry's template can use. */
    Map<String, String> cosmeticValues(Player player, Cosmetic cosmetic) {
        Map<String, String> values = new HashMap<>();
        // name keeps the colour codes, while plain is the same text with them stripped.
        String full = cosmetic.displayName();
        values.put("name", full);
        values.put("plain", Text.strip(full));
        values.put("id", cosmetic.id());
        values.put("full_id", cosmetic.fullId());
        values.put("permission", cosmetic.permission());
        values.put("category", categoryName(cosmetic.category()));
        values.put("type", typeWord(cosmetic));
        // An empty own how-to-get falls back to the config default. If that is empty too,
        // entryIcon drops the lore line that shows it.
        values.put("how_to_get", cosmetic.howToGet().isEmpty() ? defaultHowToGet : cosmetic.howToGet());
        values.put("preview", preview(player, cosmetic));
        return values;
    }

    /** The {@code %type%} word for a cosmetic, translatable through type-words in the config. */
    private String typeWord(Cosmetic cosmetic) {
        String key = switch (cosmetic.category()) {
            // Particle keys are the shape's enum name in lower case.
            case PARTICLE -> cosmetic.particle().shape().name().toLowerCase(Locale.ROOT);
            // Animation wins over colour count. For example, a static name with two colours
            // becomes name-gradient, a static single colour becomes name, and any animated one
            // becomes name-animated.
            case NAME -> !cosmetic.animated() ? (cosmetic.colors().size() > 1 ? "name-gradient" : "name")
                    : "name-animated";
            case CHAT -> cosmetic.colors().size() > 1 ? "chat-gradient" : "chat";
        };
        return typeWords.getOrDefault(key, key);
    }

    /**
     * A sample of the cosmetic: the player's name for name colours, the preview text for chat
     * colours, nothing for particles.
     */
    private String preview(Player player, Cosmetic cosmetic) {
        return switch (cosmetic.category()) {
            // player is null for the admin messages built in changeUnlock, which gives an empty
            // preview. Otherwise the name is rendered at the current time, so an animated colour
            // shows the frame of the moment the item is built.
            case NAME -> player == null ? "" : names.render(player.getName(), cosmetic, System.currentTimeMillis());
            // Chat previews always paint the configured preview text, whoever the player is.
            case CHAT -> Gradient.paint(chatPreview, cosmetic.colors(), cosmetic.style(), 0, false);
            // Particles have no text sample, so an empty preview makes entryIcon drop the
            // %preview% lore line.
            case PARTICLE -> "";
        };
    }

    ItemStack entryIcon(Player player, MenuFile layout, Cosmetic cosmetic,
                        MenuFile.State state, Map<String, String> extra) {
        // The decoration (material, name, lore, glow) comes from the layout for the cosmetic's
        // current state, so an equipped entry can look different from a locked one.
        MenuFile.Decor decor = layout.decor(state);

        // The state's decoration may replace the cosmetic's own icon.
        Material material = decor.material() != null ? decor.material() : cosmetic.icon();

        ItemStack icon = new ItemStack(material);
        ItemMeta meta = icon.getItemMeta();
        // For an item without meta, such as air, the bare item is returned without a name or lore.
        if (meta == null) {
            return icon;
        }

        // The menu's extra values go in first and the cosmetic's values overwrite any with the
        // same key, so an extra entry called name is replaced by the cosmetic's name.
        Map<String, String> values = new HashMap<>(extra);
        values.putAll(cosmeticValues(player, cosmetic));

        String name = Text.apply(decor.name(), values);
        // The templated name goes through Placeholders.imMenue and then Text.item before it is
        // set.
        meta.setDisplayName(Text.item(Placeholders.imMenue(name)));

        List<String> lore = new ArrayList<>();
        for (String line : decor.lore()) {
            // A line holding only %description% expands to the cosmetic's own lore.
            if (line.trim().equals("%description%")) {
                for (String description : cosmetic.lore()) {
                    lore.add(Text.apply(description, values));
                }
                continue;
            }
            // Lines showing an empty preview or how-to-get are dropped.
            if (line.contains("%preview%") && values.get("preview").isEmpty()
                    || line.contains("%how_to_get%") && values.get("how_to_get").isEmpty()) {
                continue;
            }
            lore.add(Text.apply(line, values));
        }
        // Lore is set only when at least one line survived, so a template whose lines were all
        // dropped leaves the item without lore.
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        }

        if (decor.glow()) {
            // The enchantment only adds the glint; HIDE_ENCHANTS below keeps it off the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        icon.setItemMeta(meta);
        return Menu.displayOnly(icon);
    }

    // Placeholders

    /**
     * Value of {@code %skcosmetics_<params>%}, or {@code null} for an unknown placeholder.
     */
    String placeholder(OfflinePlayer offline, String params) {
        // A null params becomes an empty key, which falls through to default and returns null.
        String key = params == null ? "" : params.toLowerCase(Locale.ROOT);
        Catalogue catalogue = this.catalogue;

        // total needs no player, so it is answered before any player data is read; it counts the
        // whole catalogue.
        if (key.equals("total")) {
            return String.valueOf(catalogue.size());
        }

        UUID uuid = offline == null ? null : offline.getUniqueId();
        // Taken once, so a single placeholder request renders animation from one instant.
        long now = System.currentTimeMillis();

        return switch (key) {
            case "name" -> {
                String player = offline != null && offline.getName() != null ? offline.getName() : "";
                Cosmetic name = worn(uuid, Category.NAME);
                // Renders the name in its colours at the current instant; a player wearing no name
                // colour gets the bare name.
                yield name == null ? player : names.render(player, name, now);
            }
            case "name_tag" -> {
                String player = offline != null && offline.getName() != null ? offline.getName() : "";
                Cosmetic name = worn(uuid, Category.NAME);
                // Gives the same name as MiniMessage markup built from the colours and style,
                // without an animation time.
                yield name == null ? player : Gradient.miniMessage(player, name.colors(), name.style());
            }
            case "namecolor" -> {
                Cosmetic name = worn(uuid, Category.NAME);
                yield name == null ? "" : names.startColor(name, now);
            }
            case "namecolor_id" -> {
                Cosmetic name = worn(uuid, Category.NAME);
                yield name == null ? "" : name.id();
            }
            case "trail" -> {
                Cosmetic trail = worn(uuid, Category.PARTICLE);
                yield trail == null ? "" : Text.chat(trail.displayName());
            }
            case "trail_id" -> {
                Cosmetic trail = worn(uuid, Category.PARTICLE);
                yield trail == null ? "" : trail.id();
            }
            case "chatcolor" -> {
                Cosmetic chat = worn(uuid, Category.CHAT);
                yield chat == null ? "" : Text.chat(chat.displayName());
            }
            case "chatcolor_id" -> {
                Cosmetic chat = worn(uuid, Category.CHAT);
                yield chat == null ? "" : chat.id();
            }
            case "chatcolor_code" -> {
                Cosmetic chat = worn(uuid, Category.CHAT);
                // The chat colour as ampersand colour codes, while chatcolor_tag below gives it as
                // MiniMessage markup.
                yield chat == null ? "" : Gradient.ampersand(chat.colors(), chat.style());
            }
            case "chatcolor_tag" -> {
                Cosmetic chat = worn(uuid, Category.CHAT);
                yield chat == null ? "" : Gradient.miniMessage(chat.colors(), chat.style());
            }
            case "unlocked_count" -> String.valueOf(unlockedCount(offline));
            default -> null;
        };
    }

    /**
     * Returns 0 for a null player.
     */
    int unlockedCount(OfflinePlayer offline) {
        if (offline == null) {
            return 0;
        }
        // Online players also count permission unlocks through unlocked. Offline players count
        // only record unlocks, and only while their record is still cached; otherwise the result
        // is 0.
        Player player = offline.getPlayer();
        Catalogue catalogue = this.catalogue;
        CosmeticRecord record = store.cached(offline.getUniqueId());

        int count = 0;
        for (Category category : Category.values()) {
            for (Cosmetic cosmetic : catalogue.of(category)) {
                if (player != null ? unlocked(player, cosmetic)
                        : record != null && record.unlocked().contains(cosmetic.fullId())) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Syncs the player's grants and shows their worn particle and name colour. */
    void apply(Player player) {
        // This runs from scheduled tasks, so the player may have left in the meantime.
        if (!player.isOnline()) {
            return;
        }
        CosmeticRecord record = store.cached(player.getUniqueId());
        if (record == null) {
            return;
        }
        // Grants follow the record's unlocked set. Particles and name colour get the worn cosmetic
        // or null; chat is not applied here because it is read when a message is sent.
        grants.sync(player, record.unlocked());
        particles.set(player, worn(player.getUniqueId(), Category.PARTICLE));
        names.apply(player, worn(player.getUniqueId(), Category.NAME));
    }

    /** Put {@code category}'s new state on screen without reloading anything else's. */
    private void applyCategory(Player player, Category category) {
        // Unlike apply, this does not re-sync grants and touches only the one category.
        switch (category) {
            case PARTICLE -> particles.set(player, worn(player.getUniqueId(), Category.PARTICLE));
            case NAME -> names.apply(player, worn(player.getUniqueId(), Category.NAME));
            case CHAT -> { } // read live at chat time
        }
    }

    // Equipping

    /** Equips an unlocked cosmetic, takes off a worn one and refuses a locked one. */
    void toggle(Player player, Cosmetic cosmetic) {
        // Each click maps to one action: a worn cosmetic comes off, an unlocked one goes on, and a
        // locked one is refused.
        switch (state(player, cosmetic)) {
            case EQUIPPED -> unequip(player, cosmetic.category(), true);
            case UNLOCKED -> equip(player, cosmetic);
            case LOCKED -> deny(player, "locked", cosmeticValues(player, cosmetic));
        }
    }

    /** Wears the cosmetic - {@code false} when it was refused. */
    boolean equip(Player player, Cosmetic cosmetic) {
        // Built once and used by every message this method may send.
        Map<String, String> values = cosmeticValues(player, cosmetic);

        // Before the store, so a disabled category says so even for someone with nothing unlocked.
        if (cosmetic.category() == Category.CHAT && !chat.active()) {
            deny(player, "chat-disabled", values);
            return false;
        }
        // This check also accepts permissions, so a player who holds the permission but whose
        // record is missing gets past it and gets the loading message instead.
        if (!unlocked(player, cosmetic)) {
            deny(player, "locked", values);
            return false;
        }

        // Refused rather than written while the record is still loading.
        if (store.cached(player.getUniqueId()) == null) {
            deny(player, "loading", values);
            return false;
        }

        // The null callback means nothing waits for the write to finish before the redraw and the
        // reply.
        store.update(player.getUniqueId(),
                record -> record.withEquipped(cosmetic.category(), cosmetic.id()), null);
        applyCategory(player, cosmetic.category());

        message(player, "equipped", values);
        sound(player, "equipped");
        return true;
    }

    /**
     * reply=false makes the method silent; afterUnlockChange uses that after it has already sent
     * its own message.
     */
    void unequip(Player player, Category category, boolean reply) {
        CosmeticRecord record = store.cached(player.getUniqueId());
        if (record == null) {
            if (reply) {
                deny(player, "loading", Map.of());
            }
            return;
        }
        if (record.equipped(category).isEmpty()) {
            if (reply) {
                deny(player, "nothing-worn", Map.of("category", categoryName(category)));
            }
            return;
        }

        // Looked up before the update, because afterwards the record shows nothing worn.
        Cosmetic worn = worn(player.getUniqueId(), category);
        store.update(player.getUniqueId(), past -> past.withEquipped(category, ""), null);
        applyCategory(player, category);

        if (reply) {
            // If the worn id no longer exists in the catalogue, the raw stored id is used as the
            // name.
            message(player, "unequipped", worn != null ? cosmeticValues(player, worn)
                    : Map.of("name", record.equipped(category), "category", categoryName(category)));
            sound(player, "unequipped");
        }
    }

    void removeAll(Player player) {
        CosmeticRecord record = store.cached(player.getUniqueId());
        if (record == null) {
            deny(player, "loading", Map.of());
            return;
        }
        // Refused only when all three slots are empty.
        if (record.particle().isEmpty() && record.name().isEmpty() && record.chat().isEmpty()) {
            deny(player, "nothing-worn-at-all", Map.of());
            return;
        }
        // apply redraws every category at once and re-syncs grants, unlike applyCategory.
        store.update(player.getUniqueId(), CosmeticRecord::withoutEquipped, null);
        apply(player);
        message(player, "removed-all");
        sound(player, "unequipped");
    }

    /**
     * Every refusal pairs its message with the deny sound.
     */
    void deny(Player player, String key, Map<String, String> values) {
        message(player, key, values);
        sound(player, "deny");
    }

    /**
     * Takes off what the player wears but no longer has unlocked, then applies the rest.
     * Runs when their record arrives and after a reload.
     */
    private void settle(Player player) {
        if (!player.isOnline()) {
            return;
        }
        UUID uuid = player.getUniqueId();
        CosmeticRecord record = store.cached(uuid);
        if (record == null) {
            return;
        }

        // Keep the stored name current so lookups by name find the record.
        if (!player.getName().equals(record.playerName())) {
            store.update(uuid, past -> past.withPlayerName(player.getName()), null);
        }

        // Each category is checked in turn. For example, a trail whose permission was removed
        // while the player was offline is taken off and the player is told, and then apply shows
        // what remains.
        for (Category category : Category.values()) {
            Cosmetic worn = worn(uuid, category);
            if (worn != null && !unlocked(player, worn)) {
                // worn was read before this update, so the taken-off message still names the
                // cosmetic.
                store.update(uuid, past -> past.withEquipped(category, ""), null);
                message(player, "taken-off", cosmeticValues(player, worn));
            }
        }
        apply(player);
    }

    // Events

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // MONITOR priority runs this after other plugins have handled the join.
        joined(event.getPlayer());
    }

    private void joined(Player player) {
        UUID uuid = player.getUniqueId();
        // The store is told about the join before the load is requested.
        store.joined(uuid);

        // Settle once the record has loaded.
        store.load(uuid, record -> later(player, () -> settle(player)));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Each helper drops its per-player state before the store is told about the quit.
        particles.remove(uuid);
        names.forget(uuid);
        grants.forget(uuid);
        store.quit(uuid);
    }

    /** Runs the job on the player's scheduler. */
    private void later(Player player, Runnable job) {
        try {
            // If scheduling throws, the task is dropped with only a fine-level log.
            Scheduler.atEntity(this, player, job);
        } catch (RuntimeException exception) {
            // Gone between the event and the task.
            getLogger().fine("Dropped a task for " + player.getName() + ": " + exception);
        }
    }

    // Menus

    void openMain(Player player) {
        // The sound and the menu wait for the record, so the menu never opens on missing data.
        whenLoaded(player, () -> {
            sound(player, "menu-open");
            new MainMenu(player, this).open();
        });
    }

    void openCategory(Player player, Category category) {
        // A disabled category is refused rather than shown as an empty page.
        if (category == Category.CHAT && !chat.active()) {
            deny(player, "chat-disabled", Map.of());
            return;
        }
        whenLoaded(player, () -> new CategoryMenu(player, this, category).open());
    }

    /** Runs {@code ready} now if the record is cached, otherwise once it has loaded. */
    private void whenLoaded(Player player, Runnable ready) {
        // With a cached record, ready runs right away on the caller's thread.
        if (store.cached(player.getUniqueId()) != null) {
            ready.run();
            return;
        }
        store.load(player.getUniqueId(), record -> later(player, () -> {
            // The player may have left while the record loaded, so the job runs only if they are
            // still online.
            if (player.isOnline()) {
                ready.run();
            }
        }));
    }

    // Commands

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments gives an empty sub, which skips the admin switch and opens the main menu
        // for a player.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Admin subcommands come first, so the console can use them before the player-only check
        // below.
        switch (sub) {
            case "reload" -> {
                if (admin(sender)) {
                    reload(sender);
                }
                return true;
            }
            case "unlock", "lock" -> {
                if (!admin(sender)) {
                    return true;
                }
                if (args.length < 3) {
                    // The usage key is built from the subcommand, giving unlock-usage or
                    // lock-usage.
                    message(sender, sub + "-usage");
                    return true;
                }
                // The cosmetic is resolved before the player, so an unknown id fails before any
                // player lookup.
                Cosmetic cosmetic = lookup(sender, args[2]);
                if (cosmetic != null) {
                    target(sender, args[1], target -> changeUnlock(sender, target, cosmetic, sub.equals("unlock")));
                }
                return true;
            }
            case "clear" -> {
                if (!admin(sender)) {
                    return true;
                }
                if (args.length < 2) {
                    message(sender, "clear-usage");
                    return true;
                }
                target(sender, args[1], target -> clear(sender, target));
                return true;
            }
            default -> {
            }
        }

        if (!(sender instanceof Player player)) {
            message(sender, "usage-console");
            return true;
        }
        if (!player.hasPermission("skcosmetics.use")) {
            deny(player, "no-permission", Map.of());
            return true;
        }
        if (sub.isEmpty()) {
            openMain(player);
            return true;
        }

        switch (sub) {
            case "equip", "wear", "use" -> {
                if (args.length < 2) {
                    deny(player, "equip-usage", Map.of());
                    return true;
                }
                Cosmetic cosmetic = lookup(player, args[1]);
                if (cosmetic != null) {
                    whenLoaded(player, () -> equip(player, cosmetic));
                }
                return true;
            }
            case "remove", "off", "unequip" -> {
                // Without a second argument this means all. Category.parse is tried first, so only
                // a word that is not a category reaches the all check.
                String what = args.length < 2 ? "all" : args[1].toLowerCase(Locale.ROOT);
                Category category = Category.parse(what);
                if (category != null) {
                    whenLoaded(player, () -> unequip(player, category, true));
                } else if (what.equals("all")) {
                    whenLoaded(player, () -> removeAll(player));
                } else {
                    deny(player, "usage", Map.of());
                }
                return true;
            }
            default -> {
            }
        }

        // Any other first word that names a category opens that category's menu.
        Category category = Category.parse(sub);
        if (category != null) {
            openCategory(player, category);
            return true;
        }

        // The general usage is sent for anything else, and admins also get the admin usage.
        message(player, "usage");
        if (player.hasPermission("skcosmetics.admin")) {
            message(player, "usage-admin");
        }
        return true;
    }

    private boolean admin(CommandSender sender) {
        // Returns false after sending no-permission, plus the deny sound if the sender is a
        // player.
        if (sender.hasPermission("skcosmetics.admin")) {
            return true;
        }
        message(sender, "no-permission");
        if (sender instanceof Player player) {
            sound(player, "deny");
        }
        return false;
    }

    private void reload(CommandSender sender) {
        // Order matters: the config file is reread, then settings rebuild the catalogue and menus,
        // then the old menus are closed, then each player is settled against the new catalogue.
        reloadConfigFile();
        applySettings(false);

        // Close the open GUIs; they were built from the old menu files.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            // Each settle runs on that player's own scheduler.
            later(player, () -> settle(player));
        }

        // Read after applySettings, so the count is the new catalogue's size.
        message(sender, "reloaded", Map.of("count", String.valueOf(catalogue.size())));
    }

    private Cosmetic lookup(CommandSender sender, String raw) {
        // The lookup gives either a match or candidates. More than one candidate is reported as
        // ambiguous with their full ids; zero or one candidate without a match counts as unknown.
        Catalogue.Lookup result = catalogue.find(raw);
        if (result.found() != null) {
            return result.found();
        }
        if (result.candidates().size() > 1) {
            List<String> options = new ArrayList<>();
            for (Cosmetic candidate : result.candidates()) {
                options.add(candidate.fullId());
            }
            message(sender, "ambiguous", Map.of("id", raw, "options", String.join(", ", options)));
        } else {
            message(sender, "unknown-cosmetic", Map.of("id", raw));
        }
        if (sender instanceof Player player) {
            sound(player, "deny");
        }
        return null;
    }

    /** The player being administered - online when possible, a stored record otherwise. */
    record Target(UUID uuid, String name) {
    }

    /** Resolves a typed player - online first, then as a UUID, then a stored record by name. */
    private void target(CommandSender sender, String name, Consumer<Target> found) {
        // Exact name match among online players only.
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            found.accept(new Target(online.getUniqueId(), online.getName()));
            return;
        }
        try {
            // Any valid UUID string is accepted as it is, even one with no stored record, and the
            // typed text is used as the name in replies.
            found.accept(new Target(UUID.fromString(name), name));
            return;
        } catch (IllegalArgumentException notAUuid) {
            // A name - look it up below.
        }

        // findByName answers through a callback, and reply moves both the message and the found
        // action onto the sender's scheduler.
        store.findByName(name, uuid -> reply(sender, () -> {
            if (uuid == null) {
                message(sender, "unknown-player", Map.of("player", name));
            } else {
                found.accept(new Target(uuid, name));
            }
        }));
    }

    private void changeUnlock(CommandSender sender, Target target, Cosmetic cosmetic, boolean unlock) {
        // changed ends up true only when the unlock state differs from the one requested; for
        // example, unlocking something already unlocked leaves it false.
        AtomicBoolean changed = new AtomicBoolean();

        // The updater may run more than once - only the first run sees the state before the change.
        AtomicInteger runs = new AtomicInteger();

        store.update(target.uuid(),
                record -> {
                    if (runs.getAndIncrement() == 0) {
                        changed.set(unlock != record.unlocked().contains(cosmetic.fullId()));
                    }
                    // withUnlocked is applied on every run, so repeated runs give the same result.
                    return record.withUnlocked(cosmetic.fullId(), unlock);
                },
                record -> reply(sender, () -> {
                    // No player is passed, so a name colour's preview comes out empty in admin
                    // messages.
                    Map<String, String> values = cosmeticValues(null, cosmetic);
                    values.put("player", target.name());

                    if (unlock) {
                        message(sender, changed.get() ? "unlock-done" : "unlock-already", values);
                    } else {
                        message(sender, changed.get() ? "lock-done" : "lock-not-unlocked", values);
                    }

                    // Only a target who is online right now gets grants re-synced and a message.
                    Player online = Bukkit.getPlayer(target.uuid());
                    if (online != null) {
                        later(online, () -> afterUnlockChange(sender, online, cosmetic, unlock, changed.get()));
                    }
                }));
    }

    private void afterUnlockChange(CommandSender sender, Player player, Cosmetic cosmetic,
                                   boolean unlock, boolean changed) {
        if (!player.isOnline()) {
            return;
        }
        // Grants are re-synced even when nothing changed, so the permissions the player holds
        // match the record.
        CosmeticRecord record = store.cached(player.getUniqueId());
        if (record != null) {
            grants.sync(player, record.unlocked());
        }

        Map<String, String> values = cosmeticValues(player, cosmetic);
        if (unlock) {
            if (changed) {
                message(player, "received", values);
                sound(player, "unlocked");
            }
            return;
        }

        // Locking a cosmetic whose permission is held changes the record and nothing on screen
        // - say so, instead of promising a loss that did not happen.
        if (unlocked(player, cosmetic)) {
            Map<String, String> named = new HashMap<>(values);
            named.put("player", player.getName());
            String message = line("lock-still-permission", named);
            if (message != null) {
                reply(sender, () -> sender.sendMessage(message));
            }
            return;
        }
        if (changed) {
            message(player, "lost", values);
        }

        // Take the locked cosmetic off if it is still worn.
        if (cosmetic.id().equals(record == null ? "" : record.equipped(cosmetic.category()))) {
            unequip(player, cosmetic.category(), false);
        }
    }

    private void clear(CommandSender sender, Target target) {
        // Both the reply and the online player's redraw wait for the update callback.
        store.update(target.uuid(), CosmeticRecord::withoutEquipped, record -> reply(sender, () -> {
            message(sender, "clear-done", Map.of("player", target.name()));
            Player online = Bukkit.getPlayer(target.uuid());
            if (online != null) {
                later(online, () -> {
                    // apply runs on the player's scheduler and redraws everything that was worn.
                    apply(online);
                    message(online, "cleared");
                });
            }
        }));
    }

    /** Runs on the player's scheduler, or the global one when {@code sender} is the console. */
    private void reply(CommandSender sender, Runnable message) {
        // If scheduling throws, for example because the player has left, the reply is dropped with
        // only a fine-level log.
        try {
            if (sender instanceof Player player) {
                Scheduler.atEntity(this, player, message);
            } else {
                Scheduler.global(this, message);
            }
        } catch (RuntimeException exception) {
            getLogger().fine("Dropped a reply: " + exception);
        }
    }

    // Tab completion

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean admin = sender.hasPermission("skcosmetics.admin");

        if (args.length == 1) {
            // Players see the basic words, and admins also get the admin subcommands.
            List<String> subs = new ArrayList<>(List.of("particles", "names", "chat", "equip", "remove"));
            if (admin) {
                subs.addAll(List.of("unlock", "lock", "clear", "reload"));
            }
            return startingWith(subs, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);

        if (args.length == 2 && (sub.equals("equip") || sub.equals("wear") || sub.equals("use"))
                && sender instanceof Player player) {
            // Only what the player is allowed to wear - suggesting a cosmetic that will be
            // refused is worse than not suggesting it.
            List<String> ids = new ArrayList<>();
            for (Category category : Category.values()) {
                for (Cosmetic cosmetic : catalogue.of(category)) {
                    if (unlocked(player, cosmetic)) {
                        ids.add(cosmetic.fullId());
                    }
                }
            }
            return startingWith(ids, args[1]);
        }

        if (args.length == 2 && (sub.equals("remove") || sub.equals("off") || sub.equals("unequip"))) {
            return startingWith(List.of("all", "particle", "name", "chat"), args[1]);
        }

        // Names come from Players.visibleNames for this sender.
        if (admin && args.length == 2 && List.of("unlock", "lock", "clear").contains(sub)) {
            return Players.visibleNames(sender, args[1]);
        }

        // Admins are offered every cosmetic id, not just the ones they have unlocked themselves.
        if (admin && args.length == 3 && (sub.equals("unlock") || sub.equals("lock"))) {
            List<String> ids = new ArrayList<>();
            for (Category category : Category.values()) {
                for (Cosmetic cosmetic : catalogue.of(category)) {
                    ids.add(cosmetic.fullId());
                }
            }
            return startingWith(ids, args[2]);
        }

        return List.of();
    }

    private static List<String> startingWith(List<String> options, String typed) {
        // A case-insensitive prefix match: typed "Ch" keeps "chat", and an empty argument keeps
        // every option.
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }
}
