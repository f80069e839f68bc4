// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Enchantment implements Keyed {

    public static final Enchantment UNBREAKING = of("unbreaking");

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    private static Enchantment of(String name) {
        return new Enchantment(NamespacedKey.minecraft(name)) { };
    }

    @Override public NamespacedKey getKey() { return key; }

    @Override public String toString() { return key.toString(); }
}
