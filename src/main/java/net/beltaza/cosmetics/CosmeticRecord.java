package net.beltaza.cosmetics;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

/**
 * Everything stored about one player - immutable; every change returns a new
 * record.
 */
record CosmeticRecord(

        /** The worn particle's id like {@code fire}, or "". */
        String particle,
        /** The worn name colour, or "". */
        String name,
        /** The worn chat colour, or "". */
        String chat,
        /** The unlocked cosmetic ids. */
        Set<String> unlocked,
        /** The last known player name, or "". */
        String playerName) {

    /**
     * Starting record for players with nothing stored. It can be shared because records never
     * change.
     */
    static final CosmeticRecord EMPTY = new CosmeticRecord("", "", "", Set.of(), "");

    /** No null fields and no shared mutable sets. */
    CosmeticRecord(String particle, String name, String chat, Set<String> unlocked, String playerName) {
        // Null becomes "", so callers test isEmpty() and never need a null check.
        this.particle = particle == null ? "" : particle;
        this.name = name == null ? "" : name;
        this.chat = chat == null ? "" : chat;
        // A sorted, unmodifiable copy of the given set.
        this.unlocked = unlocked == null ? Set.of() : Collections.unmodifiableSet(new TreeSet<>(unlocked));
        this.playerName = playerName == null ? "" : playerName;
    }

    /** The worn id in the given category. */
    String equipped(Category category) {
        return switch (category) {
            case PARTICLE -> particle;
            case NAME -> name;
            case CHAT -> chat;
        };
    }

    CosmeticRecord withEquipped(Category category, String id) {
        // A null id unequips, the same as "".
        String value = id == null ? "" : id;
        return switch (category) {
            case PARTICLE -> new CosmeticRecord(value, this.name, this.chat, unlocked, playerName);
            case NAME -> new CosmeticRecord(this.particle, value, this.chat, unlocked, playerName);
            case CHAT -> new CosmeticRecord(this.particle, this.name, value, unlocked, playerName);
        };
    }

    CosmeticRecord withoutEquipped() {
        // Clears the three worn slots but keeps the unlocks and the player name.
        return new CosmeticRecord("", "", "", unlocked, playerName);
    }

    CosmeticRecord withUnlocked(String id, boolean unlocked) {
        // Works on a copy, and the constructor copies and sorts again. Adding an id that is
        // already unlocked or removing one that is absent gives an equal record.
        Set<String> next = new TreeSet<>(this.unlocked);
        if (unlocked) next.add(id);
        else next.remove(id);
        return new CosmeticRecord(particle, name, chat, next, playerName);
    }

    CosmeticRecord withPlayerName(String playerName) {
        return new CosmeticRecord(particle, name, chat, unlocked, playerName);
    }
}
