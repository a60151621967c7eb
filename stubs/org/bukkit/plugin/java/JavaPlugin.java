// Stand-in for the Bukkit API's org.bukkit.plugin.java.JavaPlugin: the server hands itself in
// through initialize before it calls onEnable.
package org.bukkit.plugin.java;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;

    public final void initialize(Server server) {
        this.server = server;
    }

    public final Server getServer() {
        return server;
    }
}
