/*
 * Runs the plugin end to end through Harness. Each test starts a server in its own temporary
 * folder, joins players, dispatches commands and clicks menu slots. It then checks messages,
 * menus, sounds, permissions, spawned particles, log lines and the files under
 * plugins/SKCosmetics. The names passed to Harness.start are plugins the server reports as
 * installed, which is how PlaceholderAPI, TAB and SKMsg are switched on. Each try-with-resources
 * block stops its server, so several blocks in one test act as restarts over the same folder, with
 * files written between them acting as an admin's edits.
 */
package net.beltaza.cosmetics;

import static net.beltaza.cosmetics.Harness.heard;
import static net.beltaza.cosmetics.Harness.menu;
import static net.beltaza.cosmetics.Harness.name;
import static net.beltaza.cosmetics.Harness.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInWorld;

/** One test for each job in JOBS.md, through the plugin as the stand-in server loads it. */
class JobsTest {

    /**
     * A fresh folder for each test, so no files or records carry over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void startWritesFilesRegistersAndLogsReady() throws Exception {
        // With PlaceholderAPI present, a start should write every default file and own the cosm
        // command. It should also register cosmetic permissions and log the counts of the shipped
        // catalogue.
        try (Harness h = Harness.start(dir, "PlaceholderAPI")) {
            assertTrue(h.plugin.isEnabled());
            for (String file : List.of("config.yml", "lang/EN/settings.yml", "lang/EN/cosmetics.yml",
                    "lang/EN/menu-cosmetics.yml", "lang/EN/menu-category.yml", "extras/pointshop-cosmetics.yml")) {
                assertTrue(Files.isRegularFile(dir.resolve("plugins/SKCosmetics/" + file)), file);
            }
            assertEquals(h.plugin, h.server.getPluginCommand("cosm").getPlugin());
            assertNotNull(h.server.getPermission("skcosmetics.particle.flame"));
            assertTrue(h.logged("PlaceholderAPI hooked"));
            assertTrue(h.logged("SKCosmetics ready - 4 particles, 3 name colours, 2 chat colours"));
        }
        // extras/ is written once: an admin's edit survives the next start.
        Harness.write(dir, "extras/pointshop-cosmetics.yml", "mine: true\n");
        // Without PlaceholderAPI reported, the hook message must not appear.
        try (Harness h = Harness.start(dir)) {
            assertEquals("mine: true\n", h.read("extras/pointshop-cosmetics.yml"));
            assertFalse(h.logged("PlaceholderAPI hooked"));
        }
        // A second plugin named Failing is loaded from its own folder, to show how a start that
        // throws is reported.
        Harness.write(dir, "failing/plugin.yml", "name: Failing\nversion: 1\nmain: " + Failing.class.getName() + "\n");
        try (Harness h = Harness.start(dir)) {
            Plugin failing = h.server.load(dir.resolve("plugins/SKCosmetics/failing").toUri().toURL());
            h.server.enable(failing);
            assertFalse(failing.isEnabled());
            // Failing stays disabled, and the log points at a settings path built from its own
            // name.
            assertTrue(h.logged("Startup failed - check plugins/Failing/lang/EN/settings.yml"));
        }
    }

    /** A plugin of the suite whose start throws. */
    public static final class Failing extends CosmeticsBase {
        @Override
        protected void start() throws Exception {
            // A checked exception, so the failure of a start declared to throw is what gets
            // tested.
            throw new java.io.IOException("no storage");
        }
    }

    @Test
    void cosmeticsOpensTheMainMenu() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // Alex has no grant at all and still opens the menu.
            h.run(alex, "cosmetics");
            assertEquals("MainMenu", menu(alex).getHolder().getClass().getSimpleName());
            assertEquals("Cosmetics", title(alex));
            assertEquals("Particles", name(menu(alex).getItem(11)));

            // The console gets a message instead of a menu.
            h.run(h.server.console(), "cosmetics");
            assertTrue(h.console("From the console"));

            StandInPlayer bea = h.join("Bea", false);
            // Denying skcosmetics.use outright refuses the command. A null holder shows no plugin
            // menu is open.
            bea.grant("skcosmetics.use", false);
            h.run(bea, "cosmetics");
            assertTrue(heard(bea, "You are not allowed"));
            assertNull(menu(bea).getHolder());
        }
    }

    @Test
    void mainMenuOpensCategoriesRemovesAllAndCloses() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", true);
            alex.grant("skcosmetics.particle.*", true);
            h.run(alex, "cosmetics equip flame");
            h.run(alex, "cosmetics");
            // Slot 25 takes off everything, and the redrawn menu shows None as the worn line of
            // the particles button.
            h.click(alex, 25);
            assertTrue(heard(alex, "You took off all your cosmetics"));
            assertEquals("None", Harness.plain(menu(alex).getItem(11).getItemMeta().getLore().get(0)).replace("Worn: ", ""));
            // Slot 11 opens the particles category, whose title shows page 1 of 1.
            h.click(alex, 11);
            assertEquals("Particles (1/1)", title(alex));
            h.run(alex, "cosmetics");
            // Slot 26 closes the menu.
            h.click(alex, 26);
            assertNull(menu(alex).getHolder());
        }
        // With chat colours switched off, the chat button turns into a gray dye. Clicking it only
        // explains why and leaves the main menu open.
        Harness.write(dir, "lang/EN/settings.yml", "chat-colors:\n  enabled: 'off'\n");
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            h.run(alex, "cosmetics");
            assertEquals(Material.GRAY_DYE, menu(alex).getItem(15).getType());
            h.click(alex, 15);
            assertTrue(heard(alex, "Chat colours are switched off"));
            assertEquals("Cosmetics", title(alex));
        }
    }

    @Test
    void categoryMenuDrawsStatesPagesAndToggles() throws Exception {
        StringBuilder many = new StringBuilder("particles:\n");
        // Sixteen particles need two pages, since page two starts with p15.
        for (int i = 1; i <= 16; i++) many.append("  p").append(i).append(": { particle: flame }\n");
        Harness.write(dir, "lang/EN/cosmetics.yml", many.toString());
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // Only p1 and p16 are granted, so that unlocked and locked entries sit next to each
            // other.
            alex.grant("skcosmetics.particle.p1", true);
            alex.grant("skcosmetics.particle.p16", true);
            h.run(alex, "cosmetics trails");
            assertEquals("Particles (1/2)", title(alex));
            // An unlocked entry shows its icon and a locked one a gray dye. On the first page slot
            // 27 is a plain pane and slot 35 an arrow to the next page.
            assertEquals(Material.BLAZE_POWDER, menu(alex).getItem(10).getType());
            assertEquals(Material.GRAY_DYE, menu(alex).getItem(11).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu(alex).getItem(27).getType());
            assertEquals(Material.ARROW, menu(alex).getItem(35).getType());

            // A click wears the entry, and the worn entry is drawn enchanted. A second click takes
            // it off, and a locked entry refuses.
            h.click(alex, 10);
            assertTrue(heard(alex, "You now wear p1"));
            assertTrue(menu(alex).getItem(10).getItemMeta().hasEnchant(Enchantment.UNBREAKING));
            h.click(alex, 10);
            assertTrue(heard(alex, "You took off p1"));
            h.click(alex, 11);
            assertTrue(heard(alex, "You have not unlocked p2"));

            // On page two, p16 sits in slot 11 and slot 12 is a filler pane. The arrow back is in
            // 27 and slot 35 has nothing to go to.
            h.click(alex, 35);
            assertEquals("Particles (2/2)", title(alex));
            assertEquals("p15", name(menu(alex).getItem(10)));
            assertEquals(Material.BLAZE_POWDER, menu(alex).getItem(11).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu(alex).getItem(12).getType());
            assertEquals(Material.ARROW, menu(alex).getItem(27).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, menu(alex).getItem(35).getType());
            h.click(alex, 27);
            assertEquals("Particles (1/2)", title(alex));

            // Slots 30, 31 and 32 take off the category's cosmetic, go back to the main menu and
            // close the menu.
            h.click(alex, 30);
            assertTrue(heard(alex, "You wear no Particles"));
            h.click(alex, 31);
            assertEquals("Cosmetics", title(alex));
            h.run(alex, "cosmetics names");
            h.click(alex, 32);
            assertNull(menu(alex).getHolder());
        }
    }

    @Test
    void equipWearsOrRefuses() throws Exception {
        // Chat colours are switched off, and gold exists both as a particle and as a name colour,
        // which sets up each refusal below.
        Harness.write(dir, "lang/EN/settings.yml", "chat-colors:\n  enabled: 'off'\n");
        Harness.write(dir, "lang/EN/cosmetics.yml", "particles:\n  flame: { particle: flame }\n  gold: { particle: heart }\n"
                + "name-colors:\n  gold: { color: '#FFAA00' }\nchat-colors:\n  aqua: { color: '#55FFFF' }\n");
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // The first refusal also plays entity.villager.no; wear and use act like equip.
            h.run(alex, "cosmetics equip flame");
            assertTrue(heard(alex, "You have not unlocked flame"));
            assertTrue(alex.sounds().contains("entity.villager.no"));
            h.run(alex, "cosmetics wear nothing");
            assertTrue(heard(alex, "There is no cosmetic 'nothing'"));
            h.run(alex, "cosmetics use gold");
            // A plain id found in two categories is refused, and the message lists both full ids.
            assertTrue(heard(alex, "'gold' is more than one cosmetic: particle.gold, name.gold"));
            alex.grant("skcosmetics.chat.aqua", true);
            h.run(alex, "cosmetics equip aqua");
            assertTrue(heard(alex, "Chat colours are switched off"));

            alex.grant("skcosmetics.name.gold", true);
            // The full id picks the name colour, which goes onto the tab list name as a § hex code
            // before Alex.
            h.run(alex, "cosmetics equip name.gold");
            assertTrue(heard(alex, "You now wear gold"));
            assertEquals("§x§F§F§A§A§0§0Alex", alex.getPlayerListName());
        }
        // After the server stops, the worn name colour is found in the players' data file.
        assertTrue(Files.readString(dir.resolve("plugins/SKCosmetics/data/cosmetic-players.yml")).contains("name-color: gold"));
    }

    @Test
    void removeTakesOffOneSlotOrAll() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.particle.*", true);
            alex.grant("skcosmetics.name.*", true);
            h.run(alex, "cosmetics equip flame");
            h.run(alex, "cosmetics equip gold");
            // Remove takes a category name, and an unknown one prints the usage line.
            h.run(alex, "cosmetics remove particle");
            assertTrue(heard(alex, "You took off Flame Trail"));
            // Trail reads the plugin's trail_id placeholder, which is empty when no particle is
            // worn.
            assertEquals("", h.trail(alex));
            h.run(alex, "cosmetics remove bogus");
            assertTrue(heard(alex, "/cosmetics [particles|names|chat]"));
            // Off with no argument clears every slot and gives the plain tab list name back.
            // Unequip all with nothing worn says so.
            h.run(alex, "cosmetics off");
            assertTrue(heard(alex, "You took off all your cosmetics"));
            assertEquals("Alex", alex.getPlayerListName());
            h.run(alex, "cosmetics unequip all");
            assertTrue(heard(alex, "You wear no cosmetics"));
        }
    }

    @Test
    void unlockFindsOnlineUuidAndStoredPlayers() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // An unlock for an online player is reported to both sides and grants the matching
            // permission at once.
            h.run(h.server.console(), "cosmetics unlock Alex particle.flame");
            assertTrue(h.console("Unlocked Flame Trail for Alex"));
            assertTrue(heard(alex, "You received Flame Trail"));
            assertTrue(alex.hasPermission("skcosmetics.particle.flame"));
            // A second unlock, given by the plain id flame, is refused as already held.
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            assertTrue(h.console("Alex already has Flame Trail"));
            // After Alex quits, the name alex, a bare UUID and an unknown name have to be resolved
            // from storage. Their answers come later and are awaited.
            h.server.quit(alex);
            h.settle();

            h.run(h.server.console(), "cosmetics unlock alex hearts");
            h.await(() -> h.console("Unlocked Heart Aura for alex"));
            String uuid = "00000000-0000-0000-0000-000000000001";
            h.run(h.server.console(), "cosmetics unlock " + uuid + " halo");
            h.await(() -> h.console("Unlocked Angel Halo for " + uuid));
            h.run(h.server.console(), "cosmetics unlock Nobody halo");
            h.await(() -> h.console("No player 'Nobody' is known here"));

            StandInPlayer bea = h.join("Bea", false);
            // A plain player may not unlock.
            h.run(bea, "cosmetics unlock Alex halo");
            assertTrue(heard(bea, "You are not allowed"));
        }
        // Unlocks are stored comma-joined in the order given, and the UUID-only player gets a
        // record of his own.
        String stored = Files.readString(dir.resolve("plugins/SKCosmetics/data/cosmetic-players.yml"));
        assertTrue(stored.contains("unlocked: particle.flame,particle.hearts"), stored);
        assertTrue(stored.contains("00000000-0000-0000-0000-000000000001"), stored);
    }

    @Test
    void lockTakesTheUnlockAndWhatIsWorn() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // Locking takes the unlock, the worn particle and the permission. A second lock
            // reports there was nothing to take.
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            h.run(alex, "cosmetics equip flame");
            h.run(h.server.console(), "cosmetics lock Alex flame");
            assertTrue(h.console("Locked Flame Trail for Alex"));
            assertTrue(heard(alex, "You lost Flame Trail"));
            assertEquals("", h.trail(alex));
            assertFalse(alex.hasPermission("skcosmetics.particle.flame"));
            h.run(h.server.console(), "cosmetics lock Alex flame");
            assertTrue(h.console("Alex did not have Flame Trail unlocked"));

            // When a granted permission still covers the cosmetic, locking the stored unlock is
            // reported as leaving it available, and the player hears nothing.
            alex.grant("skcosmetics.particle.halo", true);
            h.run(h.server.console(), "cosmetics unlock Alex halo");
            h.run(h.server.console(), "cosmetics lock Alex halo");
            assertTrue(h.console("Alex still has Angel Halo through the permission skcosmetics.particle.halo"));
            assertFalse(heard(alex, "You lost Angel Halo"));
        }
    }

    @Test
    void clearEmptiesWornSlotsAndKeepsUnlocks() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            h.run(alex, "cosmetics equip flame");
            // Clear empties every worn slot but leaves the unlock and its permission.
            h.run(h.server.console(), "cosmetics clear Alex");
            assertTrue(h.console("Took off everything Alex wore"));
            assertTrue(heard(alex, "An admin took off your cosmetics"));
            assertEquals("", h.trail(alex));
            assertTrue(alex.hasPermission("skcosmetics.particle.flame"));
        }
    }

    @Test
    void reloadRereadsClosesMenusAndTakesOffWhatIsNoLongerUnlocked() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", true);
            alex.grant("skcosmetics.particle.flame", true);
            h.run(alex, "cosmetics equip flame");
            h.run(alex, "cosmetics");
            // Revoking the permission alone does not take flame off; the reload is what checks
            // worn cosmetics again.
            alex.grant("skcosmetics.particle.flame", false);
            // The reload message is rewritten to prove the new settings file was read. The 6 is
            // one particle plus the three name colours and two chat colours that remain.
            String settings = h.read("lang/EN/settings.yml").replace("Reloaded - %count% cosmetics.", "Fresh: %count%");
            Harness.write(dir, "lang/EN/settings.yml", settings);
            Harness.write(dir, "lang/EN/cosmetics.yml", "particles:\n  flame: { particle: flame }\n");
            h.run(alex, "cosmetics reload");
            assertTrue(heard(alex, "Fresh: 6"));
            // Reload closes any open menu.
            assertNull(menu(alex).getHolder());
            assertTrue(heard(alex, "flame was taken off - it is no longer unlocked"));
            assertEquals("", h.trail(alex));
        }
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayUse() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            StandInPlayer mod = h.join("Mod", false);
            StandInPlayer ghost = h.join("Ghost", false);
            // A vanished player is left out of another player's name completions, but the console
            // still sees him.
            ghost.setVanished(true);
            mod.grant("skcosmetics.admin", true);
            alex.grant("skcosmetics.name.gold", true);
            // A plain player is offered only the player subcommands, and equip offers only what he
            // may wear.
            assertEquals(List.of("particles", "names", "chat", "equip", "remove"), h.server.complete(alex, "cosmetics "));
            assertEquals(List.of("name.gold"), h.server.complete(alex, "cosm equip "));
            assertEquals(List.of("all", "particle", "name", "chat"), h.server.complete(alex, "cosmetics off "));
            // With skcosmetics.admin, the admin subcommands, player names and cosmetic ids are
            // offered, filtered by the typed prefix.
            assertEquals(List.of("unlock"), h.server.complete(mod, "cosmetics unl"));
            assertEquals(Set.of("Alex", "Mod"), Set.copyOf(h.server.complete(mod, "cosmetics lock ")));
            assertEquals(Set.of("Alex", "Mod", "Ghost"), Set.copyOf(h.server.complete(h.server.console(), "cosmetics clear ")));
            assertEquals(List.of("chat.aqua"), h.server.complete(mod, "cosmetics unlock Alex chat.a"));
            // Without admin rights, unlock completes to nothing.
            assertEquals(List.of(), h.server.complete(alex, "cosmetics unlock "));
        }
    }

    @Test
    void particlesAreDrawnOnATimerAndOnlyForVisibleWearers() throws Exception {
        // World_Nether is written in other case than the world world_nether, and the last hiding
        // case still expects no particles there.
        Harness.write(dir, "lang/EN/settings.yml", "particles:\n  disabled-worlds: [World_Nether]\n");
        try (Harness h = Harness.start(dir)) {
            StandInWorld world = h.server.world("world");
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.particle.*", true);
            h.run(alex, "cosmetics equip flame");
            // Standing still spawns nothing over twelve ticks. After a move one flame appears
            // within three ticks.
            h.ticks(12);
            assertEquals(List.of(), world.spawned());
            alex.move(new Location(world, 3, 64, 3));
            h.ticks(3);
            assertEquals(1, world.spawned().size());
            assertEquals(0.5, world.spawned().get(0).x());
            assertEquals(Particle.FLAME, world.spawned().get(0).particle());

            // Halo spawns six particles within three ticks, 2.15 above the player's feet.
            h.run(alex, "cosmetics equip halo");
            world.spawned().clear();
            h.ticks(3);
            assertEquals(6, world.spawned().size());
            assertEquals(64 + 2.15, world.spawned().get(0).y(), 1e-9);

            // Each way of hiding the wearer starts from the same visible state, restored before
            // every run, and must leave both worlds without particles for six ticks.
            for (Runnable hide : List.<Runnable>of(() -> alex.setGameMode(GameMode.SPECTATOR), () -> alex.setVanished(true),
                    () -> alex.setInvisible(true), () -> alex.setDead(true),
                    () -> alex.move(new Location(h.server.world("world_nether"), 0, 64, 0)))) {
                alex.setGameMode(GameMode.SURVIVAL);
                alex.setVanished(false);
                alex.setInvisible(false);
                alex.setDead(false);
                alex.move(new Location(world, 3, 64, 3));
                hide.run();
                world.spawned().clear();
                h.server.world("world_nether").spawned().clear();
                h.ticks(6);
                assertEquals(List.of(), world.spawned());
                assertEquals(List.of(), h.server.world("world_nether").spawned());
            }
        }
    }

    @Test
    void nameColoursGoToTheTabListUnlessTabOwnsIt() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.name.*", true);
            // Rainbow changes the tab name over time, while its plain text stays Alex.
            h.run(alex, "cosmetics equip rainbow");
            String first = alex.getPlayerListName();
            assertNotEquals("Alex", first);
            assertEquals("Alex", Harness.plain(first));
            h.await(() -> !alex.getPlayerListName().equals(first));
            // Stopping the server puts the plain name back.
            h.server.stop();
            assertEquals("Alex", alex.getPlayerListName());
        }
        // With TAB reported, the tab list name is left alone and the log says why.
        try (Harness h = Harness.start(dir, "TAB")) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.name.*", true);
            h.run(alex, "cosmetics equip gold");
            assertEquals("Alex", alex.getPlayerListName());
            assertTrue(h.logged("TAB is installed and owns the tab list"));
        }
    }

    @Test
    void chatLinesOfAWearerArePainted() throws Exception {
        // The same check runs on a server that reports Paper and on one that does not. The log
        // names which chat event was used.
        for (boolean paper : new boolean[] {true, false}) {
            Path folder = dir.resolve(paper ? "paper" : "spigot");
            try (Harness h = paper ? Harness.start(folder) : Harness.spigot(folder)) {
                StandInPlayer alex = h.join("Alex", false);
                alex.grant("skcosmetics.chat.aqua", true);
                h.run(alex, "cosmetics equip aqua");
                // A player with no chat colour keeps his line unchanged.
                assertEquals("hi", h.server.chat(h.join("Bea", false), "hi"));
                String line = h.server.chat(alex, "hi");
                assertNotEquals("hi", line);
                assertEquals("hi", Harness.plain(line));
                assertTrue(h.logged("coloured via " + (paper ? "AsyncChatEvent" : "AsyncPlayerChatEvent")));
            }
        }
        // With SKMsg reported, the line of a player granted aqua stays as typed, and the log says
        // SKMsg colours chat.
        try (Harness h = Harness.start(dir.resolve("skmsg"), "SKMsg")) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.chat.aqua", true);
            assertEquals("hi", h.server.chat(alex, "hi"));
            assertTrue(h.logged("SKMsg is installed and colours chat"));
        }
    }

    @Test
    void placeholdersAnswerAndFillMenuTexts() throws Exception {
        try (Harness h = Harness.start(dir, "PlaceholderAPI")) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.name.gold", true);
            alex.grant("skcosmetics.chat.ocean", true);
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            h.run(alex, "cosmetics equip flame");
            h.run(alex, "cosmetics equip gold");
            h.run(alex, "cosmetics equip ocean");
            // Every placeholder of the expansion is checked in one line. An unknown one such as
            // nope is left as written.
            String all = "%skcosmetics_name%|%skcosmetics_name_tag%|%skcosmetics_namecolor%|%skcosmetics_namecolor_id%|"
                    + "%skcosmetics_trail%|%skcosmetics_trail_id%|%skcosmetics_chatcolor_id%|%skcosmetics_chatcolor_code%|"
                    + "%skcosmetics_chatcolor_tag%|%skcosmetics_unlocked_count%|%skcosmetics_total%|%skcosmetics_nope%";
            // Unlocked count 3 covers flame stored, plus gold and ocean granted. The total of 9 is
            // four particles, three name colours and two chat colours.
            assertEquals("§x§F§F§A§A§0§0Alex|<color:#FFAA00>Alex</color>|§x§F§F§A§A§0§0|gold|§6Flame Trail|flame|ocean|"
                    + "&#00C6FF&o|<gradient:#00C6FF:#0072FF><italic>|3|9|%skcosmetics_nope%",
                    PlaceholderAPI.setPlaceholders(alex, all));
            assertTrue(PlaceholderAPI.setPlaceholders(alex, "%skcosmetics_chatcolor%").endsWith("n"));

            // The particles button name is given a placeholder, to show that menu texts pass
            // through PlaceholderAPI. With menus.placeholderapi false the token stays as written.
            String menu = h.read("lang/EN/menu-cosmetics.yml").replace("\"&6Particles\"", "\"&6Particles %skcosmetics_trail_id%\"");
            Harness.write(dir, "lang/EN/menu-cosmetics.yml", menu);
            h.run(h.server.console(), "cosmetics reload");
            h.run(alex, "cosmetics");
            assertEquals("Particles flame", name(menu(alex).getItem(11)));
            Harness.write(dir, "config.yml", "language: EN\nmenus:\n  placeholderapi: false\n");
            h.run(alex, "cosmetics");
            assertEquals("Particles %skcosmetics_trail_id%", name(menu(alex).getItem(11)));
        }
    }

    @Test
    void permissionsAreRegisteredAndUnlock() throws Exception {
        try (Harness h = Harness.start(dir)) {
            // The name wildcard's children are exactly the three shipped name colours.
            assertEquals(Set.of("skcosmetics.name.gold", "skcosmetics.name.sunset", "skcosmetics.name.rainbow"),
                    h.server.getPermission("skcosmetics.name.*").getChildren().keySet());
            StandInPlayer alex = h.join("Alex", true);
            // Even an operator lacks a cosmetic permission until it is granted.
            assertFalse(alex.hasPermission("skcosmetics.name.gold"));
            alex.grant("skcosmetics.name.*", true);
            assertTrue(alex.hasPermission("skcosmetics.name.gold"));
            h.run(alex, "cosmetics equip sunset");
            assertTrue(heard(alex, "You now wear"));
            // An unlock for an online player is given as a permission on the player's first
            // attachment.
            h.run(h.server.console(), "cosmetics unlock Alex chat.aqua");
            assertTrue(alex.attachments().get(0).getPermissions().get("skcosmetics.chat.aqua"));
        }
    }

    @Test
    void recordsAreKeptAcrossRestarts() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            // The unlock and the worn particle survive a restart through the data file in the same
            // folder.
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            h.run(alex, "cosmetics equip flame");
        }
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            assertEquals("flame", h.trail(alex));
            assertTrue(alex.hasPermission("skcosmetics.particle.flame"));
        }
    }

    @Test
    void configFilesKeepTheAdminsValuesAndSections() throws Exception {
        // Three files are written before the start: a settings.yml in the old top-level spot, a
        // cosmetics.yml with one particle, and a menu file with a YAML error.
        Harness.write(dir, "settings.yml", "prefix: '[Mine] '\n");
        Harness.write(dir, "lang/EN/cosmetics.yml", "particles:\n  mine: { particle: heart }\n");
        Harness.write(dir, "lang/EN/menu-category.yml", "menu: [broken\n");
        try (Harness h = Harness.start(dir)) {
            // The old file is moved into lang/EN with the admin's prefix kept, and missing keys
            // such as no-permission are added.
            assertTrue(h.logged("Moved settings.yml to lang/EN/settings.yml"));
            String settings = h.read("lang/EN/settings.yml");
            assertTrue(settings.contains("prefix: '[Mine] '"), settings);
            assertTrue(settings.contains("no-permission:"));
            assertTrue(h.logged("Added new options to lang/EN/settings.yml"));
            assertTrue(h.logged("SKCosmetics ready - 1 particles, 3 name colours, 2 chat colours"));
            // The file with the YAML error is left untouched and reported, and the category menu
            // still opens.
            assertEquals("menu: [broken\n", h.read("lang/EN/menu-category.yml"));
            assertTrue(h.logged("lang/EN/menu-category.yml has a YAML error"));
            StandInPlayer alex = h.join("Alex", false);
            h.run(alex, "cosmetics particles");
            assertEquals("Particles (1/1)", title(alex));
            h.run(alex, "cosmetics bogus");
            // The kept prefix starts the last message Alex got after an unknown subcommand.
            assertTrue(Harness.said(alex).get(Harness.said(alex).size() - 1).startsWith("[Mine] "));
        }
        Path other = dir.resolve("de");
        // A language with no shipped translation falls back to English text, written under
        // lang/DE.
        Harness.write(other, "config.yml", "language: DE\n");
        try (Harness h = Harness.start(other)) {
            assertTrue(h.logged("No DE translation shipped with this plugin - using English."));
            assertTrue(Files.isRegularFile(other.resolve("plugins/SKCosmetics/lang/DE/settings.yml")));
            // A key taken out while the server runs comes back on the next reload.
            Harness.write(other, "lang/DE/settings.yml", h.read("lang/DE/settings.yml").replace("none-word: None\n", ""));
            h.run(h.server.console(), "cosmetics reload");
            assertTrue(h.read("lang/DE/settings.yml").contains("none-word: None"));
        }
    }

    @Test
    void joiningAppliesTheRecordAndQuittingDropsIt() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            alex.grant("skcosmetics.name.gold", true);
            alex.grant("skcosmetics.particle.flame", true);
            h.run(alex, "cosmetics equip gold");
            h.run(alex, "cosmetics equip flame");
            // Once the store has settled after the quit, Alex's record is no longer cached.
            h.server.quit(alex);
            h.settle();
            assertFalse(h.loaded(alex.getUniqueId()));

            // Alex rejoins with only gold granted again. The stored flame is taken off with a
            // message, while gold goes back onto the tab name.
            StandInPlayer back = h.server.join("Alex", false);
            back.grant("skcosmetics.name.gold", true);
            h.await(() -> heard(back, "Flame Trail was taken off"));
            assertEquals("§x§F§F§A§A§0§0Alex", back.getPlayerListName());
        }
    }

    @Test
    void soundsPlayForMenusAndOutcomes() throws Exception {
        try (Harness h = Harness.start(dir)) {
            StandInPlayer alex = h.join("Alex", false);
            h.run(alex, "cosmetics");
            h.click(alex, 11);
            h.click(alex, 10);
            h.run(h.server.console(), "cosmetics unlock Alex flame");
            h.run(alex, "cosmetics equip flame");
            h.run(alex, "cosmetics remove particle");
            // Sounds in the order the actions happen: the menu opens, two clicks, the refusal of
            // locked flame, the unlock, equipping and removing.
            assertEquals(List.of("block.chest.open", "ui.button.click", "ui.button.click", "entity.villager.no",
                    "entity.player.levelup", "entity.experience_orb.pickup", "item.armor.equip_leather"), alex.sounds());
            // Shift-clicks and drags in a menu are cancelled, so the pane in slot 0 stays where it
            // is.
            assertTrue(h.server.click(alex, 0, ClickType.SHIFT_LEFT).isCancelled());
            ItemStack pane = menu(alex).getItem(0);
            assertNotNull(pane);
            assertTrue(h.server.drag(alex, Set.of(1)).isCancelled());
        }
    }
}
