// Stand-in for the Bukkit API's org.bukkit.entity.Player: only the members that QuickStrasse calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Player {
    String getName();
    World getWorld();
    Location getLocation();
    boolean teleport(Location location);
}
