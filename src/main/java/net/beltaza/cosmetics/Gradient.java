package net.beltaza.cosmetics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Color;

/**
 * Farbverlaeufe — Hex-Farben lesen, als MiniMessage- oder Legacy-Code ausgeben und Text Zeichen fuer Zeichen
 * einfaerben. Gemischt wird linear in RGB.
 */
final class Gradient {

    private Gradient() { }

    /** Eine RGB-Farbe. */
    record Rgb(int r, int g, int b) {

        /** Legacy-Farbcode als {@code §x§R§R§G§G§B§B}. */
        String legacy() {
            // Capacity 14 holds "§x" plus six "§"-digit pairs. Rgb(255, 134, 0) gives
            // "§x§F§F§8§6§0§0".
            StringBuilder code = new StringBuilder(14).append('§').append('x');
            for (char digit : hex().toCharArray()) code.append('§').append(digit);
            return code.toString();
        }

        /** Hex-Ziffern {@code RRGGBB}, gross geschrieben. */
        String hex() {
            // %02X pads each channel to two digits, so 10 becomes "0A", not "A".
            return String.format(Locale.ROOT, "%02X%02X%02X", r, g, b);
        }

        Color color() {
            return Color.fromRGB(r, g, b);
        }
    }

    /* ------------------------------- Parsen ------------------------------- */

    private static final Pattern HEX = Pattern.compile("^(?:&?#)?([0-9a-fA-F]{6})$");

    /** Liest {@code RRGGBB}, {@code #RRGGBB} oder {@code &#RRGGBB} — sonst {@code null}. */
    static Rgb parse(String color) {
        if (color == null) return null;
        // Surrounding spaces are accepted; "&" without "#" is not.
        Matcher matcher = HEX.matcher(color.trim());
        if (!matcher.matches()) return null;

        // Six hex digits always fit an int. The shift binds tighter than &, so "FF8600" gives r
        // 255, g 134, b 0.
        int rgb = Integer.parseInt(matcher.group(1), 16);
        return new Rgb(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
    }

    /* ------------------------------ MiniMessage --------------------------- */

    /** Oeffnende MiniMessage-Tags: Farbe (oder Verlauf), danach die Schriftschnitte. */
    static String miniMessage(List<Rgb> stops, String formats) {
        StringBuilder vorn = new StringBuilder();
        for (String tag : tags(stops, formats)) vorn.append('<').append(tag).append('>');
        return vorn.toString();
    }

    /**
     * Wickelt einen Namen: Tags vorn, der Name mit maskiertem {@code <} (damit kein Spieler-Name zum Tag wird),
     * dahinter die schliessenden Tags in umgekehrter Reihenfolge.
     */
    static String miniMessage(String name, List<Rgb> stops, String formats) {
        List<String> tags = tags(stops, formats);

        StringBuilder out = new StringBuilder();
        for (String tag : tags) out.append('<').append(tag).append('>');
        // Escaping "<" keeps a player name from opening a tag.
        out.append(name == null ? "" : name.replace("<", "\\<"));

        for (int i = tags.size() - 1; i >= 0; i--) {
            String tag = tags.get(i);
            // Closing tags drop their arguments: "gradient:#FF0000:#0000FF" closes as
            // "</gradient>".
            int argumentenAb = tag.indexOf(':');
            out.append("</").append(argumentenAb < 0 ? tag : tag.substring(0, argumentenAb)).append('>');
        }
        return out.toString();
    }

    /* ------------------------------ Legacy-Text ---------------------------- */

    /**
     * Kurzcode mit {@code &}: der erste Farbton als Vanilla-Code ({@code &0}..{@code &f}), sonst {@code &#RRGGBB},
     * danach die Schriftschnitte mit {@code &} statt {@code §}.
     */
    static String ampersand(List<Rgb> stops, String formats) {
        StringBuilder code = new StringBuilder();
        if (stops != null && !stops.isEmpty()) {
            String hex = stops.get(0).hex();
            // Only an exact vanilla match uses the short code: "FFAA00" is index 6 and gives "&6",
            // while "FF8600" stays "&#FF8600". forDigit gives lower-case letters.
            int index = Arrays.asList(VANILLA).indexOf(hex);
            code.append('&').append(index >= 0 ? Character.forDigit(index, 16) : "#" + hex);
        }
        // formats is expected as §-codes, the form style() returns.
        if (formats != null) code.append(formats.replace('§', '&'));
        return code.toString();
    }

    /** Die 16 Vanilla-Farben in der Reihenfolge ihrer Codes {@code 0}..{@code f}. */
    private static final String[] VANILLA = {"000000", "0000AA", "00AA00", "00AAAA",
            "AA0000", "AA00AA", "FFAA00", "AAAAAA", "555555", "5555FF",
            "55FF55", "55FFFF", "FF5555", "FF55FF", "FFFF55", "FFFFFF"};

    /* -------------------------- Reines MiniMessage ---------------------- */

    private static List<String> tags(List<Rgb> stops, String formats) {
        List<String> tags = new ArrayList<>();

        // Ein Farbton ist kein Verlauf: er wird auch so geschrieben
        if (stops != null && stops.size() == 1) {
            // One stop gives a plain color tag and more give a gradient. No stops means no color
            // tag.
            tags.add("color:#" + stops.get(0).hex());
        } else if (stops != null && stops.size() > 1) {
            StringBuilder gradient = new StringBuilder("gradient");
            for (Rgb stop : stops) gradient.append(":#").append(stop.hex());
            tags.add(gradient.toString());
        }

        if (formats != null) {
            // Other characters, "§" included, are skipped, so "§l§o" and "lo" give the same tags.
            for (char format : formats.toLowerCase(Locale.ROOT).toCharArray()) {
                switch (format) {
                    case 'k' -> tags.add("obfuscated");
                    case 'l' -> tags.add("bold");
                    case 'm' -> tags.add("strikethrough");
                    case 'n' -> tags.add("underlined");
                    case 'o' -> tags.add("italic");
                    default -> { }
                }
            }
        }
        return tags;
    }

    /* ------------------------------- Codes ------------------------------ */

    /** Die Schriftschnitte aus {@code &}- oder {@code §}-Codes, jeder einmal, als {@code §}-Codes. */
    static String style(String codes) {
        if (codes == null || codes.isEmpty()) return "";

        StringBuilder schnitte = new StringBuilder();
        // The i + 1 bound ignores a trailing "&" or "§" that has no code character after it.
        for (int i = 0; i + 1 < codes.length(); i++) {
            char zeichen = codes.charAt(i);
            if (zeichen == '&' || zeichen == '§') {
                char kennung = Character.toLowerCase(codes.charAt(i + 1));
                // Color and reset codes are dropped, and each style is kept once: "&l&L§o&c" gives
                // "§l§o".
                if (istSchrift(kennung) && schnitte.indexOf("§" + kennung) < 0) schnitte.append('§').append(kennung);
                // Skips the code character just read.
                i++;
            }
        }
        return schnitte.toString();
    }

    private static boolean istFarbe(char zeichen) {
        // Lower-case only; callers lower-case the code first.
        return zeichen >= '0' && zeichen <= '9' || zeichen >= 'a' && zeichen <= 'f';
    }

    private static boolean istSchrift(char zeichen) {
        return zeichen >= 'k' && zeichen <= 'o';
    }

    /* ---------------------------- Farben mischen --------------------------- */
    private static Rgb mix(Rgb from, Rgb to, double t) {
        // t is clamped to 0..1 and channels are rounded: black to white at 0.5 gives 128 (127.5
        // rounded up).
        double at = Math.max(0, Math.min(1, t));
        return new Rgb(
                (int) Math.round(from.r() + (to.r() - from.r()) * at),
                (int) Math.round(from.g() + (to.g() - from.g()) * at),
                (int) Math.round(from.b() + (to.b() - from.b()) * at));
    }

    /** Farbton an der Stelle {@code fraction} (0..1) eines Verlaufs. Ein Farbton: derselbe, immer. */
    static Rgb at(List<Rgb> stops, double fraction) {
        if (stops.size() == 1) return stops.get(0);
        // Three stops at 0.75 give position 1.5, halfway between stop 1 and stop 2.
        double position = Math.max(0, Math.min(1, fraction)) * (stops.size() - 1);
        int below = (int) Math.floor(position);
        // A fraction of 1 lands exactly on the last stop, which has no successor to mix with.
        if (below >= stops.size() - 1) return stops.get(stops.size() - 1);
        return mix(stops.get(below), stops.get(below + 1), position - below);
    }

    /** Wie {@link #at}, aber im Kreis: der letzte Farbton geht lückenlos in den ersten über. */
    static Rgb around(List<Rgb> stops, double fraction) {
        if (stops.size() == 1) return stops.get(0);
        // Wraps any fraction, negative or above 1, into 0..1. Three stops at 0.9 give position
        // 2.7, which is 70% of the way from stop 2 back to stop 0.
        double position = (fraction - Math.floor(fraction)) * stops.size();
        // The modulo catches a position equal to the size, which rounding gives for a tiny
        // negative fraction.
        int below = (int) Math.floor(position) % stops.size();
        return mix(stops.get(below), stops.get((below + 1) % stops.size()), position - Math.floor(position));
    }

    /* ------------------------------- Einfaerben ------------------------------ */

    /**
     * Zeichnet {@code text} im Farbverlauf, Zeichen fuer Zeichen; vorhandene Farbcodes werden entfernt.
     *
     * @param stops   Verlaufsfarben; ein Eintrag bleibt einfarbig.
     * @param restore Schriftschnitte, die nach jedem Farbcode folgen und auf die §r zuruecksetzt.
     * @param offset  verschiebt den Anfang entlang des Verlaufs (nur bei {@code cyclic}).
     * @param cyclic  {@code true}: im Kreis interpoliert — der letzte Farbton geht lueckenlos in den ersten ueber.
     *                {@code false}: vom ersten bis zum letzten Farbton ueber den ganzen Text.
     */
    static String paint(String text, List<Rgb> stops, String restore, double offset, boolean cyclic) {
        // With nothing to paint, the text is returned unchanged, and null comes back as "".
        if (text == null || text.isEmpty() || stops == null || stops.isEmpty()) return text == null ? "" : text;

        String reset = restore == null ? "" : restore;
        // Counted like the loop below (code points, whitespace included), so the last visible
        // character reaches the last stop.
        int sichtbar = visibleLength(text);
        StringBuilder out = new StringBuilder(text.length() * 16 + 16);
        // Starts with restore. A legacy color code clears the styles before it, so they are
        // written again after every color code.
        StringBuilder aktiveSchnitte = new StringBuilder(reset);   // Schnitte, die nach jedem Farbcode folgen
        String aktuelleFarbe = null;
        int sicht = 0;

        for (int i = 0; i < text.length(); ) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                char kennung = Character.toLowerCase(text.charAt(i + 1));

                if (kennung == 'x') {                          // vorhandene Hex-Farbe — ueberspringen
                    // §x plus six digit pairs is 14 characters, clipped at the end of the text.
                    i += Math.min(14, text.length() - i);
                    continue;
                }
                if (istFarbe(kennung)) {                       // vorhandene Farbe — ueberspringen
                    i += 2;
                    continue;
                }
                if (kennung == 'r') {                          // §r setzt die Schnitte auf restore zurueck
                    aktiveSchnitte.setLength(0);
                    aktiveSchnitte.append(reset);
                    // Makes the next visible character write its color again, since §r cleared the
                    // color too.
                    aktuelleFarbe = null;
                    i += 2;
                    continue;
                }
                if (istSchrift(kennung)) {                     // Schriftschnitt uebernehmen und merken
                    if (aktiveSchnitte.indexOf("§" + kennung) < 0) aktiveSchnitte.append('§').append(kennung);
                    // Kept in place as well as remembered, so it still applies after the next
                    // color code.
                    out.append('§').append(kennung);
                    i += 2;
                    continue;
                }
            }

            int codePoint = text.codePointAt(i);
            // Whitespace gets no color code but still advances the position along the gradient.
            if (!Character.isWhitespace(codePoint)) {
                Rgb farbe = stops.size() == 1
                        ? stops.get(0)
                        : (cyclic
                        ? around(stops, (double) sicht / Math.max(1, sichtbar) + offset)
                        : at(stops, sichtbar <= 1 ? 0 : (double) sicht / (sichtbar - 1)));
                String code = farbe.legacy();
                // A code is written only when the color changes, so equal neighbours share one.
                if (!code.equals(aktuelleFarbe)) {
                    out.append(code).append(aktiveSchnitte);
                    aktuelleFarbe = code;
                }
            }
            out.appendCodePoint(codePoint);
            sicht++;
            i += Character.charCount(codePoint);
        }
        return out.toString();
    }

    /** Laenge ohne Farb- und Formatcodes. */
    static int visibleLength(String text) {
        int laenge = 0;
        for (int i = 0; i < text.length(); ) {
            if (text.charAt(i) == '§' && i + 1 < text.length()) {
                char kennung = Character.toLowerCase(text.charAt(i + 1));
                if (kennung == 'x') {
                    i += Math.min(14, text.length() - i);
                    continue;
                }
                // Must skip exactly what paint skips, or the gradient ends early or late. A "§"
                // before any other character counts as visible.
                if (istFarbe(kennung) || istSchrift(kennung) || kennung == 'r') {
                    i += 2;
                    continue;
                }
            }
            i += Character.charCount(text.codePointAt(i));
            laenge++;
        }
        return laenge;
    }

    /* ------------------------------ Listen parsen ----------------------- */

    /** Liest eine Liste von Farben — unlesbare werden unter {@code where} gemeldet und ausgelassen. */
    static List<Rgb> parseAll(List<String> raw, String where, Logger log) {
        List<Rgb> result = new ArrayList<>();
        for (String entry : raw) {
            Rgb stop = parse(entry);
            if (stop == null) {
                log.warning(where + ": '" + entry + "' is not a colour like #FF8600 - left out.");
            } else {
                result.add(stop);
            }
        }
        // An immutable copy, which is empty if no entry was readable.
        return List.copyOf(result);
    }
}
