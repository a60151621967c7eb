// Stand-in for the Bukkit API's org.bukkit.plugin.PluginManager: only the members that QuickStrasse
// and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvent(Event.Type type, Listener listener, Event.Priority priority, Plugin plugin);
    void callEvent(Event event);
}
