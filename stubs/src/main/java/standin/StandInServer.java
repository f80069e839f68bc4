// Stand-in Minecraft server, written for this project: loads plugins, runs their commands, events,
// permissions and tasks, and holds the players and worlds. Tests and the console drive it alike.
package standin;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import me.clip.placeholderapi.PlaceholderAPI;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager {

    /** A plugin that is only there by name, so "is X installed" can be answered both ways. */
    public static final class PretendPlugin extends JavaPlugin { }

    private record Registration(Class<? extends Event> type, Listener listener, EventPriority priority,
                                EventExecutor executor, Plugin plugin, boolean ignoreCancelled) { }

    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character('\u00a7').hexColors().useUnusualXRepeatedCharacterHexFormat().build();

    private final File folder;
    private final boolean paper;
    private final PrintStream echo;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();
    private final List<Registration> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final List<String> chatLines = new CopyOnWriteArrayList<>();
    private final Console console = new Console();

    /**
     * @param folder  the server folder; plugins keep their data in {@code plugins/<name>/}
     * @param paper   whether Paper's API is there (its chat event); false runs as plain Spigot
     * @param echo    where every line the server prints also goes, or {@code null}
     * @param pretend names of plugins to pretend installed (TAB, SKMsg, PlaceholderAPI, ...)
     */
    public StandInServer(File folder, boolean paper, PrintStream echo, String... pretend) {
        this.folder = folder;
        this.paper = paper;
        this.echo = echo;
        worlds.put("world", new StandInWorld("world", this));
        worlds.put("world_nether", new StandInWorld("world_nether", this));
        Bukkit.setServer(this);
        PlaceholderAPI.unregisterAll();
        for (String name : pretend) {
            if (name.isBlank()) continue;
            PretendPlugin plugin = new PretendPlugin();
            plugin.init(this, new PluginDescriptionFile(name.trim(), "1.0", PretendPlugin.class.getName()),
                    new File(folder, "plugins/" + name.trim()), null, logger(name.trim()));
            plugins.put(name.trim(), plugin);
            plugin.setEnabled(true);
        }
    }

    // ------------------------------------------------------------------ output

    /** Prints one line marked by its kind, and keeps it. */
    public void print(String kind, String text) {
        String line = "[" + kind + "] " + (text == null ? "" : text.replace('\u00a7', '&'));
        output.add(line);
        if (echo != null) echo.println(line);
    }

    public List<String> output() { return output; }

    /** The chat lines everybody saw, as sent (with colour codes). */
    public List<String> chatLines() { return chatLines; }

    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                Throwable thrown = record.getThrown();
                print("log", record.getLevel() + " [" + name + "] " + record.getMessage()
                        + (thrown == null ? "" : " - " + thrown));
            }

            @Override public void flush() { }

            @Override public void close() { }
        });
        return logger;
    }

    // ------------------------------------------------------------------ plugins

    /** Loads the plugin at a jar or classes folder by its plugin.yml: class, commands and permissions. */
    public Plugin load(URL location) throws ReflectiveOperationException {
        PluginClassLoader loader = new PluginClassLoader(location, StandInServer.class.getClassLoader(),
                paper ? null : "io.papermc.");
        URL descriptor = loader.findResource("plugin.yml");
        if (descriptor == null) throw new IllegalArgumentException("No plugin.yml in " + location);
        // Read as plain maps, as a server reads plugin.yml: permission names hold dots.
        Map<?, ?> yml;
        try (InputStream in = descriptor.openStream()) {
            yml = new Yaml().load(in);
        } catch (java.io.IOException unreadable) {
            throw new IllegalArgumentException("Cannot read plugin.yml in " + location, unreadable);
        }
        String name = String.valueOf(yml.get("name"));
        PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                String.valueOf(yml.get("main")));
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        loader.plugin(plugin);
        plugin.init(this, description, new File(folder, "plugins/" + name), loader, logger(name));
        plugins.put(name, plugin);

        for (Map.Entry<String, Map<?, ?>> declared : entries(yml.get("commands"))) {
            Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
            make.setAccessible(true);
            PluginCommand command = make.newInstance(declared.getKey(), plugin);
            List<String> aliases = new ArrayList<>();
            if (declared.getValue().get("aliases") instanceof List<?> list) for (Object alias : list) aliases.add(String.valueOf(alias));
            // Only the aliases are read from the command's entry, whereas Bukkit also sets the
            // description, usage, permission and permission message from plugin.yml, so here those
            // keep PluginCommand's defaults and no permission check runs.
            command.setAliases(aliases);
            String prefix = name.toLowerCase(Locale.ROOT) + ":";
            for (String alias : concat(declared.getKey(), aliases)) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
                commands.putIfAbsent(prefix + alias.toLowerCase(Locale.ROOT), command);
            }
        }
        for (Map.Entry<String, Map<?, ?>> declared : entries(yml.get("permissions"))) {
            Map<String, Boolean> children = new LinkedHashMap<>();
            if (declared.getValue().get("children") instanceof Map<?, ?> kids) {
                for (Map.Entry<?, ?> kid : kids.entrySet()) children.put(String.valueOf(kid.getKey()), !Boolean.FALSE.equals(kid.getValue()));
            }
            Object text = declared.getValue().get("description");
            addPermission(new Permission(declared.getKey(), text == null ? "" : text.toString(),
                    defaultOf(String.valueOf(declared.getValue().get("default"))), children));
        }
        return plugin;
    }

    private static List<Map.Entry<String, Map<?, ?>>> entries(Object section) {
        List<Map.Entry<String, Map<?, ?>>> entries = new ArrayList<>();
        if (section instanceof Map<?, ?> map) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                entries.add(Map.entry(String.valueOf(entry.getKey()), entry.getValue() instanceof Map<?, ?> body ? body : Map.of()));
            }
        }
        return entries;
    }

    private static List<String> concat(String first, List<String> rest) {
        List<String> all = new ArrayList<>();
        all.add(first);
        all.addAll(rest);
        return all;
    }

    private static PermissionDefault defaultOf(String value) {
        return switch (value.toLowerCase(Locale.ROOT).replace(" ", "")) {
            case "true" -> PermissionDefault.TRUE;
            case "false" -> PermissionDefault.FALSE;
            // Only these two spellings give NOT_OP and any other text gives OP, whereas Bukkit's
            // PermissionDefault also reads "!operator", "notoperator", "!admin" and "notadmin" as
            // NOT_OP, and Bukkit rejects an unknown default in plugin.yml.
            case "notop", "!op" -> PermissionDefault.NOT_OP;
            default -> PermissionDefault.OP;
        };
    }

    /** Enables a loaded plugin; an error on the way is logged and leaves it disabled. */
    public void enable(Plugin plugin) {
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), failure);
            disablePlugin(plugin);
        }
    }

    /** Disables every plugin, the last loaded first. */
    public void stop() {
        List<Plugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
        print("server", "stopped");
    }

    @Override public Plugin getPlugin(String name) { return plugins.get(name); }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), failure);
        }
        scheduler.cancelTasks(plugin);
        listeners.removeIf(registration -> registration.plugin() == plugin);
    }

    // ------------------------------------------------------------------ events

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new HashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (target, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(target, event);
                } catch (InvocationTargetException failure) {
                    throw new EventException(failure.getCause());
                } catch (IllegalAccessException impossible) {
                    throw new EventException(impossible);
                }
            };
            registerEvent(type, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    @Override
    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority,
                              EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + event + " while not enabled");
        listeners.add(new Registration(event, listener, priority, executor, plugin, ignoreCancelled));
    }

    @Override
    public void callEvent(Event event) {
        // No thread is checked, so chat() fires its asynchronous events on the calling thread,
        // where Bukkit's plugin manager throws for an asynchronous event fired from the main
        // thread.
        List<Registration> order = new ArrayList<>(listeners);
        order.sort(Comparator.comparing(Registration::priority));
        for (Registration registration : order) {
            if (!registration.type().isInstance(event) || !registration.plugin().isEnabled()) continue;
            if (registration.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                registration.executor().execute(registration.listener(), event);
            } catch (Throwable failure) {
                registration.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                        + event.getEventName() + " to " + registration.plugin().getName(), failure);
            }
        }
    }

    // ------------------------------------------------------------------ permissions

    @Override public Permission getPermission(String name) { return permissions.get(name.toLowerCase(Locale.ROOT)); }

    @Override
    public void addPermission(Permission perm) {
        String name = perm.getName().toLowerCase(Locale.ROOT);
        if (permissions.putIfAbsent(name, perm) != null) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
    }

    /**
     * Bukkit's rule: the defaults that apply (with their children), then every layer of set
     * permissions in order (with their children, inverted for a false); anything else falls back to
     * its default, and an unknown node to op.
     */
    boolean permitted(boolean op, List<Map<String, Boolean>> layers, String name) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Permission permission : permissions.values()) {
            if (!permission.getDefault().getValue(op)) continue;
            effective.put(permission.getName().toLowerCase(Locale.ROOT), true);
            children(effective, permission.getChildren(), false, 0);
        }
        for (Map<String, Boolean> layer : layers) {
            for (Map.Entry<String, Boolean> entry : layer.entrySet()) {
                effective.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
                Permission permission = getPermission(entry.getKey());
                if (permission != null) children(effective, permission.getChildren(), !entry.getValue(), 0);
            }
        }
        String node = name.toLowerCase(Locale.ROOT);
        if (effective.containsKey(node)) return effective.get(node);
        Permission permission = getPermission(node);
        return permission == null ? op : permission.getDefault().getValue(op);
    }

    private void children(Map<String, Boolean> effective, Map<String, Boolean> children, boolean invert, int depth) {
        // Children more than 16 levels down are dropped, which also ends a cycle, whereas Bukkit's
        // PermissibleBase follows children to any depth.
        if (depth > 16) return;
        for (Map.Entry<String, Boolean> child : children.entrySet()) {
            boolean value = child.getValue() ^ invert;
            effective.put(child.getKey().toLowerCase(Locale.ROOT), value);
            Permission permission = getPermission(child.getKey());
            if (permission != null) children(effective, permission.getChildren(), !value, depth + 1);
        }
    }

    // ------------------------------------------------------------------ server

    @Override public PluginManager getPluginManager() { return this; }

    @Override public StandInScheduler getScheduler() { return scheduler; }

    @Override public Collection<StandInPlayer> getOnlinePlayers() { return List.copyOf(online.values()); }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public StandInPlayer getPlayer(UUID id) {
        for (StandInPlayer player : online.values()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size <= 0 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Chests must have a size that is a multiple of 9, between 9 and 54 slots (got " + size + ")");
        return new StandInInventory(owner, size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public StandInWorld world(String name) { return worlds.get(name); }

    public ConsoleCommandSender console() { return console; }

    // ------------------------------------------------------------------ what players do

    /** A player joins under the UUID an offline-mode server gives their name. */
    public StandInPlayer join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, op, worlds.get("world"));
        online.put(name.toLowerCase(Locale.ROOT), player);
        print("server", name + " joined");
        callEvent(new PlayerJoinEvent(player, name + " joined the game"));
        return player;
    }

    public void quit(StandInPlayer player) {
        player.closeInventory();
        callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        for (PermissionAttachment attachment : List.copyOf(player.attachments())) player.removeAttachment(attachment);
        player.left();
        print("server", player.getName() + " left");
    }

    /** Runs a command line (without the slash) for a player or the console. */
    public boolean dispatch(CommandSender sender, String line) {
        // Runs of spaces and spaces at the ends are dropped, whereas Bukkit's command map splits
        // on each single space, so there a double space gives an empty argument.
        String[] parts = line.trim().split(" +");
        PluginCommand command = getPluginCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable failure) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + line + "'", failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** The completions for a partly typed command line (without the slash). */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            // Labels come back without a slash and for every sender, whereas Bukkit's command map
            // puts "/" before each for a player and leaves out commands the sender may not use.
            for (String label : commands.keySet()) if (label.startsWith(parts[0].toLowerCase(Locale.ROOT))) labels.add(label);
            labels.sort(null);
            return labels;
        }
        Command command = getPluginCommand(parts[0]);
        return command == null ? List.of() : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /**
     * A chat line: Spigot's event, then Paper's with the line as a component, as Paper does; the
     * line everyone sees is returned, or {@code null} when it was cancelled.
     */
    public String chat(StandInPlayer player, String text) {
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text, new HashSet<Player>(online.values()));
        callEvent(legacy);
        if (legacy.isCancelled()) return null;
        // The event's format and recipients are not used, so the kept line is the message alone,
        // whereas Bukkit formats it with getFormat() and sends it only to getRecipients().
        String line = legacy.getMessage();
        if (paper) {
            AsyncChatEvent modern = new AsyncChatEvent(true, player, LEGACY.deserialize(line));
            callEvent(modern);
            if (modern.isCancelled()) return null;
            line = LEGACY.serialize(modern.message());
        }
        chatLines.add(line);
        print("chat", "<" + player.getName() + "> " + line);
        return line;
    }

    /** A click at a raw slot of what the player has open; an item no listener kept in place is taken. */
    public InventoryClickEvent click(StandInPlayer player, int rawSlot, ClickType type) {
        InventoryClickEvent event = new InventoryClickEvent(player.getOpenInventory(), rawSlot, type);
        callEvent(event);
        Inventory clicked = event.getClickedInventory();
        // An uncancelled click only empties the clicked slot and the item goes nowhere, whereas a
        // real server moves it to the cursor or elsewhere according to the click type.
        if (!event.isCancelled() && clicked != null && event.getSlot() < clicked.getSize()) clicked.setItem(event.getSlot(), null);
        return event;
    }

    /** A drag over raw slots of what the player has open. */
    public InventoryDragEvent drag(StandInPlayer player, Set<Integer> rawSlots) {
        InventoryDragEvent event = new InventoryDragEvent(player.getOpenInventory(), rawSlots);
        // Nothing is placed even when the drag is not cancelled, whereas a real server puts the
        // dragged items into the slots.
        callEvent(event);
        return event;
    }

    // ------------------------------------------------------------------ time

    /** One tick on the calling thread, which the server takes as its main thread. */
    public void tick() { scheduler.tick(); }

    /** Ticks until the condition holds, giving other threads (a plugin's storage worker) time to answer. */
    public void tickUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("Timed out waiting on the server");
            tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The console: an operator with every permission. */
    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { print("console", message); }

        @Override public String getName() { return "CONSOLE"; }

        /**
         * Every node is granted, including nodes whose default is false or not op, whereas
         * Bukkit's console is an op under the usual permission rules, so those nodes are refused
         * there.
         */
        @Override public boolean hasPermission(String name) { return true; }

        @Override public PermissionAttachment addAttachment(Plugin plugin) { return new PermissionAttachment(plugin, this); }

        @Override public void removeAttachment(PermissionAttachment attachment) { }

        @Override public void recalculatePermissions() { }

        @Override public boolean isOp() { return true; }

        /**
         * The change is ignored here, whereas CraftBukkit's console throws
         * UnsupportedOperationException for it.
         */
        @Override public void setOp(boolean value) { }
    }
}
