// Stand-in for Sable's BlockEntitySubLevelActor: a block entity Sable ticks while it rides on a
// sub-level.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.api.physics.handle.RigidBodyHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public interface BlockEntitySubLevelActor {
    void sable$tick(ServerSubLevel subLevel);

    void sable$physicsTick(ServerSubLevel subLevel, RigidBodyHandle bodyHandle, double delta);
}
