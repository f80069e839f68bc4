// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

/** Particles of every data kind the plugin tells apart. */
public enum Particle implements Keyed {
    FLAME(Void.class),
    HEART(Void.class),
    END_ROD(Void.class),
    DUST(DustOptions.class),
    DUST_COLOR_TRANSITION(DustTransition.class),
    ENTITY_EFFECT(Color.class),
    SCULK_CHARGE(Float.class),
    SHRIEK(Integer.class),
    BLOCK(BlockData.class);

    private final Class<?> dataType;
    private final NamespacedKey key;

    Particle(Class<?> dataType) {
        this.dataType = dataType;
        this.key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public Class<?> getDataType() { return dataType; }

    @Override public NamespacedKey getKey() { return key; }

    public static class DustOptions {

        private final Color color;
        private final float size;

        /**
         * Spigot's constructor rejects a null color with IllegalArgumentException; this stub
         * accepts it.
         */
        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }

        public Color getColor() { return color; }

        public float getSize() { return size; }

        @Override public String toString() { return "dust " + color + " size " + size; }
    }

    public static class DustTransition extends DustOptions {

        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            // A null target color is likewise kept here, though Spigot rejects it.
            this.toColor = toColor;
        }

        public Color getToColor() { return toColor; }

        @Override public String toString() { return "dust " + getColor() + " to " + toColor + " size " + getSize(); }
    }
}
