// Stand-in for the Bukkit API's org.bukkit.Server: only the members that QuickStrasse calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
}
