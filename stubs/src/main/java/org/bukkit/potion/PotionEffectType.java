// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class PotionEffectType implements Keyed {

    public static final PotionEffectType INVISIBILITY = of("invisibility");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType of(String name) {
        return new PotionEffectType(NamespacedKey.minecraft(name)) { };
    }

    @Override public NamespacedKey getKey() { return key; }
}
