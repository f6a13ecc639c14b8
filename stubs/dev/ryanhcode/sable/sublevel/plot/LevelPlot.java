// Stand-in for Sable's LevelPlot: the square of chunks in the level that holds one sub-level's
// blocks. Its bounding box is the inclusive box of the non-air blocks in it.
package dev.ryanhcode.sable.sublevel.plot;

import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.sublevel.SubLevel;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

import org.jetbrains.annotations.Nullable;

public class LevelPlot {
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;
    private final SubLevel subLevel;
    private final ChunkPos origin;
    private final int sizeInChunks;

    public LevelPlot(SubLevel subLevel, ChunkPos origin, int sizeInChunks) {
        this.subLevel = subLevel;
        this.origin = origin;
        this.sizeInChunks = sizeInChunks;
    }

    public SubLevel getSubLevel() {
        return subLevel;
    }

    public boolean contains(double x, double z) {
        double minX = origin.x * 16.0;
        double minZ = origin.z * 16.0;
        return x >= minX && x < minX + sizeInChunks * 16.0 && z >= minZ && z < minZ + sizeInChunks * 16.0;
    }

    public boolean contains(ChunkPos chunk) {
        return contains(chunk.x * 16.0, chunk.z * 16.0);
    }

    /** Null while the plot holds no block. */
    @Nullable
    public BoundingBox3i getBoundingBox() {
        int[] box = null;
        for (int x = origin.x * 16; x < (origin.x + sizeInChunks) * 16; x++) {
            for (int z = origin.z * 16; z < (origin.z + sizeInChunks) * 16; z++) {
                for (int y = MIN_Y; y <= MAX_Y; y++) {
                    if (!subLevel.getLevel().getBlockState(new BlockPos(x, y, z)).isAir()) {
                        box = box == null ? new int[] {x, y, z, x, y, z} : new int[] {
                                Math.min(box[0], x), Math.min(box[1], y), Math.min(box[2], z),
                                Math.max(box[3], x), Math.max(box[4], y), Math.max(box[5], z)};
                    }
                }
            }
        }
        return box == null ? null : new BoundingBox3i(box[0], box[1], box[2], box[3], box[4], box[5]);
    }
}
