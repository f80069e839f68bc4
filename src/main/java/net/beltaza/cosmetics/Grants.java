package net.beltaza.cosmetics;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.permissions.Permissible;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Grants a permission {@code skcosmetics.<name>} for every given entry, through one attachment per player,
 * so other plugins can check it.
 */
final class Grants {

    private final Plugin plugin;

    /** Current attachment per player. */
    private final Map<UUID, PermissionAttachment> held = new ConcurrentHashMap<>();

    Grants(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces the player's attachment with one for the given permissions.
     *
     * @param permissions the permissions, without the {@code skcosmetics.} prefix.
     */
    void sync(Player player, Set<String> permissions) {
        // The old attachment goes before the new one is added; an empty set leaves the player with
        // none.
        PermissionAttachment old = held.remove(player.getUniqueId());
        if (old != null) {
            try {
                player.removeAttachment(old);
            } catch (IllegalArgumentException e) {
                // already removed
            }
        }

        PermissionAttachment fresh = attach(player, permissions);
        if (fresh != null) held.put(player.getUniqueId(), fresh);
    }

    /**
     * Adds an attachment with the given permissions; none if the set is empty or the plugin is disabled.
     */
    PermissionAttachment attach(Permissible holder, Set<String> permissions) {
        // Bukkit's addAttachment refuses a disabled plugin, so null is returned instead.
        if (permissions == null || permissions.isEmpty() || !plugin.isEnabled()) return null;

        // The caller owns an attachment from this method; only sync() records it in held.
        PermissionAttachment attachment = holder.addAttachment(plugin);
        if (attachment == null) return null;

        for (String name : permissions) attachment.setPermission("skcosmetics." + name, true);
        return attachment;
    }

    /** Drops the stored attachment without removing it from the player. */
    void forget(UUID uuid) {
        // Only the held entry is dropped; the attachment itself stays on the player.
        held.remove(uuid);
    }

    /** Removes all attachments. */
    void clear(Iterable<? extends Player> players) {
        for (Player player : players) {
            PermissionAttachment attachment = held.remove(player.getUniqueId());
            if (attachment != null) {
                // Failures are ignored so one player cannot keep the rest from being cleared.
                try { player.removeAttachment(attachment); } catch (RuntimeException ignored) { }
            }
        }
        // Also drops entries of players not in the given list, without removing their attachments.
        held.clear();
    }
}
