package net.beltaza.cosmetics;

import java.util.List;

import org.bukkit.Material;

/**
 * One cosmetic - parsed and ready for use: colours are already parsed and the
 * permission is a finished String.
 */
record Cosmetic(

        Category category,
        /** The id as written in the file - the permission is {@code skcosmetics.<category>.<id>}. */
        String id,
        /** The display name as configured, possibly with colour codes. */
        String name,
        /** The material of the cosmetic's menu item. */
        Material icon,
        /** The lore lines as configured. */
        List<String> lore,
        /** Text telling how to get the cosmetic, or "". */
        String howToGet,

        /** For particle cosmetics - otherwise null. */
        ParticleSpec particle,
        /** For colour cosmetics - otherwise empty. */
        List<Gradient.Rgb> colors,
        /** The gradient style as returned by {@link Gradient#style}. */
        String style,
        /** Whether the colours move; never set for chat colours. */
        boolean animated) {

    /** {@code particle.fire} - how permissions and commands speak of it. */
    String fullId() { return category.key() + "." + id; }

    /** {@code skcosmetics.particle.fire} - the child of the category wildcard. */
    String permission() { return "skcosmetics." + fullId(); }

    /** The name as it looks when worn - only a plain name is coloured. */
    String displayName() {
        // Particles have no colours; a name that already carries colour codes
        // keeps them.
        if (category == Category.PARTICLE || colors.isEmpty()) return name;
        // Either marker counts. For example, '&6Gold' is returned as written instead of being
        // painted over. An empty colour list also returns the plain name.
        if (name.indexOf('&') >= 0 || name.indexOf('§') >= 0) return name;
        return Gradient.paint(name, colors, style, 0.0, false);
    }
}
