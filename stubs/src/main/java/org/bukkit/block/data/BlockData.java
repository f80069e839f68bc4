// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.block.data;

/** Only named as the data type of particles that need a block. */
public interface BlockData {
}
