package net.beltaza.cosmetics.lib.sound;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/** The sounds of a {@code sounds:} section, by key: {@code deny: entity.villager.no}. */
public final class Sounds {

    private final Map<String, String> byKey = new HashMap<>();

    /** A missing section gives no sounds at all. */
    public Sounds(ConfigurationSection section) {
        if (section == null) return;
        for (String key : section.getKeys(false)) {
            String sound = section.getString(key, "");
            // An empty value switches that sound off.
            if (sound != null && !sound.isBlank()) byKey.put(key, sound.trim());
        }
    }

    /** Plays the sound set under {@code key} at the player; nothing when none is set. */
    public void play(Player player, String key) {
        String sound = byKey.get(key);
        if (sound != null) player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
    }
}
