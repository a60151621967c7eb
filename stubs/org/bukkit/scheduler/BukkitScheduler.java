// Stand-in for the Bukkit API's org.bukkit.scheduler.BukkitScheduler: only the member that
// QuickStrasse calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    int scheduleAsyncDelayedTask(Plugin plugin, Runnable task, long delay);
}
