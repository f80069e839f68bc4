/*
 * Checks how Gradient parses colours, paints text with § hex codes, picks a colour at a position
 * around a cycle, and writes ampersand and MiniMessage forms. Most cases use a red stop and a blue
 * stop.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

class GradientTest {

    /**
     * Hex colours in the §x§R§R§G§G§B§B form the client reads.
     */
    private static final String RED = "§x§F§F§0§0§0§0";
    private static final String BLUE = "§x§0§0§0§0§F§F";
    private static final List<Gradient.Rgb> RED_BLUE = List.of(new Gradient.Rgb(255, 0, 0), new Gradient.Rgb(0, 0, 255));

    @Test
    void parseTakesTheThreeHexForms() {
        // A leading # or &#, surrounding spaces and six bare digits are all accepted. A lone & or
        // only five digits give null.
        assertEquals(new Gradient.Rgb(255, 134, 0), Gradient.parse(" #ff8600 "));
        assertEquals(new Gradient.Rgb(255, 134, 0), Gradient.parse("&#FF8600"));
        assertEquals(new Gradient.Rgb(255, 134, 0), Gradient.parse("FF8600"));
        assertNull(Gradient.parse("&FF8600"));
        assertNull(Gradient.parse("#FF860"));
    }

    @Test
    void paintRunsFromFirstToLastStopAndKeepsStyles() {
        // With three letters, the first and last get the stops and the middle sits halfway. There
        // 255 and 0 meet at 128, written as 80.
        assertEquals(RED + "a" + "§x§8§0§0§0§8§0b" + BLUE + "c", Gradient.paint("abc", RED_BLUE, "", 0, false));
        // Existing colours go, styles stay and follow every new colour code, §r goes back to restore.
        assertEquals(RED + "§oA§l" + BLUE + "§o§lB", Gradient.paint("§aA§lB", RED_BLUE, "§o", 0, false));
        // With one stop every letter gets that colour. The §l before A is kept, then repeated
        // after the colour, and §r ends it before B.
        assertEquals("§l" + RED + "§lA" + RED + "B", Gradient.paint("§lA§rB", List.of(new Gradient.Rgb(255, 0, 0)), "", 0, false));
        assertEquals("", Gradient.paint(null, RED_BLUE, "", 0, false));
    }

    @Test
    void cyclicPaintWrapsAroundFromTheOffset() {
        // Offset 0.5 on two stops shifts every letter half a cycle, so a lands on blue and b wraps
        // back round to red.
        assertEquals(BLUE + "a" + RED + "b", Gradient.paint("ab", RED_BLUE, "", 0.5, true));
        // A negative position wraps too: -0.75 is a quarter of the cycle in, halfway from red at 0
        // to blue at 0.5.
        assertEquals(new Gradient.Rgb(128, 0, 128), Gradient.around(RED_BLUE, -0.75));
    }

    @Test
    void ampersandAndMiniMessageForms() {
        // 255,170,0 comes out as &6 while 255,134,0 comes out as &#FF8600, and a style follows in
        // & form.
        assertEquals("&6&l", Gradient.ampersand(List.of(new Gradient.Rgb(255, 170, 0)), "§l"));
        assertEquals("&#FF8600", Gradient.ampersand(List.of(new Gradient.Rgb(255, 134, 0)), ""));
        // A < in the text is escaped, and §l becomes a bold tag inside the gradient tag.
        assertEquals("<gradient:#FF0000:#0000FF><bold>\\<b></bold></gradient>", Gradient.miniMessage("<b>", RED_BLUE, "§l"));
        // Only format codes are kept, once each and as §, so &l and &L merge. The colour &c and a
        // trailing & are dropped.
        assertEquals("§l§o", Gradient.style("&l&L§o&c&"));
    }
}
