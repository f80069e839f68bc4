// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit;

/**
 * Unlike Bukkit's Color, this stub keeps no alpha channel, so equality and hash use red, green and
 * blue only.
 */
public final class Color {

    public static final Color WHITE = fromRGB(255, 255, 255);

    private final int red;
    private final int green;
    private final int blue;

    private Color(int red, int green, int blue) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255) {
            throw new IllegalArgumentException("Colour out of range: " + red + "," + green + "," + blue);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static Color fromRGB(int red, int green, int blue) { return new Color(red, green, blue); }

    @Override public boolean equals(Object other) {
        return other instanceof Color that && red == that.red && green == that.green && blue == that.blue;
    }

    @Override public int hashCode() { return (red << 16) | (green << 8) | blue; }

    @Override public String toString() { return "Color:[rgb0x" + String.format("%02X%02X%02X", red, green, blue) + "]"; }
}
