// Stand-in for Bukkit's scheduler: a task runs once the current console line is handled.
package org.bukkit.scheduler;

import java.util.ArrayDeque;
import java.util.Queue;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final Queue<Runnable> tasks = new ArrayDeque<>();

    /**
     * Returns no task handle, unlike Bukkit.
     */
    public void runTask(JavaPlugin plugin, Runnable task) { tasks.add(task); }

    public void runPending() {
        while (!tasks.isEmpty()) tasks.poll().run();
    }
}
