// Stand-in for Minecraft 1.21.1's ServerPlayer: opens menus, builds the client's copy through
// the menu type and its screen, and keeps the client's copy in sync while the menu stays valid.
package net.minecraft.server.level;

import java.util.OptionalInt;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public class ServerPlayer extends Player {
    /** Stands for the connection: the client this player plays on. */
    @Nullable
    public Minecraft client;
    private int containerCounter;

    public ServerPlayer(ServerLevel level) {
        super(level);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider menuProvider) {
        if (menuProvider == null) {
            return OptionalInt.empty();
        }
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = menuProvider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) {
            return OptionalInt.empty();
        }
        if (client != null) {
            // Builds the client's screen directly, where the game sends an open-screen packet over
            // the connection.
            MenuScreens.create(menu.getType(), client, containerCounter, menuProvider.getDisplayName());
        }
        // Replaces any menu already open without closing it, unlike the game, which closes the
        // current container before opening the new one.
        containerMenu = menu;
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu changed, int slot, ItemStack stack) {
                AbstractContainerMenu clientMenu = clientMenu(changed);
                if (clientMenu != null) {
                    clientMenu.setItem(slot, 0, stack);
                }
            }

            @Override
            public void sendDataChange(AbstractContainerMenu changed, int id, int value) {
                AbstractContainerMenu clientMenu = clientMenu(changed);
                if (clientMenu != null) {
                    clientMenu.setData(id, value);
                }
            }
        });
        return OptionalInt.of(containerCounter);
    }

    @Nullable
    private AbstractContainerMenu clientMenu(AbstractContainerMenu serverMenu) {
        Player clientPlayer = client == null ? null : client.player;
        AbstractContainerMenu clientMenu = clientPlayer == null ? null : clientPlayer.containerMenu;
        return clientMenu != null && clientMenu.containerId == serverMenu.containerId ? clientMenu : null;
    }

    /** Closes a menu that is no longer valid, otherwise sends its changes. */
    @Override
    public void tick() {
        if (containerMenu == null) {
            return;
        }
        if (containerMenu.stillValid(this)) {
            containerMenu.broadcastChanges();
        } else {
            closeContainer();
        }
    }

    @Override
    public void closeContainer() {
        super.closeContainer();
        if (client != null && client.player != null) {
            client.player.closeContainer();
            client.setScreen(null);
        }
    }
}
