/*
 * Reads particle settings through ParticleSpec.read, collecting its warnings in one list per test,
 * and checks which particles are refused, how out-of-range numbers are clamped, the defaults of
 * the halo style, and which data object each particle gets for a tick.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.junit.jupiter.api.Test;

class ParticleSpecTest {

    private final List<String> warnings = new ArrayList<>();

    private ParticleSpec read(String text) throws Exception {
        return ParticleSpec.read(Harness.yaml(text), "test", Harness.capture(warnings));
    }

    @Test
    void readRefusesWhatACosmeticCannotShowAndClampsNumbers() throws Exception {
        assertNull(read("particle: nonsense"));
        assertNull(read("particle: block"));
        // The first read left warning 0, so the block particle's refusal is warning 1.
        assertTrue(warnings.get(1).contains("needs BlockData data"));

        ParticleSpec spec = read("{ particle: 'minecraft:end_rod', style: spiral, count: 80, points: 0, radius: 9, size: 0, height: -5 }");
        assertEquals(Particle.END_ROD, spec.particle());
        assertEquals(ParticleSpec.Shape.TRAIL, spec.shape());
        assertTrue(warnings.get(2).contains("style 'spiral' is not trail, aura or halo"));
        // Each value is pulled into its range: count 80 to 50, points 0 to 1, radius 9 to 3.0,
        // size 0 to 0.2, height -5 to -1.0.
        assertEquals(50, spec.count());
        assertEquals(1, spec.points());
        assertEquals(3.0, spec.radius());
        assertEquals(0.2f, spec.size());
        assertEquals(-1.0, spec.height());

        ParticleSpec halo = read("{ particle: flame, style: Halo }");
        assertEquals(6, halo.points());
        assertEquals(2.15, halo.height());
    }

    @Test
    void dataPicksTheColourByTick() throws Exception {
        ParticleSpec dust = read("{ particle: dust, colors: ['#FF0000', '#00FF00', '#0000FF'], size: 2 }");
        Particle.DustOptions seventh = (Particle.DustOptions) dust.data(7);
        assertEquals(Color.fromRGB(0, 255, 0), seventh.getColor());
        assertEquals(2.0f, seventh.getSize());
        // With three colours, tick 7 picks index 1 (green) and tick -3 picks index 0 (red).
        assertEquals(Color.fromRGB(255, 0, 0), ((Particle.DustOptions) dust.data(-3)).getColor());

        Particle.DustTransition fade = (Particle.DustTransition) read("{ particle: dust_color_transition, color: '#0000FF' }").data(8);
        assertEquals(Color.fromRGB(0, 0, 255), fade.getToColor());
        assertEquals(Color.WHITE, read("particle: entity_effect").data(0));
        // The number types differ: sculk_charge wants a float 0 and shriek an int 0.
        assertEquals(0f, read("particle: sculk_charge").data(0));
        assertEquals(0, read("particle: shriek").data(0));
        assertNull(read("particle: flame").data(0));
    }
}
