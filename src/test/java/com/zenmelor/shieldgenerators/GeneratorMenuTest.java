/*
 * Opens the menu of a powered generator fuelled with amethyst and checks that the server menu, the
 * client menu and the screen agree. The checks cover synced values, menu buttons, shift-click
 * routing, drawn labels and tooltips, and the radius slider. Before each test, openTheGenerator
 * builds the generator and opens the menu. Screen input and button calls reach the server block
 * entity, and the results come back to the client menu only across host.tick(). Tests that change
 * Config restore it, because config values outlive the host.
 */
package com.zenmelor.shieldgenerators;

import static com.zenmelor.shieldgenerators.GroundShieldTest.GENERATOR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.ShieldGeneratorsHost;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class GeneratorMenuTest {
    /** Where the screen's image starts in the 320 by 240 GUI. */
    private static final int LEFT = 72;
    private static final int TOP = 37;
    /**
     * A field initializer, so each test gets its own host and its own dimension.
     */
    private final ShieldGeneratorsHost host = new ShieldGeneratorsHost();
    private ShieldGeneratorBlockEntity generator;
    private ShieldGeneratorMenu serverMenu;
    private ShieldGeneratorMenu clientMenu;
    private ShieldGeneratorScreen screen;

    @BeforeEach
    void openTheGenerator() {
        generator = GroundShieldTest.poweredGenerator(host, new ItemStack(Items.AMETHYST_SHARD, 4), 15);
        // Three blocks south of the generator, close enough for stillValid; the first test later
        // moves the player 40 blocks away to break that.
        host.serverPlayer.setPos(0.5, 64.0, 3.5);
        InteractionResult result = host.serverLevel.getBlockState(GENERATOR)
                .useWithoutItem(host.serverLevel, host.serverPlayer, new BlockHitResult(GENERATOR.getCenter(), Direction.SOUTH, GENERATOR, false));
        assertEquals(InteractionResult.CONSUME, result);
        // Opening on the server also sets the client's menu and screen, because the host ties the
        // server player to the client.
        serverMenu = (ShieldGeneratorMenu) host.serverPlayer.containerMenu;
        clientMenu = (ShieldGeneratorMenu) host.minecraft.player.containerMenu;
        screen = (ShieldGeneratorScreen) host.minecraft.screen;
    }

    @Test
    void usingTheBlockOpensASyncedMenuWhoseButtonsSteerTheGenerator() {
        // The tick syncs the menu and burns the first shard, leaving 3 of 4. Heat 100 is the
        // amethyst ceiling at full signal 15.
        host.tick();
        assertEquals(serverMenu.containerId, clientMenu.containerId);
        assertEquals(menuValues(serverMenu), menuValues(clientMenu));
        assertEquals(100, clientMenu.shieldHeat());
        assertEquals(3, clientMenu.getSlot(0).getItem().getCount());
        // The slot takes fuel such as quartz and refuses anything else, such as dirt.
        assertTrue(clientMenu.slots.get(0).mayPlace(new ItemStack(Items.QUARTZ)));
        assertFalse(clientMenu.slots.get(0).mayPlace(new ItemStack(Items.DIRT)));

        // Two increases and one decrease move the distance of the shape chosen by the toggle a net
        // one step. BUTTON_SET_DISTANCE_BASE + 900 carries 900 hundredths, so the radius becomes
        // 9.0 blocks. Button id 3 is refused.
        assertTrue(serverMenu.clickMenuButton(host.serverPlayer, ShieldGeneratorMenu.BUTTON_TOGGLE_SHAPE));
        assertTrue(serverMenu.clickMenuButton(host.serverPlayer, ShieldGeneratorMenu.BUTTON_INCREASE_DISTANCE));
        assertTrue(serverMenu.clickMenuButton(host.serverPlayer, ShieldGeneratorMenu.BUTTON_INCREASE_DISTANCE));
        assertTrue(serverMenu.clickMenuButton(host.serverPlayer, ShieldGeneratorMenu.BUTTON_DECREASE_DISTANCE));
        assertTrue(serverMenu.clickMenuButton(host.serverPlayer, ShieldGeneratorMenu.BUTTON_SET_DISTANCE_BASE + 900));
        assertFalse(serverMenu.clickMenuButton(host.serverPlayer, 3));
        host.tick();

        // After the toggle the mode is 1. The metaball distance is one step up at 0.70, while the
        // convex hull distance still reads 0.45.
        assertEquals(1, clientMenu.shieldShapeMode());
        assertEquals(0.70, clientMenu.metaballShieldDistance(), 1.0E-9);
        assertEquals(0.45, clientMenu.convexHullShieldDistance(), 1.0E-9);
        assertEquals(9.0, clientMenu.groundShieldRadius(), 1.0E-9);
        assertEquals(9.0, generator.getGroundShieldRadius(), 1.0E-9);

        assertTrue(serverMenu.stillValid(host.serverPlayer));
        // Forty blocks away the menu is no longer valid. Moving back first makes the block's
        // removal, not distance, the thing that closes the menu.
        host.serverPlayer.setPos(40.0, 64.0, 0.0);
        assertFalse(serverMenu.stillValid(host.serverPlayer));
        host.serverPlayer.setPos(0.5, 64.0, 3.5);
        // Replacing the generator with stone closes the menu on the server and the screen on the
        // client once the tick runs.
        host.serverLevel.setBlockAndUpdate(GENERATOR, Blocks.STONE.defaultBlockState());
        host.tick();
        assertNull(host.serverPlayer.containerMenu);
        assertNull(host.minecraft.screen);
    }

    /** The fourteen synced values as the menu reads them. */
    private static List<Object> menuValues(ShieldGeneratorMenu menu) {
        // List equality compares the fourteen values in this order, so a failure prints both lists
        // side by side.
        return List.of(menu.shieldHeat(), menu.maxShieldHeat(), menu.burnTime(), menu.burnDuration(), menu.fuelTier(),
                menu.shieldShapeMode(), menu.convexHullShieldDistance(), menu.metaballShieldDistance(), menu.energyInput(),
                menu.energyDemand(), menu.maxShieldDistanceEncoded(), menu.groundShieldRadiusEncoded(),
                menu.maxGroundShieldRadiusEncoded(), menu.groundShieldMode());
    }

    @Test
    void shiftClickMovesFuelToTheSlotAndOtherStacksBetweenInventoryAndHotbar() {
        Inventory inventory = host.serverPlayer.getInventory();
        // The moves below show the layout: menu slot 0 is fuel, menu 1 and 2 take inventory 9 and
        // 10, and menu 28 and 29 take hotbar 0 and 1.
        inventory.setItem(9, new ItemStack(Items.AMETHYST_SHARD, 5));
        inventory.setItem(10, new ItemStack(Items.DIRT, 3));
        inventory.setItem(0, new ItemStack(Items.COPPER_INGOT, 2));
        inventory.setItem(1, new ItemStack(Items.DIRT, 7));

        // No tick has run, so the fuel slot still holds all 4 shards: 4 + 5 = 9.
        serverMenu.quickMoveStack(host.serverPlayer, 1);
        assertEquals(9, generator.getItem(0).getCount());
        assertTrue(inventory.getItem(9).isEmpty());

        // Dirt is not fuel, so it goes from the inventory to the hotbar and merges with the 7 dirt
        // there, making 10.
        serverMenu.quickMoveStack(host.serverPlayer, 2);
        assertEquals(10, inventory.getItem(1).getCount());

        // Going the other way, the 10 dirt from hotbar slot 1 land in inventory slot 9, which the
        // shards left empty.
        serverMenu.quickMoveStack(host.serverPlayer, 29);
        assertEquals(10, inventory.getItem(9).getCount());

        // The 9 shards leave the fuel slot and come to rest in hotbar slot 8, even though hotbar
        // slot 1 is empty.
        serverMenu.quickMoveStack(host.serverPlayer, 0);
        assertTrue(generator.getItem(0).isEmpty());
        assertEquals(9, inventory.getItem(8).getCount());

        // Copper is fuel too, so a shift-click from the hotbar puts it in the fuel slot, which is
        // now empty.
        serverMenu.quickMoveStack(host.serverPlayer, 28);
        assertEquals(Items.COPPER_INGOT, generator.getItem(0).getItem());
        assertTrue(inventory.getItem(0).isEmpty());
    }

    @Test
    void screenDrawsItsGaugesAndTooltipsWithTextFromTheLangFile() {
        host.tick();
        // Draws the screen with the mouse at the GUI corner. 5.00 is the default ground radius
        // printed beside the slider.
        List<String> labels = host.renderScreen(0, 0).drawnText();
        assertTrue(labels.containsAll(List.of("Shield Generator", "Shield Heat", "Ground Dome", "5.00")), labels.toString());

        // Mouse positions are offsets from the image's corner. Energy input reads 0 because no FE
        // arrived, and 2400 is the burn duration shown for the amethyst shard.
        assertTooltip(LEFT + 60, TOP + 36, "Shield Heat", "100 / 100");
        assertTooltip(LEFT + 22, TOP + 33, "Energy Input", "0 / " + clientMenu.energyDemand() + " FE/t");
        assertTooltip(LEFT + 38, TOP + 33, "Crystal Burn", clientMenu.burnTime() + " / 2400");
        assertTooltip(LEFT + 80, TOP + 55, "Shield Shape", "Ground Dome");
        assertTooltip(LEFT + 120, TOP + 73, "Ground Shield Radius", "Radius: 5.00 blocks", "Maximum: 50.00 blocks");
    }

    private void assertTooltip(int mouseX, int mouseY, String... lines) {
        List<String> drawn = host.renderScreen(mouseX, mouseY).drawnText();
        // Tooltip lines are the last text drawn, so only that many lines from the end are
        // compared.
        assertEquals(List.of(lines), drawn.subList(drawn.size() - lines.length, drawn.size()));
    }

    @Test
    void clickingAndDraggingTheSliderSetsTheRadiusOnTheServer() {
        host.tick();
        // A click on the shape control is accepted, and after the tick the server reports mode 0.
        assertTrue(screen.mouseClicked(LEFT + 80, TOP + 55, 0));
        host.tick();
        assertEquals(0, generator.getShieldShapeMode());

        // The slider track starts at LEFT + 100. A press 27 pixels in sets 26.0 on the server, and
        // the tick brings it to the client.
        assertTrue(screen.mouseClicked(LEFT + 100 + 27, TOP + 75, 0));
        host.tick();
        assertEquals(26.0, generator.getGroundShieldRadius(), 1.0E-9);
        assertEquals(26.0, clientMenu.groundShieldRadius(), 1.0E-9);

        // Dragging far past the track's end clamps to the 50.0 maximum, and the label redraws as
        // 50.00.
        assertTrue(screen.mouseDragged(LEFT + 300, TOP + 75, 0, 173.0, 0.0));
        host.tick();
        assertEquals(50.0, generator.getGroundShieldRadius(), 1.0E-9);
        assertTrue(host.renderScreen(0, 0).drawnText().contains("50.00"));

        // Dragging back to the track's start and releasing leaves the 1.0 minimum.
        assertTrue(screen.mouseDragged(LEFT + 100, TOP + 75, 0, -200.0, 0.0));
        assertTrue(screen.mouseReleased(LEFT + 100, TOP + 75, 0));
        host.tick();
        assertEquals(1.0, generator.getGroundShieldRadius(), 1.0E-9);
    }

    @Test
    void sliderSnapsToWholeBlocksAndPinsNearAnEndThatIsOffTheGrid() {
        // A maximum of 7.3 does not fall on a whole block.
        Config.MAX_GROUND_SHIELD_RADIUS.set(7.3);
        try {
            host.tick();
            // Twenty pixels in snaps to the whole value 3.0.
            screen.mouseClicked(LEFT + 100 + 20, TOP + 75, 0);
            host.tick();
            assertEquals(3.0, generator.getGroundShieldRadius(), 1.0E-9);
            // Near the end of the track the value pins to the 7.3 maximum instead of snapping down
            // to 7.
            screen.mouseDragged(LEFT + 100 + 51, TOP + 75, 0, 31.0, 0.0);
            host.tick();
            assertEquals(7.3, generator.getGroundShieldRadius(), 1.0E-9);
        } finally {
            // Config values are static, so this puts the maximum back for later tests.
            ConfigTestSupport.reset(Config.MAX_GROUND_SHIELD_RADIUS);
        }
    }
}
