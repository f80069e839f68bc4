// Stand-in Minecraft server, written for this project: tasks run on the main thread, tick by tick.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandInScheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable job;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable job, long delay, long period) {
            this.owner = owner;
            this.job = job;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override public void cancel() { cancelled = true; }
    }

    private final AtomicInteger ids = new AtomicInteger();
    /** Handed in from any thread; taken over by the main thread at the next tick. */
    private final Queue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private volatile long tick;

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return add(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return add(plugin, task, delay, Math.max(1, period));
    }

    private Task add(Plugin plugin, Runnable job, long delay, long period) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, job, delay, period);
        incoming.add(task);
        return task;
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : incoming) if (task.owner == plugin) task.cancel();
        for (Task task : tasks) if (task.owner == plugin) task.cancel();
    }

    /** Whether any task is waiting to run. */
    public boolean idle() {
        return incoming.isEmpty() && tasks.stream().allMatch(task -> task.cancelled || task.period > 0);
    }

    /** One server tick: every task that is due runs, on the calling (main) thread. */
    void tick() {
        // Time moves only when this is called; unlike a running server, nothing here ticks by
        // itself twenty times a second.
        tick++;
        for (Task task; (task = incoming.poll()) != null; ) tasks.add(task);
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled) {
                tasks.remove(task);
                continue;
            }
            if (task.due > tick) continue;
            try {
                task.job.run();
            } catch (Throwable failure) {
                task.owner.getLogger().log(Level.WARNING, "Task #" + task.id + " for " + task.owner.getName()
                        + " generated an exception", failure);
            }
            if (task.period > 0) task.due = tick + task.period;
            else tasks.remove(task);
        }
    }
}
