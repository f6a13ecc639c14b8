// Stand-in for Sable's ServerSubLevel: a sub-level of a server level.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

public class ServerSubLevel extends SubLevel {
    public ServerSubLevel(ServerLevel level, ChunkPos plotOrigin, int plotSizeInChunks, Pose3d pose) {
        super(level, plotOrigin, plotSizeInChunks, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }
}
