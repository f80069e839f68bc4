package net.beltaza.cosmetics.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/** Player names for tab completion. */
public final class Players {

    private Players() { }

    /**
     * Names of online players the sender can see, starting with what was typed (case ignored). A
     * player sees whom {@code canSee} allows, so vanished players are not given away; the console
     * sees everyone.
     */
    public static List<String> visibleNames(CommandSender sender, String typed) {
        String prefix = typed == null ? "" : typed.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (sender instanceof Player viewer && !viewer.canSee(player)) continue;
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)) names.add(player.getName());
        }
        return names;
    }
}
