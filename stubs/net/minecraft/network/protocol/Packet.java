// Stand-in for Minecraft 1.21.1's Packet, handled by a listener of type T.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
