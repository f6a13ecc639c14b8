// Stand-in for Sable's RigidBodyHandle: the physics body of a sub-level. The stand-in host runs
// no physics, so it only names its sub-level.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;

public record RigidBodyHandle(ServerSubLevel subLevel) {
}
