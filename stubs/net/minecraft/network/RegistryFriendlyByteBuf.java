// Stand-in for Minecraft 1.21.1's RegistryFriendlyByteBuf: a FriendlyByteBuf for play packets.
package net.minecraft.network;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
}
