// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    String getPlayerListName();

    void setPlayerListName(String name);

    boolean canSee(Player player);

    void playSound(Location location, String sound, float volume, float pitch);
}
