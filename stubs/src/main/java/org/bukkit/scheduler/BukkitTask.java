// Stand-in for the Paper API's BukkitTask: one task of the stand-in scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike Bukkit's BukkitTask, this offers no getTaskId, getOwner or isSync.
 */
public final class BukkitTask {
    final JavaPlugin owner;
    final Runnable body;
    final long period;
    final boolean async;
    long nextTick;
    private volatile boolean cancelled;

    BukkitTask(JavaPlugin owner, Runnable body, long nextTick, long period, boolean async) {
        this.owner = owner;
        this.body = body;
        this.nextTick = nextTick;
        this.period = period;
        this.async = async;
    }

    public void cancel() { cancelled = true; }
    public boolean isCancelled() { return cancelled; }
}
