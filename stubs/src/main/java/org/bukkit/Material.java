// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit;

import java.util.Locale;

/** The materials the plugin and its bundled files name, AIR, and WATER as one that is no item. */
public enum Material {
    AIR(false),
    WATER(false),
    BLAZE_POWDER(true),
    NAME_TAG(true),
    PAPER(true),
    GLOWSTONE_DUST(true),
    REDSTONE(true),
    NETHER_STAR(true),
    HEART_OF_THE_SEA(true),
    GOLD_INGOT(true),
    AMETHYST_SHARD(true),
    GRAY_DYE(true),
    BARRIER(true),
    ARROW(true),
    OAK_DOOR(true),
    GRAY_STAINED_GLASS_PANE(true);

    private final boolean item;

    Material(boolean item) {
        this.item = item;
    }

    public boolean isItem() { return item; }

    public boolean isAir() { return this == AIR; }

    /** Upper-case name, spaces and dashes as underscores, an optional {@code minecraft:} in front. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String filtered = name.toUpperCase(Locale.ROOT);
        if (filtered.startsWith("MINECRAFT:")) filtered = filtered.substring(10);
        filtered = filtered.replaceAll("\\s+", "_").replace('-', '_');
        try {
            return valueOf(filtered);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
