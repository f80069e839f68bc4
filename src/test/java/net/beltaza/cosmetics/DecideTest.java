/*
 * Checks the static decide methods, which turn a setting text, plus whether another plugin runs,
 * into what the plugin does.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The on / off / auto settings of the tab list and of chat, with and without TAB or SKMsg. */
class DecideTest {

    @Test
    void tabListFollowsTheSettingAndInAutoWhetherTabRuns() {
        // The setting is trimmed and case-insensitive. Auto gives PLACEHOLDERS only when TAB runs,
        // while null or an unknown word falls back to APPLY.
        assertEquals(NameColors.Mode.APPLY, NameColors.decide(" YES ", true));
        assertEquals(NameColors.Mode.PLACEHOLDERS, NameColors.decide("off", false));
        assertEquals(NameColors.Mode.PLACEHOLDERS, NameColors.decide("auto", true));
        assertEquals(NameColors.Mode.APPLY, NameColors.decide(null, false));
        assertEquals(NameColors.Mode.APPLY, NameColors.decide("sometimes", false));
    }

    @Test
    void chatFollowsTheSettingAndInAutoWhetherSkmsgRuns() {
        // For chat, auto colours only when SKMsg is absent, and a null setting turns colouring
        // off, unlike the tab list's null.
        assertTrue(ChatPainter.decide("on", true));
        assertFalse(ChatPainter.decide("No", false));
        assertFalse(ChatPainter.decide(null, true));
        assertTrue(ChatPainter.decide("auto", false));
    }
}
