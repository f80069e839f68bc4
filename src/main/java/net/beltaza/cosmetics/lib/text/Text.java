package net.beltaza.cosmetics.lib.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** Placeholders and colour codes in the texts an admin writes. */
public final class Text {

    /** {@code &#RRGGBB} - a hex colour in the admin's shorthand. */
    private static final Pattern HEX = Pattern.compile("&#([0-9A-Fa-f]{6})");
    /** {@code &a}, {@code &l}, {@code &r} - a vanilla colour or format code. */
    private static final Pattern CODE = Pattern.compile("&([0-9A-Fa-fK-Ok-oRr])");
    /** Every code, hex first so its parts are not taken one by one. */
    private static final Pattern ANY_CODE = Pattern.compile(
            "[§&][xX]([§&][0-9A-Fa-f]){6}|&#[0-9A-Fa-f]{6}|[§&][0-9A-Fa-fK-Ok-oRrXx]");

    private Text() { }

    /** Replaces every {@code %key%} that has a value; other text and unknown tokens stay as written. */
    public static String apply(String template, Map<String, String> values) {
        if (template == null) return "";
        if (values.isEmpty() || template.indexOf('%') < 0) return template;
        StringBuilder out = new StringBuilder(template.length());
        int from = 0;
        while (true) {
            int open = template.indexOf('%', from);
            int close = open < 0 ? -1 : template.indexOf('%', open + 1);
            if (close < 0) break;
            String value = values.get(template.substring(open + 1, close));
            if (value != null) {
                out.append(template, from, open).append(value);
                from = close + 1;
            } else {
                // An unknown token stays; its closing '%' may open the next one, as in "50%%name%".
                out.append(template, from, close);
                from = close;
            }
        }
        return out.append(template, from, template.length()).toString();
    }

    /** {@code &} codes and {@code &#RRGGBB} as the {@code §} codes the client reads. */
    public static String chat(String text) {
        if (text == null) return "";
        // Hex is written out as §x§R§R§G§G§B§B, the form Gradient writes too.
        String hex = HEX.matcher(text).replaceAll(match -> {
            StringBuilder code = new StringBuilder("§x");
            for (char digit : match.group(1).toCharArray()) code.append('§').append(digit);
            return code.toString();
        });
        return CODE.matcher(hex).replaceAll(match -> "§" + match.group(1).toLowerCase(Locale.ROOT));
    }

    /** The text without any colour or format code, {@code §} or {@code &}, hex included. */
    public static String strip(String text) {
        return text == null ? "" : ANY_CODE.matcher(text).replaceAll("");
    }

    /**
     * Like {@link #chat} for an item's name: the leading reset stops the client from showing it in
     * its default italic, so it looks as written.
     */
    public static String item(String text) {
        return text == null || text.isEmpty() ? "" : "§r" + chat(text);
    }

    /** {@link #item} for every lore line. */
    public static List<String> lore(List<String> lines) {
        List<String> out = new ArrayList<>(lines.size());
        for (String line : lines) out.add(item(line));
        return out;
    }
}
