// Stand-in for Minecraft 1.21.1's MultiPlayerGameMode: sends the client's menu button clicks to
// the server player's open menu, as the container button click packet does.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerPlayer;

public class MultiPlayerGameMode {
    private final ServerPlayer serverPlayer;

    /** serverPlayer stands for the connection: the clicks reach that player's menu. */
    public MultiPlayerGameMode(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        if (serverPlayer.containerMenu != null && serverPlayer.containerMenu.containerId == containerId
                && serverPlayer.containerMenu.stillValid(serverPlayer)
                && serverPlayer.containerMenu.clickMenuButton(serverPlayer, buttonId)) {
            serverPlayer.containerMenu.broadcastChanges();
        }
    }
}
