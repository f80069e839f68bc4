/*
 * Checks how Catalogue reads small YAML texts that Harness.yaml parses. The tests cover which
 * entries survive a read and what the warnings say. They also cover how find resolves a typed id
 * and how registerPermissions builds wildcard permissions on a StandInServer. JUnit makes a new
 * instance for each test, so warnings only holds what that test's own reads logged.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.permissions.PermissionDefault;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CatalogueTest {

    private final List<String> warnings = new ArrayList<>();

    /**
     * Passes Catalogue.read a logger that appends every message to warnings, so warned can check
     * them after the read returns.
     */
    private Catalogue read(String text) throws Exception {
        return Catalogue.read(Harness.yaml(text), Harness.capture(warnings));
    }

    /**
     * Matches by substring, because each assertion only needs a fragment of the warning's wording.
     */
    private boolean warned(String fragment) {
        return warnings.stream().anyMatch(line -> line.contains(fragment));
    }

    @Test
    void unusableEntriesAreWarnedAboutAndOnlyTheyAreLeftOut() throws Exception {
        // Each entry hits one case: an id with a space and capitals, an icon that is not an item,
        // and an unknown particle. The unquoted key no, which YAML reads as the boolean false, is
        // another. So are a colour list with no valid colour, one bad colour between two good
        // ones, a single colour marked animated, and an animated chat colour with a style.
        Catalogue catalogue = read("""
                particles:
                  Bad Id: { particle: flame }
                  water: { particle: flame, icon: WATER }
                  nope: { particle: nonsense }
                name-colors:
                  no: { color: '#FF0000' }
                  empty: { colors: [zz] }
                  mixed: { colors: ['#FF0000', zz, '#0000FF'], animated: true }
                  solid: { color: '#FF0000', animated: true }
                chat-colors:
                  moving: { colors: ['#FF0000', '#00FF00'], animated: true, style: '&l' }
                """);
        // Only water survives, and its icon falls back to BLAZE_POWDER because WATER is not an
        // item.
        assertEquals(List.of("water"), catalogue.of(Category.PARTICLE).stream().map(Cosmetic::id).toList());
        assertEquals(Material.BLAZE_POWDER, catalogue.get(Category.PARTICLE, "water").icon());
        assertTrue(warned("icon 'WATER' is not an item"));
        assertTrue(warned("particles.Bad Id: an id may only use"));
        assertTrue(warned("unknown particle 'nonsense'"));

        // The key no comes through under the id false with a warning, and empty is left out
        // because zz leaves it no colour. Mixed keeps its two valid colours, so its list has size
        // 2.
        assertEquals(List.of("false", "mixed", "solid"), catalogue.of(Category.NAME).stream().map(Cosmetic::id).toList());
        assertTrue(warned("name-colors.false: this id came from an unquoted key"));
        assertTrue(warned("'zz' is not a colour"));
        assertEquals(2, catalogue.get(Category.NAME, "mixed").colors().size());
        assertTrue(catalogue.get(Category.NAME, "mixed").animated());
        // Solid asks to be animated but comes back not animated, since it has only one colour.
        assertFalse(catalogue.get(Category.NAME, "solid").animated());

        // The chat colour is kept and its animated flag is dropped with a warning. Its style &l
        // comes back as the § code.
        Cosmetic moving = catalogue.get(Category.CHAT, "moving");
        assertFalse(moving.animated());
        assertEquals("§l", moving.style());
        assertTrue(warned("animated has no effect on a chat colour"));
    }

    @Test
    void findResolvesPlainAndFullIdsAndHandsBackAmbiguousOnes() throws Exception {
        // Gold is used both as a name colour and as a chat colour, so a plain lookup of gold must
        // be ambiguous.
        Catalogue catalogue = read("""
                particles: { flame: { particle: flame } }
                name-colors: { gold: { color: '#FFAA00' } }
                chat-colors: { gold: { color: '#FFAA00' } }
                """);
        // Find trims spaces and ignores case. It accepts a category prefix joined by a dot or a
        // colon, and namecolor works as a prefix for the name category.
        assertEquals("particle.flame", catalogue.find(" Flame ").found().fullId());
        assertEquals("chat.gold", catalogue.find("chat:gold").found().fullId());
        assertEquals("name.gold", catalogue.find("namecolor.GOLD").found().fullId());
        // With two matches, found() is null and candidates lists both. A full id that does not
        // exist and an empty query both give no candidates.
        Catalogue.Lookup gold = catalogue.find("gold");
        assertNull(gold.found());
        assertEquals(2, gold.candidates().size());
        assertTrue(catalogue.find("particle.gold").candidates().isEmpty());
        assertTrue(catalogue.find("").candidates().isEmpty());
        // Size counts entries across all categories: one particle, one name colour and one chat
        // colour make 3.
        assertEquals(3, catalogue.size());
    }

    @Test
    void permissionsAreRegisteredOnceAndWildcardsFollowAReload(@TempDir Path dir) throws Exception {
        // Two catalogues are registered one after the other on the same server, which acts as a
        // reload.
        StandInServer server = new StandInServer(dir.toFile(), true, null);
        read("particles: { flame: { particle: flame }, hearts: { particle: heart } }").registerPermissions(server);
        read("particles: { flame: { particle: flame }, halo: { particle: end_rod, style: halo } }").registerPermissions(server);
        // After the second registration, hearts has left the wildcard's children, flame appears
        // once and halo has been added.
        assertEquals(Set.of("skcosmetics.particle.flame", "skcosmetics.particle.halo"),
                server.getPermission("skcosmetics.particle.*").getChildren().keySet());
        // Each cosmetic's own permission defaults to FALSE, so even an operator has to be granted
        // it.
        assertEquals(PermissionDefault.FALSE, server.getPermission("skcosmetics.particle.halo").getDefault());
        // A category with no entries still gets its wildcard, with no children.
        assertTrue(server.getPermission("skcosmetics.name.*").getChildren().isEmpty());
    }
}
