// Stand-in for Minecraft 1.21.1's ItemLike.
package net.minecraft.world.item;

public interface ItemLike {
    Item asItem();
}
