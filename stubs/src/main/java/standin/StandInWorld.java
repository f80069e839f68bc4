// Stand-in Minecraft server, written for this project: a world that records the particles spawned in it.
package standin;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Particle;
import org.bukkit.World;

/**
 * Unlike a real Bukkit world, which sends particles to nearby players, this stub only checks the
 * data type, keeps each accepted spawnParticle call in a copy-on-write list and prints it through
 * the server.
 */
public final class StandInWorld implements World {

    /** One spawnParticle call. */
    public record Spawn(Particle particle, double x, double y, double z, int count,
                        double offsetX, double offsetY, double offsetZ, double extra, Object data) {
        @Override
        public String toString() {
            return String.format(Locale.ROOT, "%s at %.2f %.2f %.2f x%d%s", particle.getKey().getKey(), x, y, z, count,
                    data == null ? "" : " " + data);
        }
    }

    private final String name;
    private final StandInServer server;
    private final List<Spawn> spawned = new CopyOnWriteArrayList<>();

    StandInWorld(String name, StandInServer server) {
        this.name = name;
        this.server = server;
    }

    @Override public String getName() { return name; }

    public List<Spawn> spawned() { return spawned; }

    @Override
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra, T data) {
        Class<?> type = particle.getDataType();
        if (data == null ? type != Void.class : !type.isInstance(data)) {
            throw new IllegalArgumentException("data should be " + type + " got " + data);
        }
        Spawn spawn = new Spawn(particle, x, y, z, count, offsetX, offsetY, offsetZ, extra, data);
        spawned.add(spawn);
        server.print("particle", name + " " + spawn);
    }
}
