// Stand-in for NeoForge's ConfigurationScreen: lists the container's config values with their
// current settings. Setting them is done through ModConfigSpec's values.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Only draws each config's values as text lines and never returns to the stored parent, unlike
 * NeoForge's screen, which lets the values be edited and leads back to the parent.
 */
public class ConfigurationScreen extends Screen {
    private final ModContainer container;
    private final Screen parent;

    public ConfigurationScreen(ModContainer container, Screen parent) {
        super(Component.literal(container.getModId()));
        this.container = container;
        this.parent = parent;
    }

    @Override
    public void render(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        int y = 4;
        for (ModConfig config : container.getConfigs()) {
            guiGraphics.drawString(font, config.type() + " config", 4, y, 0xFFFFFFFF, false);
            y += font.lineHeight + 1;
            if (config.spec() instanceof ModConfigSpec spec) {
                for (ModConfigSpec.ConfigValue<?> value : spec.getValues()) {
                    guiGraphics.drawString(font, value.getPath() + " = " + value.get(), 12, y, 0xFFB0B0B0, false);
                    y += font.lineHeight + 1;
                }
            }
        }
    }
}
