// Stand-in Minecraft server, written for this project: the console. Loads every jar in
// <folder>/plugins/, ticks 20 times a second and runs one console line per tick from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.plugin.Plugin;

public final class ServerConsole {

    private static final String END = "\u0000end";

    private final StandInServer server;

    private ServerConsole(StandInServer server) {
        this.server = server;
    }

    /** {@code [folder] [--plugins TAB,SKMsg,PlaceholderAPI] [--spigot]} */
    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        String[] pretend = new String[0];
        boolean paper = true;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--plugins" -> pretend = args[++i].split(",");
                case "--spigot" -> paper = false;
                default -> folder = new File(args[i]);
            }
        }
        StandInServer server = new StandInServer(folder, paper, System.out, pretend);
        File[] jars = new File(folder, "plugins").listFiles(file -> file.getName().endsWith(".jar"));
        List<Plugin> loaded = new ArrayList<>();
        if (jars != null) {
            Arrays.sort(jars);
            for (File jar : jars) {
                try {
                    loaded.add(server.load(jar.toURI().toURL()));
                } catch (Exception | LinkageError broken) {
                    server.print("error", "Could not load " + jar.getName() + ": " + broken);
                }
            }
        }
        for (Plugin plugin : loaded) server.enable(plugin);
        server.print("server", "ready in " + folder.getPath() + (paper ? " (Paper)" : " (Spigot)")
                + " - type join <player> [op], /<command>, <player>: <text>, stop");
        new ServerConsole(server).run();
        System.exit(0);
    }

    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.put(line);
            } catch (Exception ignored) {
                // Input closed: treated as its end.
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        long next = System.nanoTime();
        int waiting = 0;
        while (true) {
            server.tick();
            if (waiting > 0) {
                waiting--;
            } else {
                String line = lines.poll();
                if (END.equals(line) || line != null && line.trim().equals("stop")) break;
                if (line != null) waiting = handle(line);
            }
            next += TimeUnit.MILLISECONDS.toNanos(50);
            long sleep = next - System.nanoTime();
            if (sleep > 0) TimeUnit.NANOSECONDS.sleep(sleep);
        }
        server.stop();
    }

    /** Runs one console line; returns how many ticks to wait before the next. */
    int handle(String raw) {
        String line = raw.trim();
        if (line.isEmpty() || line.startsWith("#")) return 0;
        try {
            if (line.startsWith("/")) {
                server.dispatch(server.console(), line.substring(1));
                return 0;
            }
            int colon = line.indexOf(": ");
            if (colon > 0 && !line.substring(0, colon).contains(" ")) {
                StandInPlayer player = player(line.substring(0, colon));
                String said = line.substring(colon + 2);
                if (said.startsWith("/")) server.dispatch(player, said.substring(1));
                else server.chat(player, said);
                return 0;
            }
            String[] words = line.split(" +");
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> server.join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
                case "quit" -> server.quit(player(words[1]));
                case "tab" -> {
                    CommandSender sender = words[1].equalsIgnoreCase("console") ? server.console() : player(words[1]);
                    String typed = raw.stripLeading().substring(4).stripLeading().substring(words[1].length()).stripLeading();
                    server.print("tab-complete", String.join(", ", server.complete(sender, typed.startsWith("/") ? typed.substring(1) : typed)));
                }
                case "click" -> {
                    ClickType type = words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT;
                    InventoryClickEvent event = server.click(player(words[1]), Integer.parseInt(words[2]), type);
                    server.print("click", words[1] + " " + type + " at " + words[2] + (event.isCancelled() ? " (cancelled)" : ""));
                }
                case "move" -> {
                    StandInPlayer player = player(words[1]);
                    StandInWorld world = words.length > 5 ? server.world(words[5]) : (StandInWorld) player.getWorld();
                    if (world == null) throw new IllegalArgumentException("No world " + words[5]);
                    player.move(new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4])));
                }
                case "set" -> {
                    StandInPlayer player = player(words[1]);
                    switch (words[2].toLowerCase(Locale.ROOT)) {
                        case "gamemode" -> player.setGameMode(GameMode.valueOf(words[3].toUpperCase(Locale.ROOT)));
                        case "dead" -> player.setDead(bool(words[3]));
                        case "invisible" -> player.setInvisible(bool(words[3]));
                        case "vanished" -> player.setVanished(bool(words[3]));
                        default -> throw new IllegalArgumentException("Cannot set " + words[2]);
                    }
                }
                case "perm" -> player(words[1]).grant(words[2], bool(words[3]));
                case "papi" -> server.print("papi", PlaceholderAPI.setPlaceholders(player(words[1]),
                        line.substring(line.indexOf(words[1], 4) + words[1].length()).trim()));
                case "wait" -> {
                    return Integer.parseInt(words[1]);
                }
                default -> throw new IllegalArgumentException("Unknown console word '" + words[0] + "'");
            }
        } catch (NumberFormatException bad) {
            server.print("error", "Not a number: " + bad.getMessage());
        } catch (ArrayIndexOutOfBoundsException missing) {
            server.print("error", "Missing words in '" + line + "'");
        } catch (RuntimeException wrong) {
            server.print("error", wrong.getMessage());
        }
        return 0;
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = server.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException("No player " + name + " online");
        return player;
    }

    private static boolean bool(String word) {
        if (!word.equalsIgnoreCase("true") && !word.equalsIgnoreCase("false")) throw new IllegalArgumentException("Not true or false: " + word);
        return Boolean.parseBoolean(word);
    }
}
