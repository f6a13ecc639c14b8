/*
 * Draws the shield generator GUI from flat filled rectangles and handles mouse input for the shape
 * button and the distance/radius slider. Every frame it reads values from the menu getters.
 * Changes go out only as menu button ids through handleInventoryButtonClick, so the knob moves
 * only once the synced data reports the new value. While the slider is held, the drag flag and the
 * last sent value ensure that an id is sent only when the snapped value changes. Custom tooltips
 * are tested region by region, and the first region under the mouse wins.
 */
package com.zenmelor.shieldgenerators;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ShieldGeneratorScreen extends AbstractContainerScreen<ShieldGeneratorMenu> {
    private static final int PANEL_COLOR = 0xFF1E2630;
    private static final int PANEL_DARK = 0xFF0C1117;
    private static final int PANEL_EDGE = 0xFF6D879C;
    private static final int TEXT_COLOR = 0xFFE8F5FF;
    private static final int MUTED_TEXT_COLOR = 0xFF9FB3C3;

    /**
     * All layout coordinates are relative to the panel; isHovering and the draw calls add leftPos
     * and topPos.
     */
    private static final int HEAT_BAR_X = 60;
    private static final int HEAT_BAR_Y = 35;
    private static final int HEAT_BAR_WIDTH = 94;
    private static final int HEAT_BAR_HEIGHT = 13;

    private static final int BURN_X = 36;
    private static final int BURN_Y = 31;
    private static final int BURN_WIDTH = 12;
    private static final int BURN_HEIGHT = 18;

    private static final int ENERGY_X = 20;
    private static final int ENERGY_Y = 31;
    private static final int ENERGY_WIDTH = 12;
    private static final int ENERGY_HEIGHT = 18;

    private static final int SHAPE_BUTTON_X = 60;
    private static final int SHAPE_BUTTON_Y = 53;
    private static final int SHAPE_BUTTON_WIDTH = 94;
    private static final int SHAPE_BUTTON_HEIGHT = 15;
    private static final int DISTANCE_LABEL_X = 60;
    private static final int DISTANCE_CONTROL_Y = 69;
    private static final int DISTANCE_LABEL_WIDTH = 38;
    private static final int DISTANCE_SLIDER_X = 100;
    private static final int DISTANCE_SLIDER_WIDTH = 54;
    private static final int DISTANCE_SLIDER_HEIGHT = 12;
    private static final int DISTANCE_SLIDER_KNOB_WIDTH = 6;

    /**
     * True from a left press on the slider until the left button is released, so a drag keeps
     * working after the mouse leaves the track.
     */
    private boolean draggingDistanceSlider;
    /**
     * Integer.MIN_VALUE marks that nothing has been sent during this drag, so the first update of
     * a new press always sends.
     */
    private int lastSentDistanceEncoded = Integer.MIN_VALUE;

    public ShieldGeneratorScreen(ShieldGeneratorMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 176;
        this.imageHeight = 166;
        this.titleLabelX = 8;
        this.titleLabelY = 8;
        // Places the inventory label just above the inventory panel drawn in renderBg.
        this.inventoryLabelY = 72;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // The item tooltip is drawn first; the custom tooltips that follow each return early, so
        // at most one of them is shown.
        super.render(guiGraphics, mouseX, mouseY, partialTick);
        this.renderTooltip(guiGraphics, mouseX, mouseY);

        if (this.isHovering(HEAT_BAR_X, HEAT_BAR_Y, HEAT_BAR_WIDTH, HEAT_BAR_HEIGHT, mouseX, mouseY)) {
            guiGraphics.renderComponentTooltip(this.font, List.of(
                Component.translatable("screen.shield_generators.shield_heat"),
                Component.literal(this.menu.shieldHeat() + " / " + this.menu.maxShieldHeat())
            ), mouseX, mouseY);
            return;
        }

        if (this.isHovering(ENERGY_X, ENERGY_Y, ENERGY_WIDTH, ENERGY_HEIGHT, mouseX, mouseY)) {
            guiGraphics.renderComponentTooltip(this.font, List.of(
                Component.translatable("screen.shield_generators.energy"),
                Component.literal(this.menu.energyInput() + " / " + this.menu.energyDemand() + " FE/t")
            ), mouseX, mouseY);
            return;
        }

        if (this.isHovering(BURN_X, BURN_Y, BURN_WIDTH, BURN_HEIGHT, mouseX, mouseY)) {
            guiGraphics.renderComponentTooltip(this.font, List.of(
                Component.translatable("screen.shield_generators.crystal_burn"),
                Component.literal(this.menu.burnTime() + " / " + this.menu.burnDuration())
            ), mouseX, mouseY);
            return;
        }

        if (this.isHovering(SHAPE_BUTTON_X, SHAPE_BUTTON_Y, SHAPE_BUTTON_WIDTH, SHAPE_BUTTON_HEIGHT, mouseX, mouseY)) {
            guiGraphics.renderComponentTooltip(this.font, List.of(
                Component.translatable("screen.shield_generators.shape_mode"),
                this.activeModeName()
            ), mouseX, mouseY);
            return;
        }

        // In ground mode this shows the current and max radius; otherwise the active shape,
        // current and max distance, and both stored shape distances.
        if (this.isHoveringDistanceControls(mouseX, mouseY)) {
            if (this.menu.groundShieldMode()) {
                guiGraphics.renderComponentTooltip(this.font, List.of(
                    Component.translatable("screen.shield_generators.ground_radius"),
                    Component.translatable("screen.shield_generators.ground_radius.current", distanceText(this.menu.groundShieldRadius())),
                    Component.translatable("screen.shield_generators.ground_radius.max", distanceText(this.menu.maxGroundShieldRadius()))
                ), mouseX, mouseY);
            } else {
                guiGraphics.renderComponentTooltip(this.font, List.of(
                    Component.translatable("screen.shield_generators.shield_distance"),
                    Component.translatable("screen.shield_generators.shield_distance.active", this.shapeModeName()),
                    Component.translatable("screen.shield_generators.shield_distance.current", distanceText(this.menu.activeShieldDistance())),
                    Component.translatable("screen.shield_generators.shield_distance.max", distanceText(this.menu.maxShieldDistance())),
                    Component.translatable("screen.shield_generators.shield_distance.convex_hull", distanceText(this.menu.convexHullShieldDistance())),
                    Component.translatable("screen.shield_generators.shield_distance.metaball", distanceText(this.menu.metaballShieldDistance()))
                ), mouseX, mouseY);
            }
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A left click on the shape button is always consumed, but the toggle is sent only outside
        // ground mode and only when a game mode is available.
        if (button == 0 && this.isHovering(SHAPE_BUTTON_X, SHAPE_BUTTON_Y, SHAPE_BUTTON_WIDTH, SHAPE_BUTTON_HEIGHT, mouseX, mouseY)) {
            if (!this.menu.groundShieldMode() && this.minecraft != null && this.minecraft.gameMode != null) {
                this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, ShieldGeneratorMenu.BUTTON_TOGGLE_SHAPE);
            }
            return true;
        }

        // Pressing on the track starts the drag and sends the value under the cursor at once, so a
        // single click jumps the slider.
        if (button == 0 && this.isHoveringDistanceSlider(mouseX, mouseY)) {
            this.draggingDistanceSlider = true;
            this.updateDistanceSlider(mouseX);
            return true;
        }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (this.draggingDistanceSlider && button == 0) {
            this.updateDistanceSlider(mouseX);
            return true;
        }

        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (button == 0 && this.draggingDistanceSlider) {
            this.draggingDistanceSlider = false;
            // Resets the marker so the next press resends even if it lands on the same value.
            this.lastSentDistanceEncoded = Integer.MIN_VALUE;
            return true;
        }

        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    protected void renderLabels(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        guiGraphics.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT_COLOR, false);
        guiGraphics.drawString(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, MUTED_TEXT_COLOR, false);
        guiGraphics.drawString(this.font, Component.translatable("screen.shield_generators.shield_heat"), HEAT_BAR_X, 24, MUTED_TEXT_COLOR, false);
        // Shows whichever value the slider controls, with two decimals, beside the track.
        guiGraphics.drawString(this.font, Component.literal(distanceText(this.menu.activeSliderValue())), DISTANCE_LABEL_X, 71, MUTED_TEXT_COLOR, false);
    }

    @Override
    protected void renderBg(GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;

        guiGraphics.fill(x, y, x + this.imageWidth, y + this.imageHeight, PANEL_COLOR);
        guiGraphics.renderOutline(x, y, this.imageWidth, this.imageHeight, PANEL_EDGE);
        // Background of the inventory area, with one outline for the three main rows and one for
        // the hotbar.
        guiGraphics.fill(x + 7, y + 83, x + 169, y + 165, 0xFF151B22);
        guiGraphics.renderOutline(x + 7, y + 83, 162, 58, 0xFF384858);
        guiGraphics.renderOutline(x + 7, y + 141, 162, 22, 0xFF384858);

        // Frame behind the fuel slot, at the same 35,53 offset the menu gives the slot.
        this.drawSlot(guiGraphics, x + 35, y + 53);
        this.drawHeatBar(guiGraphics, x + HEAT_BAR_X, y + HEAT_BAR_Y);
        this.drawEnergy(guiGraphics, x + ENERGY_X, y + ENERGY_Y);
        this.drawBurn(guiGraphics, x + BURN_X, y + BURN_Y);
        this.drawShapeButton(guiGraphics, x + SHAPE_BUTTON_X, y + SHAPE_BUTTON_Y);
        this.drawDistanceSlider(guiGraphics, x + DISTANCE_SLIDER_X, y + DISTANCE_CONTROL_Y);
    }

    private void drawSlot(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + 17, y + 17, 0xFF05070A);
        guiGraphics.fill(x, y, x + 16, y + 16, 0xFF2B3540);
        guiGraphics.fill(x + 1, y + 1, x + 15, y + 15, PANEL_DARK);
    }

    private void drawHeatBar(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + HEAT_BAR_WIDTH + 1, y + HEAT_BAR_HEIGHT + 1, 0xFF05070A);
        // Draws the whole gradient dimmed to alpha 0x66 one column at a time, then the heated part
        // redrawn at full alpha. Column i maps to i/93, so column 0 gets heat 0 and column 93 gets
        // heat 100; the Math.max guards against a one-column bar. A heat scale of 0.5 fills
        // round(47) = 47 columns.
        for (int i = 0; i < HEAT_BAR_WIDTH; i++) {
            int color = withAlpha(heatColorAt(i / (float) Math.max(1, HEAT_BAR_WIDTH - 1)), 0x66);
            guiGraphics.fill(x + i, y, x + i + 1, y + HEAT_BAR_HEIGHT, color);
        }

        int filled = Math.round(HEAT_BAR_WIDTH * this.menu.shieldHeatScale());
        for (int i = 0; i < filled; i++) {
            int color = withAlpha(heatColorAt(i / (float) Math.max(1, HEAT_BAR_WIDTH - 1)), 0xFF);
            guiGraphics.fill(x + i, y, x + i + 1, y + HEAT_BAR_HEIGHT, color);
        }
        guiGraphics.renderOutline(x, y, HEAT_BAR_WIDTH, HEAT_BAR_HEIGHT, 0xFFB9D7EA);
    }

    private void drawBurn(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + BURN_WIDTH + 1, y + BURN_HEIGHT + 1, 0xFF05070A);
        guiGraphics.fill(x, y, x + BURN_WIDTH, y + BURN_HEIGHT, PANEL_DARK);

        // Fills from the bottom up: a scale of 0.5 gives 9 pixels, so fillTop is y + 9.
        int filled = Math.round(BURN_HEIGHT * this.menu.burnScale());
        if (filled > 0) {
            int fillTop = y + BURN_HEIGHT - filled;
            guiGraphics.fill(x + 2, fillTop, x + BURN_WIDTH - 2, y + BURN_HEIGHT - 1, 0xFFFF8A24);
            guiGraphics.fill(x + 4, fillTop + 2, x + BURN_WIDTH - 4, y + BURN_HEIGHT - 4, 0xFFFFE66D);
        }
        guiGraphics.renderOutline(x, y, BURN_WIDTH, BURN_HEIGHT, 0xFFFFB45F);
    }

    private void drawEnergy(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x - 1, y - 1, x + ENERGY_WIDTH + 1, y + ENERGY_HEIGHT + 1, 0xFF05070A);
        guiGraphics.fill(x, y, x + ENERGY_WIDTH, y + ENERGY_HEIGHT, PANEL_DARK);

        // Same bottom-up fill as the burn gauge, sized by energy input over demand.
        int filled = Math.round(ENERGY_HEIGHT * this.menu.energyScale());
        if (filled > 0) {
            int fillTop = y + ENERGY_HEIGHT - filled;
            guiGraphics.fill(x + 2, fillTop, x + ENERGY_WIDTH - 2, y + ENERGY_HEIGHT - 1, 0xFF1B5DFF);
            guiGraphics.fill(x + 4, fillTop + 2, x + ENERGY_WIDTH - 4, y + ENERGY_HEIGHT - 4, 0xFF74E8FF);
        }
        guiGraphics.renderOutline(x, y, ENERGY_WIDTH, ENERGY_HEIGHT, 0xFF6DDCFF);
    }

    private void drawShapeButton(GuiGraphics guiGraphics, int x, int y) {
        guiGraphics.fill(x, y, x + SHAPE_BUTTON_WIDTH, y + SHAPE_BUTTON_HEIGHT, 0xFF0F1720);
        guiGraphics.renderOutline(x, y, SHAPE_BUTTON_WIDTH, SHAPE_BUTTON_HEIGHT, 0xFF7AA8C8);
        guiGraphics.drawCenteredString(this.font, this.activeModeName(), x + SHAPE_BUTTON_WIDTH / 2, y + 4, TEXT_COLOR);
    }

    private void drawDistanceSlider(GuiGraphics guiGraphics, int x, int y) {
        // The knob travels 54 − 6 = 48 pixels, so at scale 1 its right edge meets the end of the
        // track. At scale 0.5 the knob sits at x + 24 and the filled track is 27 pixels, capped
        // one pixel short of the track's end.
        float scale = this.distanceSliderScale();
        int trackY = y + DISTANCE_SLIDER_HEIGHT / 2 - 1;
        int filled = Math.round(DISTANCE_SLIDER_WIDTH * scale);
        int knobX = x + Math.round((DISTANCE_SLIDER_WIDTH - DISTANCE_SLIDER_KNOB_WIDTH) * scale);

        guiGraphics.fill(x, trackY - 1, x + DISTANCE_SLIDER_WIDTH, trackY + 3, 0xFF05070A);
        guiGraphics.fill(x + 1, trackY, x + DISTANCE_SLIDER_WIDTH - 1, trackY + 2, 0xFF2B3540);
        if (filled > 0) {
            guiGraphics.fill(x + 1, trackY, x + Math.min(DISTANCE_SLIDER_WIDTH - 1, filled), trackY + 2, 0xFF6DDCFF);
        }

        guiGraphics.fill(knobX, y, knobX + DISTANCE_SLIDER_KNOB_WIDTH, y + DISTANCE_SLIDER_HEIGHT, 0xFF0F1720);
        guiGraphics.renderOutline(knobX, y, DISTANCE_SLIDER_KNOB_WIDTH, DISTANCE_SLIDER_HEIGHT, 0xFFB9D7EA);
    }

    /**
     * Ground mode takes over the button label; otherwise it names the shape.
     */
    private Component activeModeName() {
        return this.menu.groundShieldMode()
            ? Component.translatable("screen.shield_generators.shape_mode.ground")
            : this.shapeModeName();
    }

    private Component shapeModeName() {
        return this.menu.shieldShapeMode() == ShieldGeometry.SHAPE_METABALL
            ? Component.translatable("screen.shield_generators.shape_mode.metaball")
            : Component.translatable("screen.shield_generators.shape_mode.convex_hull");
    }

    private boolean isHoveringDistanceControls(double mouseX, double mouseY) {
        // The value label (38 pixels wide) counts as part of the control for tooltips, but only
        // the track itself responds to clicks.
        return this.isHovering(DISTANCE_LABEL_X, DISTANCE_CONTROL_Y, DISTANCE_LABEL_WIDTH, DISTANCE_SLIDER_HEIGHT, mouseX, mouseY)
            || this.isHoveringDistanceSlider(mouseX, mouseY);
    }

    private boolean isHoveringDistanceSlider(double mouseX, double mouseY) {
        return this.isHovering(DISTANCE_SLIDER_X, DISTANCE_CONTROL_Y, DISTANCE_SLIDER_WIDTH, DISTANCE_SLIDER_HEIGHT, mouseX, mouseY);
    }

    /**
     * Sends only when the snapped value differs from the last one sent, so a drag inside one step
     * sends nothing more.
     */
    private void updateDistanceSlider(double mouseX) {
        if (this.minecraft == null || this.minecraft.gameMode == null) {
            return;
        }
        int encodedDistance = this.distanceEncodedForMouse(mouseX);
        if (encodedDistance != this.lastSentDistanceEncoded) {
            this.lastSentDistanceEncoded = encodedDistance;
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, ShieldGeneratorMenu.BUTTON_SET_DISTANCE_BASE + encodedDistance);
        }
    }

    /**
     * Maps the cursor's position along the track to an encoded value, then snaps it to multiples
     * of the step counted from zero, not from the minimum.
     */
    private int distanceEncodedForMouse(double mouseX) {
        int minEncoded = this.menu.activeSliderMinEncoded();
        int maxEncoded = this.menu.activeSliderMaxEncoded();
        // An empty or inverted range returns the minimum, which also avoids dividing by zero.
        if (maxEncoded <= minEncoded) {
            return minEncoded;
        }

        // mouseX is in screen coordinates, so the panel offset is added to the track's start.
        double startX = this.leftPos + DISTANCE_SLIDER_X;
        double scale = Math.clamp((mouseX - startX) / DISTANCE_SLIDER_WIDTH, 0.0, 1.0);
        int raw = minEncoded + (int) Math.round((maxEncoded - minEncoded) * scale);
        int step = this.menu.groundShieldMode()
            ? ShieldGeneratorBlockEntity.groundShieldRadiusStepEncoded()
            : ShieldGeneratorBlockEntity.shieldDistanceStepEncoded();
        // Snap to the step grid, pinning values within half a step of either end to that end
        int snapped = (int) Math.round(raw / (double) step) * step;
        // With min 0, max 990 and step 50, a cursor 53 pixels in gives raw 972. Plain snapping
        // would give 950, but 972 ≥ 965, so the result is pinned to 990 and the maximum stays
        // reachable.
        if (raw <= minEncoded + step * 0.5) {
            snapped = minEncoded;
        }
        if (raw >= maxEncoded - step * 0.5) {
            snapped = maxEncoded;
        }
        // A minimum that is not a multiple of the step can snap below it, so the final clamp keeps
        // the result in range.
        return Math.clamp(snapped, minEncoded, maxEncoded);
    }

    /**
     * The inverse of distanceEncodedForMouse: positions the drawn knob from the synced encoded
     * value, or at 0 when the range is empty.
     */
    private float distanceSliderScale() {
        int minEncoded = this.menu.activeSliderMinEncoded();
        int maxEncoded = this.menu.activeSliderMaxEncoded();
        return maxEncoded <= minEncoded
            ? 0.0F
            : Math.clamp((this.menu.activeSliderEncoded() - minEncoded) / (float) (maxEncoded - minEncoded), 0.0F, 1.0F);
    }

    /**
     * Locale.ROOT always gives a dot as the decimal separator, so 2.5 prints as "2.50" in every
     * locale.
     */
    private static String distanceText(double distance) {
        return String.format(Locale.ROOT, "%.2f", distance);
    }

    /**
     * Turns a 0–1 position into a 0–100 heat value for the block entity's color lookup; 0.5
     * becomes 50.
     */
    private static int heatColorAt(float value) {
        return ShieldGeneratorBlockEntity.colorForHeat(Math.round(value * 100.0F));
    }

    /**
     * Places the alpha in the top byte, so 0x66 gives 0x66RRGGBB; the rgb value must leave that
     * byte zero or the two combine.
     */
    private static int withAlpha(int rgb, int alpha) {
        return alpha << 24 | rgb;
    }
}
