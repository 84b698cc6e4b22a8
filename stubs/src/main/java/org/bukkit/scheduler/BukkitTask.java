// Stand-in for the Paper server API: only what PlaytimeBoard calls.
package org.bukkit.scheduler;

/**
 * An interface in Bukkit; a concrete class here.
 */
public final class BukkitTask {
    private final Runnable runnable;
    private final long period;
    private long nextTick;
    private volatile boolean cancelled;

    BukkitTask(Runnable runnable, long nextTick, long period) {
        this.runnable = runnable;
        this.nextTick = nextTick;
        this.period = period;
    }

    public void cancel() {
        this.cancelled = true;
    }

    /** Runs the task when it is due; returns whether it is finished. */
    boolean runIfDue(long tick) {
        if (!this.cancelled && tick >= this.nextTick) {
            this.runnable.run();
            this.nextTick = tick + this.period;
            this.cancelled |= this.period <= 0;
        }
        return this.cancelled;
    }
}
