package net.beltaza.cosmetics;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.logging.Level;

import net.beltaza.cosmetics.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * Access to the cosmetic records — every storage call runs on one worker thread.
 *
 * <p>Records of online players are kept in a cache. Every result of a read carries the generation it was issued
 * under, and it is cached only if that is still the current one and the player is still online, so a player who
 * left does not turn up in the cache again. Records whose write failed are kept and written again on shutdown,
 * after which the storage is closed.
 */
final class CosmeticStore {

    /**
     * Namespace of every record in the storage; each record is keyed by the player's UUID as text.
     */
    static final String NS = "cosmetic-players";

    /**
     * Field names of a stored record; renaming one leaves records already stored under the old
     * name unread.
     */
    private static final String F_PARTICLE = "particle";
    private static final String F_NAME = "name-color";
    private static final String F_CHAT = "chat-color";
    private static final String F_UNLOCKED = "unlocked";
    private static final String F_PLAYER = "player";

    private final Plugin plugin;
    private final Storage storage;
    private final Map<UUID, CosmeticRecord> cache = new ConcurrentHashMap<>();
    private final Map<UUID, AtomicLong> generation = new ConcurrentHashMap<>();
    private final Set<UUID> online = ConcurrentHashMap.newKeySet();

    /** Records whose write failed, written again on shutdown — normally empty. */
    private final Map<UUID, CosmeticRecord> failed = new ConcurrentHashMap<>();

    /**
     * A single thread runs storage calls in submission order, so a later write for a player never
     * overtakes an earlier one.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            task -> new Thread(task, "SKCosmetics-Storage"));

    CosmeticStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** Das bereits geholte Profil — oder {@code null}, wenn es nicht im Speicher liegt. */
    CosmeticRecord cached(UUID uuid) {
        // Null is answered here because ConcurrentHashMap rejects null keys.
        return uuid == null ? null : cache.get(uuid);
    }

    private long gen(UUID uuid) {
        // A player without a counter starts at generation 0.
        return generation.computeIfAbsent(uuid, key -> new AtomicLong()).get();
    }

    /**
     * Called after every cached change, so a read issued before the change no longer matches and
     * cannot cache its older state.
     */
    private void bump(UUID uuid) {
        generation.computeIfAbsent(uuid, key -> new AtomicLong()).incrementAndGet();
    }

    /** Wird beim Beitritt gesetzt: Ab jetzt darf ein gelesenes Profil in den Cache. */
    void joined(UUID uuid) {
        // A read that completes after this call may cache its record, even if it was issued before
        // the join.
        online.add(uuid);
    }

    /** Gibt Cache und Markierung sofort frei. */
    void quit(UUID uuid) {
        online.remove(uuid);
        cache.remove(uuid);
        generation.remove(uuid);
    }

    /**
     * Liest ein Profil auf dem Worker.
     *
     * @param consumer wird mit dem Profil aus dem Cache gerufen, sonst mit dem gelesenen.
     */
    void load(UUID uuid, Consumer<CosmeticRecord> consumer) {
        // Taken on the calling thread before the read is queued; the worker compares it after
        // reading.
        final long gen = gen(uuid);
        submit(() -> {
            CosmeticRecord record = read(uuid);
            // putIfAbsent lets a record cached in the meantime, possibly already changed, win over
            // the freshly read one.
            if (online.contains(uuid) && gen(uuid) == gen) cache.putIfAbsent(uuid, record);
            // The consumer gets the cached record when there is one, so it sees changes made while
            // the read was queued. It runs on the worker thread.
            if (consumer != null) consumer.accept(cache.getOrDefault(uuid, record));
        }, "read the cosmetics of " + uuid);
    }

    /**
     * Ändert ein Profil. Liegt es im Cache, geschieht das sofort und nur das Schreiben läuft auf dem Worker;
     * sonst wird es dort erst gelesen.
     *
     * @param consumer wird gerufen, sobald das Profil geschrieben ist; schlägt das Schreiben fehl, schreibt der
     *                 Stopp es nach.
     * @return das geänderte Profil; {@code null} heißt, sein alter Stand wird erst geholt und {@code consumer}
     *         liefert das Ergebnis.
     */
    CosmeticRecord update(UUID uuid, UnaryOperator<CosmeticRecord> changes,
                          Consumer<CosmeticRecord> consumer) {
        // A one-element array, because the lambda below cannot assign a local variable.
        CosmeticRecord[] result = new CosmeticRecord[1];
        // Applied under the map's lock for this key, so concurrent updates of a cached player are
        // not lost. If changes returns null, the map removes the entry and the read path below
        // runs.
        cache.computeIfPresent(uuid, (key, current) -> result[0] = changes.apply(current));
        if (result[0] != null) {
            bump(uuid);
            final CosmeticRecord record = result[0];
            submit(() -> {
                CosmeticRecord saved = write(uuid, record);
                if (consumer != null) consumer.accept(saved);
            }, "save the cosmetics of " + uuid + " - they are written again on shutdown");
            return record;
        }
        submit(() -> {
            CosmeticRecord changed = changes.apply(read(uuid));
            // A load may have cached the player while this task read storage, so the change is
            // applied to that cached copy too and the write keeps it.
            if (online.contains(uuid)) cache.computeIfPresent(uuid, (key, current) -> changes.apply(current));
            CosmeticRecord saved = write(uuid, changed);
            if (consumer != null) consumer.accept(saved);
        }, "change the cosmetics of " + uuid);
        return null;
    }

    /**
     * Schreibt den Cache-Stand von {@code uuid}, sonst {@code fallback}. Schlägt das fehl, bleibt der Stand
     * vorgemerkt — der Stopp schreibt ihn nach.
     */
    private CosmeticRecord write(UUID uuid, CosmeticRecord fallback) {
        // The cached state is the newest, so it is written in preference to the record handed in.
        CosmeticRecord record = cache.getOrDefault(uuid, fallback);
        try {
            storage.write(NS, uuid.toString(), fields(record));
            storage.flush();
            // A successful write supersedes an earlier failed one for this player.
            failed.remove(uuid);
            return record;
        } catch (RuntimeException e) {
            // Keep the record so that shutdown writes it again.
            failed.put(uuid, record);
            // Rethrown so that submit logs it and the caller's consumer is not called.
            throw e;
        }
    }

    /** Sucht den Spieler, der unter diesem Namen (Groß-/Kleinschreibung egal) geführt wurde. */
    void findByName(String playerName, Consumer<UUID> consumer) {
        submit(() -> {
            // Case is ignored with Locale.ROOT on both sides. Records without a player field count
            // as "", so an empty name matches them.
            String wanted = playerName.toLowerCase(Locale.ROOT);
            UUID match = null;
            for (Map.Entry<String, Map<String, String>> entry : storage.readAll(NS).entrySet()) {
                String name = entry.getValue().getOrDefault(F_PLAYER, "");
                if (!name.toLowerCase(Locale.ROOT).equals(wanted)) continue;
                try {
                    // The first record with this name and a valid UUID key wins, and malformed
                    // keys are skipped. No match passes null to the consumer on the worker thread.
                    match = UUID.fromString(entry.getKey());
                } catch (IllegalArgumentException broken) {
                    continue;
                }
                break;
            }
            consumer.accept(match);
        }, "look up the cosmetics of " + playerName);
    }

    /** Liest ein Profil aus den Feldern des Speichers — keine Felder heißt: leeres Profil. */
    private CosmeticRecord read(UUID uuid) {
        Map<String, String> fields = storage.read(NS, uuid.toString());
        if (fields.isEmpty()) return CosmeticRecord.EMPTY;

        Set<String> unlocked = new TreeSet<>();
        // Stored as a comma list. Parts are trimmed and lower-cased, empty ones are dropped, and
        // duplicates merge in sorted order: "Fire, ice,,fire" gives [fire, ice].
        for (String part : fields.getOrDefault(F_UNLOCKED, "").split(",")) {
            String key = part.trim().toLowerCase(Locale.ROOT);
            if (!key.isEmpty()) unlocked.add(key);
        }
        return new CosmeticRecord(fields.get(F_PARTICLE), fields.get(F_NAME), fields.get(F_CHAT),
                unlocked, fields.get(F_PLAYER));
    }

    private static Map<String, String> fields(CosmeticRecord record) {
        Map<String, String> fields = new HashMap<>();
        fields.put(F_PARTICLE, record.particle());
        fields.put(F_NAME, record.name());
        fields.put(F_CHAT, record.chat());
        // Joined with commas, the form that read() splits again.
        fields.put(F_UNLOCKED, String.join(",", record.unlocked()));
        fields.put(F_PLAYER, record.playerName());
        return fields;
    }

    private void submit(Runnable task, String action) {
        try {
            // Any RuntimeException from the task is logged with the action text, and the worker
            // thread keeps running.
            worker.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    plugin.getLogger().log(Level.WARNING, "Could not " + action, e);
                }
            });
        } catch (RejectedExecutionException stopped) {
            // After shutdown() the executor rejects new tasks; they are dropped with a warning and
            // their consumer is never called.
            plugin.getLogger().warning("Could not " + action + ": the plugin is shutting down.");
        }
    }

    /** Wartet höchstens 5 s auf den Worker, schreibt fehlgeschlagene Profile nach und schließt den Speicher. */
    void shutdown() {
        // Order matters: queued writes finish first, then failed records are written and flushed
        // once, and only then is the storage closed.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Cosmetic records did not finish saving within 5s.");
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag; the failed records are still written below.
            Thread.currentThread().interrupt();
        }

        // Write again what failed on the worker; one failing write must not lose the other records.
        for (Map.Entry<UUID, CosmeticRecord> pending : failed.entrySet()) {
            try {
                storage.write(NS, pending.getKey().toString(), fields(pending.getValue()));
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Cosmetics of " + pending.getValue().playerName()
                        + " (" + pending.getKey() + ") could not be saved", e);
            }
        }
        try {
            storage.flush();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not write the cosmetic records on shutdown", e);
        }
        storage.close();
    }
}
