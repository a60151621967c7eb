// Stand-in for the Bukkit API's org.bukkit.event.player.PlayerListener: the methods that
// QuickStrasse overrides, each doing nothing here.
package org.bukkit.event.player;

import org.bukkit.event.Listener;

public class PlayerListener implements Listener {
    public void onPlayerJoin(PlayerJoinEvent event) {
    }

    public void onPlayerQuit(PlayerQuitEvent event) {
    }

    public void onPlayerMove(PlayerMoveEvent event) {
    }

    public void onPlayerTeleport(PlayerTeleportEvent event) {
    }
}
