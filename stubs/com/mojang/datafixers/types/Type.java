// Stand-in for DataFixerUpper's Type, which BlockEntityType.Builder.build takes; the mod passes
// null, so nothing of it is used.
package com.mojang.datafixers.types;

public abstract class Type<A> {
}
