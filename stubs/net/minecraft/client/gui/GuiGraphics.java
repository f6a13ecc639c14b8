// Stand-in for Minecraft 1.21.1's GuiGraphics: paints fills, outlines and text into an image at
// the pose's translation, and keeps the text drawn so a screen can be read back.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;

import org.joml.Vector3f;

public class GuiGraphics {
    private final BufferedImage image;
    private final PoseStack pose = new PoseStack();
    private final List<String> drawnText = new ArrayList<>();

    public GuiGraphics(BufferedImage image) {
        this.image = image;
    }

    public PoseStack pose() {
        return pose;
    }

    public BufferedImage image() {
        return image;
    }

    /** The text drawn so far, tooltip lines included, in order. */
    public List<String> drawnText() {
        return List.copyOf(drawnText);
    }

    /** Blends the ARGB color over the rectangle; the corners may come in any order. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Only the pose's translation is applied here; Minecraft's fill transforms the corners by
        // the whole matrix, scale included.
        Vector3f origin = pose.last().pose().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        int left = Math.min(x1, x2) + (int) origin.x();
        int top = Math.min(y1, y2) + (int) origin.y();
        int right = Math.max(x1, x2) + (int) origin.x();
        int bottom = Math.max(y1, y2) + (int) origin.y();
        float alpha = (color >>> 24) / 255.0F;
        for (int x = Math.max(0, left); x < Math.min(image.getWidth(), right); x++) {
            for (int y = Math.max(0, top); y < Math.min(image.getHeight(), bottom); y++) {
                int under = image.getRGB(x, y);
                int red = blend((under >> 16) & 0xFF, (color >> 16) & 0xFF, alpha);
                int green = blend((under >> 8) & 0xFF, (color >> 8) & 0xFF, alpha);
                int blue = blend(under & 0xFF, color & 0xFF, alpha);
                image.setRGB(x, y, 0xFF000000 | red << 16 | green << 8 | blue);
            }
        }
    }

    private static int blend(int under, int over, float alpha) {
        return Math.round(under + (over - under) * alpha);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        drawnText.add(text);
        Vector3f origin = pose.last().pose().transformPosition(0.0F, 0.0F, 0.0F, new Vector3f());
        Graphics2D graphics = image.createGraphics();
        // Drawn in a plain monospaced AWT font with no shadow, whatever dropShadow says; Minecraft
        // draws the game's glyphs and adds a shadow when asked.
        graphics.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
        graphics.setColor(new Color(color | 0xFF000000, true));
        graphics.drawString(text, x + (int) origin.x(), y + (int) origin.y() + font.lineHeight - 2);
        graphics.dispose();
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    /** A dark box beside the mouse with one line per component. */
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        int width = lines.stream().mapToInt(font::width).max().orElse(0);
        // The tooltip always sits at the mouse plus 12, minus 12; Minecraft moves it back inside
        // the screen when it would overflow an edge.
        int x = mouseX + 12;
        int y = mouseY - 12;
        fill(x - 3, y - 3, x + width + 3, y + lines.size() * (font.lineHeight + 1) + 2, 0xF0100010);
        renderOutline(x - 3, y - 3, width + 6, lines.size() * (font.lineHeight + 1) + 5, 0x505000FF);
        for (Component line : lines) {
            drawString(font, line, x, y, 0xFFFFFFFF);
            y += font.lineHeight + 1;
        }
    }
}
