// Stand-in for Minecraft 1.21.1's ChunkPos: the 16 by 16 column a block lies in.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) {
        this(pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ChunkPos chunk && chunk.x == x && chunk.z == z;
    }

    @Override
    public int hashCode() {
        // A simpler hash than the game's; equal positions still hash alike.
        return 31 * x + z;
    }

    @Override
    public String toString() {
        return "[" + x + ", " + z + "]";
    }
}
