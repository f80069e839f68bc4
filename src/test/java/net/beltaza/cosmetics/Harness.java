package net.beltaza.cosmetics;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.beltaza.cosmetics.lib.text.Text;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import standin.StandInPlayer;
import standin.StandInServer;

/** The plugin as a server runs it: loaded from target/classes into a stand-in server in a folder. */
final class Harness implements AutoCloseable {

    final Path folder;
    final StandInServer server;
    final Plugin plugin;

    private Harness(Path folder, boolean paper, String... pretend) throws Exception {
        this.folder = folder;
        this.server = new StandInServer(folder.toFile(), paper, null, pretend);
        this.plugin = server.load(Path.of("target/classes").toUri().toURL());
        server.enable(plugin);
    }

    static Harness start(Path folder, String... pretend) throws Exception {
        return new Harness(folder, true, pretend);
    }

    static Harness spigot(Path folder, String... pretend) throws Exception {
        return new Harness(folder, false, pretend);
    }

    /** Writes a file of the plugin's folder before a start, as an admin would. */
    static void write(Path folder, String file, String text) throws IOException {
        Path path = folder.resolve("plugins/SKCosmetics/" + file);
        Files.createDirectories(path.getParent());
        Files.writeString(path, text);
    }

    String read(String file) throws IOException {
        return Files.readString(folder.resolve("plugins/SKCosmetics/" + file));
    }

    /** Joins and waits until the player's record is loaded and settled. */
    StandInPlayer join(String name, boolean op) {
        StandInPlayer player = server.join(name, op);
        await(() -> loaded(player.getUniqueId()));
        settle();
        return player;
    }

    boolean loaded(UUID uuid) {
        return call(field("store"), "cached", new Class<?>[] {UUID.class}, uuid) != null;
    }

    /** The id of the particle the player wears, as the plugin's own %skcosmetics_trail_id% gives it. */
    String trail(StandInPlayer player) {
        return (String) call(plugin, "placeholder", new Class<?>[] {OfflinePlayer.class, String.class}, player, "trail_id");
    }

    /** What the plugin keeps in a field, read as the server's running copy holds it. */
    Object field(String name) {
        try {
            Field field = plugin.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(plugin);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Object call(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = target.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs a command line and lets what it started finish. */
    void run(CommandSender sender, String line) {
        server.dispatch(sender, line);
        settle();
    }

    void await(BooleanSupplier condition) {
        server.tickUntil(condition, 5000);
    }

    /**
     * Lets what was started finish: the storage worker runs out its queue, then the main thread
     * runs what the worker handed it, until neither has anything left.
     */
    void settle() {
        for (int round = 0; round < 100; round++) {
            CountDownLatch done = new CountDownLatch(1);
            // Queued behind everything the worker already has, so once it runs the rest is done.
            call(field("store"), "submit", new Class<?>[] {Runnable.class, String.class}, (Runnable) done::countDown, "settle");
            try {
                if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("The storage worker did not answer");
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
            if (server.getScheduler().idle()) return;
            server.tick();
        }
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) server.tick();
    }

    void click(StandInPlayer player, int slot) {
        server.click(player, slot, ClickType.LEFT);
        settle();
    }

    static String plain(String text) {
        return Text.strip(text);
    }

    /** The player's messages without colours. */
    static List<String> said(StandInPlayer player) {
        return player.messages().stream().map(Harness::plain).toList();
    }

    static boolean heard(StandInPlayer player, String fragment) {
        return said(player).stream().anyMatch(line -> line.contains(fragment));
    }

    boolean console(String fragment) {
        return server.output().stream().anyMatch(line -> line.startsWith("[console]") && plain(line).contains(fragment));
    }

    boolean logged(String fragment) {
        return server.output().stream().anyMatch(line -> line.startsWith("[log]") && line.contains(fragment));
    }

    static Inventory menu(StandInPlayer player) {
        return player.getOpenInventory().getTopInventory();
    }

    static String title(StandInPlayer player) {
        return plain(player.getOpenInventory().getTitle());
    }

    static String name(ItemStack item) {
        return item == null ? null : plain(item.getItemMeta().getDisplayName());
    }

    /** A logger that keeps what is logged to it. */
    static Logger capture(List<String> into) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { into.add(record.getMessage()); }

            @Override public void flush() { }

            @Override public void close() { }
        });
        return logger;
    }

    static YamlConfiguration yaml(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        return yaml;
    }

    @Override
    public void close() {
        if (plugin.isEnabled()) server.stop();
    }
}
