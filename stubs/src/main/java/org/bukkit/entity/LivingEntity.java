// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {

    boolean hasPotionEffect(PotionEffectType type);
}
