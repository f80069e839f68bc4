package net.beltaza.cosmetics;

import java.util.Locale;

/** The three kinds of cosmetic a player can wear. */
enum Category {

    /**
     * key forms permission nodes and stored full ids; section names the cosmetics.yml section.
     * Renaming either breaks stored ids and granted permissions.
     */
    PARTICLE("particle", "particles"),
    NAME("name", "name-colors"),
    CHAT("chat", "chat-colors");

    private final String key;
    private final String section;

    Category(String key, String section) {
        this.key = key;
        this.section = section;
    }

    /** As written in permissions and commands. */
    String key() { return key; }

    /** The matching section in {@code cosmetics.yml}. */
    String section() { return section; }

    /** {@code skcosmetics.particle.*} - one wildcard per category. */
    String wildcard() { return "skcosmetics." + key + ".*"; }

    /** Accepts the singular, the plural and a few aliases. */
    static Category parse(String raw) {
        if (raw == null) return null;
        // Locale.ROOT keeps case folding the same on every server. An unknown word gives null, not
        // a default category.
        return switch (raw.toLowerCase(Locale.ROOT)) {
            case "particle", "particles", "trail", "trails", "aura", "auras" -> PARTICLE;
            case "name", "names", "namecolor", "namecolors", "namecolour", "namecolours" -> NAME;
            case "chat", "chats", "chatcolor", "chatcolors", "chatcolour", "chatcolours" -> CHAT;
            default -> null;
        };
    }
}
