/*
 * Checks Text's token filling and its colour-code handling for chat, stripping and item names.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.beltaza.cosmetics.lib.text.Text;

import org.junit.jupiter.api.Test;

class TextTest {

    @Test
    void applyFillsKnownTokensOnlyAndInOnePass() {
        Map<String, String> values = Map.of("name", "%count%", "count", "3");
        // The %count% put in for %name% is not expanded again, and the stray '50% ' and the
        // unknown %x% stay as written.
        assertEquals("50% off %count% %x% 3", Text.apply("50% off %name% %x% %count%", values));
        assertEquals("a%%b", Text.apply("a%%b", values));
    }

    @Test
    void colourCodesAreTranslatedAndStripped() {
        assertEquals("§x§F§F§8§6§0§0Hi §lyou§r&z", Text.chat("&#FF8600Hi &Lyou&r&z"));
        assertEquals("Hi you&z", Text.strip("§x§F§F§8§6§0§0Hi &#00FF00§lyou&r&z"));
        assertEquals("§r§6Gold", Text.item("&6Gold"));
    }
}
