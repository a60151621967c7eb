// Stand-in for the Bukkit API's org.bukkit.plugin.Plugin: only the members that the stand-in
// server calls.
package org.bukkit.plugin;

public interface Plugin {
    void onEnable();
    void onDisable();
}
