package net.beltaza.cosmetics.lib.platform;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Runs work where the server wants it: on Spigot and Paper through Bukkit's scheduler, on Folia
 * through its region schedulers.
 *
 * <p>Folia's schedulers are reached by reflection, the way {@code PaperChat} reaches Paper's chat
 * event: the suite is compiled against Spigot's API, which has none of them.</p>
 */
public final class Scheduler {

    /** A repeating job that can be stopped. */
    public interface Task {
        void cancel();
    }

    /** Checked once - the class only exists on Folia. */
    private static final boolean FOLIA = vorhanden("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() { }

    private static boolean vorhanden(String name) {
        try {
            Class.forName(name, false, Scheduler.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /** Whether the server is Folia. */
    public static boolean folia() {
        return FOLIA;
    }

    /** Runs the job on the player's scheduler; throws when the player is gone or the plugin disabled. */
    public static void atEntity(Plugin plugin, Player player, Runnable job) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, job);
            return;
        }
        Method getter = methode(Entity.class, "getScheduler");
        Object scheduler = rufe(getter, player);
        Consumer<Object> task = ignored -> job.run();
        // run answers null for a retired entity - a player who left. The callers catch this.
        Object scheduled = rufe(methode(getter.getReturnType(), "run", Plugin.class, Consumer.class, Runnable.class),
                scheduler, plugin, task, null);
        if (scheduled == null) throw new IllegalStateException(player.getName() + " is no longer on the server");
    }

    /** Runs the job on the global scheduler. */
    public static void global(Plugin plugin, Runnable job) {
        if (!FOLIA) {
            Bukkit.getScheduler().runTask(plugin, job);
            return;
        }
        Method getter = methode(Server.class, "getGlobalRegionScheduler");
        rufe(methode(getter.getReturnType(), "execute", Plugin.class, Runnable.class),
                rufe(getter, Bukkit.getServer()), plugin, job);
    }

    /** Runs the job after {@code delayTicks}, then every {@code periodTicks}, until cancelled. */
    public static Task timer(Plugin plugin, Runnable job, long delayTicks, long periodTicks) {
        if (!FOLIA) {
            BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, job, delayTicks, periodTicks);
            return task::cancel;
        }
        Method getter = methode(Server.class, "getGlobalRegionScheduler");
        Method fixedRate = methode(getter.getReturnType(), "runAtFixedRate",
                Plugin.class, Consumer.class, long.class, long.class);
        Consumer<Object> task = ignored -> job.run();
        // Folia refuses a first delay or a period below one tick.
        Object scheduled = rufe(fixedRate, rufe(getter, Bukkit.getServer()), plugin, task,
                Math.max(1, delayTicks), Math.max(1, periodTicks));
        Method cancel = methode(fixedRate.getReturnType(), "cancel");
        return () -> rufe(cancel, scheduled);
    }

    private static Method methode(Class<?> type, String name, Class<?>... parameters) {
        try {
            return type.getMethod(name, parameters);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException("Folia's scheduler has no " + type.getSimpleName() + "." + name, e);
        }
    }

    private static Object rufe(Method method, Object target, Object... arguments) {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            // The scheduler's own refusal reaches the caller as it was thrown.
            if (e.getCause() instanceof RuntimeException refused) throw refused;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
