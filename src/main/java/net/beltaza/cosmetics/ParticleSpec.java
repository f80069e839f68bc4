package net.beltaza.cosmetics;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/**
 * One cosmetic's particle effect, read out of the catalog.
 *
 * <p>A cosmetic names a particle, a <b>style</b> that places it around the
 * player, and optionally a palette of <b>colors</b> for particles that take
 * one.</p>
 *
 * <p>The particle name is resolved as a {@link NamespacedKey} against
 * {@link Registry#PARTICLE_TYPE} first, then as a {@link Particle} constant
 * name. A spec whose particle matches neither is left out, with one line in
 * the log.</p>
 *
 * <ul>
 *   <li><b>{@code colors}</b> is a palette; the older single {@code color}
 *       still loads as a palette of one.</li>
 *   <li>{@code data()} picks from it by tick, so a palette of several colours
 *       <b>cycles</b>. {@code DustTransition} fades from one entry to the
 *       next.</li>
 *   <li><b>{@code size}</b> only applies to dust, the same way {@code radius}
 *       only applies to a style that uses one.</li>
 *   <li>Particles that need block or item data are left out.</li>
 * </ul>
 *
 * <p>Every number is clamped at load time.</p>
 */
record ParticleSpec(
    /** The resolved type. Never {@code null} - a spec with no particle is left out. */
    Particle particle,
    Shape    shape,
    /** Particles per drawn position. */
    int      count,
    /** Random offset of {@code TRAIL}. */
    double   spread,
    /** The particle's own speed. */
    double   speed,
    /** Height above the feet where the pattern lies. */
    double   height,
    /** The pattern's size - ring or orbit radius. */
    double   radius,
    /** Drawn positions per ring. */
    int      points,
    /**
     * The palette. Never empty for a particle that takes a colour; the entry
     * used cycles with the tick.
     */
    List<Color> colors,
    /** {@code >= 0.2}; only read with dust. */
    float    size) {

    /**
     * How the particle is placed.
     *
     * <ul>
     *   <li>{@code TRAIL} spawns particles where the player stands.</li>
     *   <li>{@code AURA} orbits the player and rises.</li>
     *   <li>{@code HALO} draws a ring of points at a fixed height.</li>
     * </ul>
     */
    enum Shape { TRAIL, AURA, HALO }

    /**
     * Reads a spec out of a section, or returns {@code null} when there is no
     * particle to show - with that said in the log.
     */
    static ParticleSpec read(ConfigurationSection s, String where, Logger log) {
        // A missing key reads as the empty string, which lookup treats as unknown, so the spec is
        // left out with the warning below.
        String raw = s.getString("particle", "");
        Particle particle = lookup(raw);
        if (particle == null) {
            log.warning(where + ": unknown particle '" + raw + "' - use the name /particle knows, e.g. flame, heart, end_rod. Left out.");
            return null;
        }

        // Trimmed and upper-cased so that "Aura" or " halo " still names a constant.
        String styleRaw = s.getString("style", "trail").trim().toUpperCase(Locale.ROOT);
        Shape shape;
        try {
            shape = Shape.valueOf(styleRaw);
        } catch (IllegalArgumentException e) {
            // An unknown style falls back to trail instead of leaving the cosmetic out.
            log.warning(where + ": style '" + styleRaw.toLowerCase(Locale.ROOT)
                + "' is not trail, aura or halo - using trail.");
            shape = Shape.TRAIL;
        }

        List<Color> colors = new ArrayList<>();
        for (Gradient.Rgb color : Gradient.parseAll(colorLines(s), where + ".colors", log)) {
            colors.add(color.color());
        }

        // Matched against the particle's declared data type.
        Class<?> data = particle.getDataType();
        // This list is exactly the set of types data() can build a value for; a type added here
        // needs a branch there too.
        if (data != Void.class
            && data != Particle.DustOptions.class
            && data != Color.class
            && data != Particle.DustTransition.class
            && data != Float.class
            && data != Integer.class) {
            // Block or item data cannot come from a cosmetic.
            log.warning(where + ": the particle '" + raw + "' needs "
                + data.getSimpleName() + " data (a block or an item), which a cosmetic "
                + "cannot give it - left out.");
            return null;
        }

        // A coloured particle with no palette gets white.
        if ((data == Particle.DustOptions.class
            || data == Color.class
            || data == Particle.DustTransition.class) && colors.isEmpty()) {
            // This keeps the palette non-empty for every type that data() indexes, so colors.get
            // there never meets an empty list.
            colors.add(Color.WHITE);
        }

        // The default height depends on the style; a halo sits at head height.
        double defaultHeight = switch (shape) {
            case TRAIL -> 0.15;
            case AURA  -> 0.10;
            case HALO  -> 2.15;
        };
        // A halo defaults to six points around the head; the other styles to two.
        int defaultPoints = shape == Shape.HALO ? 6 : 2;

        // Each number falls back to a style-dependent default, then is clamped; count: 80 becomes
        // 50, points: 0 becomes 1.
        return new ParticleSpec(
            particle,
            shape,
            Math.max(1, Math.min(50, s.getInt("count", shape == Shape.TRAIL ? 2 : 1))),
            Math.max(0.0, Math.min(2.0, s.getDouble("spread", shape == Shape.TRAIL ? 0.15 : 0.0))),
            Math.max(0.0, Math.min(1.0, s.getDouble("speed", 0.0))),
            Math.max(-1.0, Math.min(4.0, s.getDouble("height", defaultHeight))),
            Math.max(0.1, Math.min(3.0, s.getDouble("radius", shape == Shape.HALO ? 0.35 : 0.70))),
            Math.max(1, Math.min(16, s.getInt("points", defaultPoints))),
            List.copyOf(colors),
            (float) Math.max(0.2, Math.min(4.0, s.getDouble("size", 1.0))));
    }

    /**
     * The palette, from either form. {@code colors} is a list; the old
     * single {@code color} still loads, as a palette of one.
     */
    private static List<String> colorLines(ConfigurationSection s) {
        if (s.isList("colors")) return s.getStringList("colors");

        String single = s.getString("color", "");
        return single == null || single.isBlank() ? List.of() : List.of(single);
    }

    /**
     * Resolves a particle name against the particle registry, then - failing
     * that - against the {@link Particle} constant names, and returns
     * {@code null} if neither knows it.
     */
    static Particle lookup(String name) {
        if (name == null || name.isBlank()) return null;

        String id = name.trim().toLowerCase(Locale.ROOT);

        try {
            // A name without a namespace is taken as minecraft:, so "flame" and "minecraft:flame"
            // find the same entry.
            NamespacedKey key = id.contains(":") ? NamespacedKey.fromString(id) : NamespacedKey.minecraft(id);
            // fromString gives null for a string that is not a valid key; such a name goes on to
            // the constant lookup.
            if (key != null) {
                Particle found = Registry.PARTICLE_TYPE.get(key);
                if (found != null) return found;
            }
        } catch (RuntimeException ignored) {
            // A name that is not a valid key falls through to the constant names.
        }

        try {
            // The constant names are upper case: "end_rod" is tried as END_ROD.
            return Particle.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The data value {@code spawnParticle} wants, matching this particle's
     * declared data type. Colours are picked from the palette by tick.
     */
    Object data(long tick) {
        Class<?> type = particle.getDataType();

        // These three return before the palette is touched, because for them the palette may be
        // empty.
        if (type == Void.class)      return null;
        if (type == Float.class)     return 0f;
        if (type == Integer.class)   return 0;

        // floorMod keeps the index in 0..size-1 for any tick, negative included; with three
        // colours tick 7 picks entry 1.
        Color now = colors.get(Math.floorMod(tick, colors.size()));

        if (type == Particle.DustOptions.class) {
            return new Particle.DustOptions(now, size);
        }
        if (type == Particle.DustTransition.class) {
            // The fade runs to the entry after now, wrapping: with three colours tick 8 fades from
            // entry 2 to entry 0. A palette of one fades a colour into itself.
            Color next = colors.get(Math.floorMod(tick + 1, colors.size()));
            return new Particle.DustTransition(now, next, size);
        }
        // Color.
        return now;
    }

    /**
     * Draws one tick of this effect at a position.
     *
     * @return how many spawn calls were made
     */
    int draw(World world, double x, double y, double z, long tick) {
        Object  data = data(tick);

        switch (shape) {
            case TRAIL -> {
                // Spread offsets x and z fully and y by half, so a spread of 0.15 scatters 0.075
                // vertically.
                world.spawnParticle(particle, x, y + height, z, count,
                    spread, spread * 0.5, spread, speed, data);
                return 1;
            }

            case AURA -> {
                int sent = 0;
                for (int i = 0; i < points; i++) {
                    // Each tick turns the pattern by 0.35 rad, and the points sit 2π/points apart;
                    // with two points they are opposite each other.
                    double angle = tick * 0.35 + (Math.PI * 2 / points) * i;
                    // Each point climbs from 0 to 2 blocks and drops back, one climb per about
                    // 16.7 ticks (1 / 0.06); points are staggered by i/points, so at tick 10 with
                    // two points they sit at 1.2 and 0.2.
                    double rise  = ((tick * 0.06 + (double) i / points) % 1.0) * 2.0;
                    world.spawnParticle(particle,
                        x + Math.cos(angle) * radius,
                        y + height + rise,
                        z + Math.sin(angle) * radius,
                        count, 0, 0, 0, speed, data);
                    sent++;
                }
                return sent;
            }

            case HALO -> {
                int sent = 0;
                // The halo turns 0.12 rad per tick, slower than the aura's 0.35.
                double base = tick * 0.12;
                for (int i = 0; i < points; i++) {
                    double angle = base + (Math.PI * 2 / points) * i;
                    world.spawnParticle(particle,
                        x + Math.cos(angle) * radius,
                        y + height,
                        z + Math.sin(angle) * radius,
                        count, 0, 0, 0, speed, data);
                    sent++;
                }
                return sent;
            }
        }
        // No shape reaches this; a switch statement over an enum does not let the method end
        // without a return here.
        return 0;
    }
}
