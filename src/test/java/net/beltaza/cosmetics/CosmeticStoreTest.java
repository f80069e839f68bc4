/*
 * Drives CosmeticStore against Memory, a Storage that keeps records in a map, to check three
 * cases. These are a write that fails, a change to a player whose record is not loaded, and a
 * lookup by the stored player name. The store answers through callbacks from its own worker, so
 * each test completes a CompletableFuture in the callback and waits at most five seconds on it.
 * The store's owner is a plugin named Owner, taken from a StandInServer.
 */
package net.beltaza.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.beltaza.cosmetics.lib.storage.Storage;

import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class CosmeticStoreTest {

    private static final UUID ALEX = UUID.fromString("6f1c7a7e-0000-4000-8000-000000000001");

    /** Records in memory; writes fail while {@code failing} is set. */
    private static final class Memory implements Storage {
        /**
         * Keyed by record key alone; the namespace is ignored. LinkedHashMap keeps insertion order
         * for readAll.
         */
        final Map<String, Map<String, String>> records = new LinkedHashMap<>();
        /**
         * Volatile because the test thread flips it while the store's worker reads it inside
         * write.
         */
        volatile boolean failing;

        /**
         * Returns a copy, so the store cannot change what the test later inspects; a missing key
         * gives an empty map.
         */
        @Override public synchronized Map<String, String> read(String namespace, String key) {
            return new HashMap<>(records.getOrDefault(key, Map.of()));
        }

        /**
         * Throws before storing, so a failed write leaves records exactly as it was.
         */
        @Override public synchronized void write(String namespace, String key, Map<String, String> fields) {
            if (failing) throw new IllegalStateException("disk full");
            records.put(key, new HashMap<>(fields));
        }

        @Override public synchronized Map<String, Map<String, String>> readAll(String namespace) {
            return new LinkedHashMap<>(records);
        }

        @Override public void flush() { }

        @Override public void close() { }
    }

    private final Memory memory = new Memory();

    private CosmeticStore store(Path dir) {
        Plugin plugin = new StandInServer(dir.toFile(), true, null, "Owner").getPlugin("Owner");
        return new CosmeticStore(plugin, memory);
    }

    /**
     * Turns the callback-style load into a blocking call that fails after five seconds.
     */
    private static CosmeticRecord loaded(CosmeticStore store, UUID uuid) throws Exception {
        CompletableFuture<CosmeticRecord> done = new CompletableFuture<>();
        store.load(uuid, done::complete);
        return done.get(5, TimeUnit.SECONDS);
    }

    @Test
    void aFailedWriteIsWrittenAgainOnShutdown(@TempDir Path dir) throws Exception {
        CosmeticStore store = store(dir);
        // Joined followed by a load puts Alex in the cache, so the update below changes a loaded
        // record.
        store.joined(ALEX);
        loaded(store, ALEX);
        memory.failing = true;
        store.update(ALEX, record -> record.withUnlocked("particle.flame", true), null);
        // Queued behind the failing write, so it is over once this answers.
        loaded(store, ALEX);
        // The failed write stored nothing at all.
        assertTrue(memory.records.isEmpty());
        memory.failing = false;
        // Shutdown is expected to write the change again now that writes succeed. The change shows
        // up in the unlocked field.
        store.shutdown();
        assertEquals("particle.flame", memory.records.get(ALEX.toString()).get("unlocked"));
    }

    @Test
    void anUnloadedRecordIsReadCleanedAndChanged(@TempDir Path dir) throws Exception {
        // The stored list mixes case, has a blank entry and repeats particle.flame in two
        // spellings. The expected set shows these are lowercased, trimmed, dropped when blank and
        // merged.
        memory.records.put(ALEX.toString(), Map.of("unlocked", "Particle.Flame, name.gold,,particle.flame", "player", "Alex"));
        CosmeticStore store = store(dir);
        CompletableFuture<CosmeticRecord> saved = new CompletableFuture<>();
        // No joined call here, so the update has to read Alex from storage, change him and save
        // him.
        store.update(ALEX, record -> record.withEquipped(Category.NAME, "gold"), saved::complete);
        CosmeticRecord record = saved.get(5, TimeUnit.SECONDS);
        assertEquals(Set.of("particle.flame", "name.gold"), record.unlocked());
        // The equipped name colour is saved under the field name-color.
        assertEquals("gold", memory.records.get(ALEX.toString()).get("name-color"));
        // Updating a player who is not loaded does not leave him in the cache.
        assertEquals(null, store.cached(ALEX));
    }

    @Test
    void findByNameIgnoresCaseAndSkipsBrokenKeys(@TempDir Path dir) throws Exception {
        // A key that is not a UUID comes first in the map and has to be skipped rather than end
        // the search.
        memory.records.put("not-a-uuid", Map.of("player", "Alex"));
        memory.records.put(ALEX.toString(), Map.of("player", "alex"));
        CosmeticStore store = store(dir);
        CompletableFuture<UUID> found = new CompletableFuture<>();
        // The query ALEX in capitals finds the stored name alex.
        store.findByName("ALEX", found::complete);
        assertEquals(ALEX, found.get(5, TimeUnit.SECONDS));
        CompletableFuture<UUID> missing = new CompletableFuture<>();
        // A name that no record holds completes with null.
        store.findByName("Bea", missing::complete);
        assertEquals(null, missing.get(5, TimeUnit.SECONDS));
    }
}
