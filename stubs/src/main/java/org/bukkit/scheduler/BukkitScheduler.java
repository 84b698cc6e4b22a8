// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.JavaPlugin;

/** Tasks run on the server thread as the server ticks. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    /**
     * Plugin is ignored; Bukkit throws if it is disabled.
     */
    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return schedule(task, 1L, 0L);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1L, delay), Math.max(1L, period));
    }

    private BukkitTask schedule(Runnable runnable, long delay, long period) {
        BukkitTask task = new BukkitTask(runnable, this.currentTick + delay, period);
        this.tasks.add(task);
        return task;
    }

    public void tick() {
        this.currentTick++;
        this.tasks.removeIf(task -> task.runIfDue(this.currentTick));
    }
}
