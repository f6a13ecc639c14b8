// Stand-in for Sable's SubLevel: a moving object made of the blocks in its plot, placed in the
// world by its pose.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3i;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class SubLevel {
    private final Level level;
    private final LevelPlot plot;
    private Pose3d pose;

    protected SubLevel(Level level, ChunkPos plotOrigin, int plotSizeInChunks, Pose3d pose) {
        this.level = level;
        this.plot = new LevelPlot(this, plotOrigin, plotSizeInChunks);
        this.pose = pose;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3d logicalPose() {
        return pose;
    }

    /** Moves the object; what physics does in the real host. */
    public void setPose(Pose3d pose) {
        this.pose = pose;
    }

    /** The world box around the posed corners of the plot's block box; null with no blocks. */
    @Nullable
    public BoundingBox3d boundingBox() {
        BoundingBox3i local = plot.getBoundingBox();
        if (local == null) {
            return null;
        }
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 8; corner++) {
            Vec3 world = pose.transformPosition(new Vec3(
                    (corner & 1) == 0 ? local.minX() : local.maxX() + 1.0,
                    (corner & 2) == 0 ? local.minY() : local.maxY() + 1.0,
                    (corner & 4) == 0 ? local.minZ() : local.maxZ() + 1.0));
            double[] point = {world.x, world.y, world.z};
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], point[axis]);
                max[axis] = Math.max(max[axis], point[axis]);
            }
        }
        return new BoundingBox3d(min[0], min[1], min[2], max[0], max[1], max[2]);
    }
}
