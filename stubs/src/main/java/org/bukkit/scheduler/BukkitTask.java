// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
