// Stand-in for the Bukkit API's org.bukkit.World: only the member that QuickStrasse calls.
package org.bukkit;

import org.bukkit.block.Block;

public interface World {
    Block getBlockAt(int x, int y, int z);
}
