// Stand-in for the Bukkit API's org.bukkit.block.Block: only the members that QuickStrasse and the
// stand-in server call.
package org.bukkit.block;

public interface Block {
    int getX();
    int getY();
    int getZ();
    int getTypeId();
    boolean setTypeId(int type);
}
