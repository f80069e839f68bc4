// Stand-in for the Minecraft server's API (Spigot 1.21), written for this project: only what the plugin calls.
package org.bukkit;

public interface Registry<T extends Keyed> {

    Registry<Particle> PARTICLE_TYPE = key -> {
        for (Particle particle : Particle.values()) {
            if (particle.getKey().equals(key)) return particle;
        }
        return null;
    };

    T get(NamespacedKey key);
}
