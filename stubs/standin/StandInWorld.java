// Stand-in for a Minecraft server's world: one world that keeps the type id of each block that was
// set, and gives air (type 0) everywhere else.
package standin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.block.Block;

public class StandInWorld implements World {
    private final Map<String, Integer> typeIds = new HashMap<String, Integer>();

    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(x, y, z);
    }

    class StandInBlock implements Block {
        private final int x;
        private final int y;
        private final int z;

        StandInBlock(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public int getX() { return x; }
        public int getY() { return y; }
        public int getZ() { return z; }

        public int getTypeId() {
            Integer typeId = typeIds.get(x + " " + y + " " + z);
            return typeId == null ? 0 : typeId;
        }

        public boolean setTypeId(int type) {
            typeIds.put(x + " " + y + " " + z, type);
            return true;
        }
    }
}
