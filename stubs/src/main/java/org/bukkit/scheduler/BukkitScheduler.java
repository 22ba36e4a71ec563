// Stand-in for the Paper API's BukkitScheduler: tasks counted in the stand-in server's ticks, run on its
// main thread, or on a worker thread when asynchronous.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Scheduler async");
        t.setDaemon(true);
        return t;
    });
    private long tick;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return add(plugin, task, 0, -1, false); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, false); }
    public BukkitTask runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { return add(plugin, task, delay, period, true); }

    /**
     * Unlike Bukkit, which throws when the plugin is null or not enabled, this stub accepts any
     * plugin, null included.
     */
    private synchronized BukkitTask add(JavaPlugin plugin, Runnable body, long delay, long period, boolean async) {
        BukkitTask t = new BukkitTask(plugin, body, tick + Math.max(1, delay), period, async);
        tasks.add(t);
        return t;
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            tick++;
            tasks.removeIf(BukkitTask::isCancelled);
            for (BukkitTask t : tasks) {
                if (t.nextTick > tick) continue;
                due.add(t);
                if (t.period > 0) t.nextTick = tick + t.period;
                else t.cancel();
            }
        }
        // Only a RuntimeException from a main-thread task is caught, printed and skipped; any
        // other Throwable leaves tick() and stops the remaining due tasks, whereas Bukkit catches
        // every Throwable and keeps going.
        for (BukkitTask t : due) {
            if (t.async) async.execute(t.body);
            else try { t.body.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(BukkitTask::cancel);
    }
}
