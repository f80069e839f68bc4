package net.beltaza.cosmetics;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Paints worn chat colours onto every chat line.
 *
 * <p>It listens at {@code EventPriority.HIGH}, so the colour is applied to the
 * line after listeners at normal priority have changed it.
 */
final class ChatPainter implements Listener {

    /**
     * Decides whether the colour takes over the line: on/true/yes and
     * off/false/no force the answer, anything else takes over only when no chat
     * plugin was detected.
     */
    static boolean decide(String setting, boolean detected) {
        // null counts as 'auto'. For example, 'auto' with a chat plugin detected gives false.
        return switch (setting == null ? "auto" : setting.trim().toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes" -> true;
            case "off", "false", "no" -> false;
            default -> !detected;
        };
    }

    private final CosmeticsPlugin plugin;

    ChatPainter(CosmeticsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Can be switched off at runtime; {@link #paint} then changes nothing. */
    private volatile boolean active = true;

    boolean active() { return active; }

    void setActive(boolean active) { this.active = active; }

    /** The hook actually registered. */
    private String hook = "none";

    String hook() { return hook; }

    /** Number of chat lines painted since the plugin started. */
    final AtomicLong painted = new AtomicLong();

    void register() {
        // Paper's chat event is hooked reflectively when available; otherwise, or
        // if hooking it fails, the deprecated AsyncPlayerChatEvent is used.
        if (PaperChat.available(plugin)) {
            try {
                // On success the return skips registerEvents below, so this method never hooks
                // both events.
                PaperChat.register(plugin, this, EventPriority.HIGH, this::paint);
                hook = "AsyncChatEvent";
                return;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError caught) {
                // Every failure gets the same answer: warn and use the fallback.
                plugin.getLogger().log(Level.WARNING, "Paper's chat event could not be hooked"
                        + " - using AsyncPlayerChatEvent instead. Chat colours still work.", caught);
            }
        }
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        hook = "AsyncPlayerChatEvent";
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        // ignoreCancelled means cancelled lines are neither painted nor counted.
        String styled = paint(event.getPlayer(), event.getMessage());
        if (styled != null) event.setMessage(styled);
    }

    /**
     * Styling for one line - shared by the Spigot and the Paper event.
     *
     * @return the styled message, or {@code null} if nothing is to be changed
     */
    String paint(Player player, String value) {
        // active is volatile because chat lines are painted on async threads while setActive can
        // run on another thread.
        if (!active || player == null || value == null || value.isEmpty()) return null;
        Cosmetic worn = plugin.worn(player.getUniqueId(), Category.CHAT);
        if (worn == null || worn.colors().isEmpty()) return null;
        // Counted only when a colour is applied. AtomicLong, because lines arrive from several
        // threads at once.
        painted.incrementAndGet();
        return Gradient.paint(value, worn.colors(), worn.style(), 0.0, false);
    }
}
