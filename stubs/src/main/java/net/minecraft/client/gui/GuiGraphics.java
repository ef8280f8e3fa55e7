// Stand-in for Minecraft 1.21's GuiGraphics (net.minecraft.client.gui), written from the mod's callers; draws into a BufferedImage.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector3f;

public class GuiGraphics {
    private final Graphics2D g;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphics(BufferedImage image) {
        g = image.createGraphics();
        g.setFont(Font.AWT);
    }

    public PoseStack pose() { return pose; }

    private Vector3f at(int x, int y) { return pose.last().transformPosition(new Vector3f(x, y, 0)); }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Vector3f a = at(Math.min(x1, x2), Math.min(y1, y2)), b = at(Math.max(x1, x2), Math.max(y1, y2));
        int left = Math.round(Math.min(a.x, b.x)), top = Math.round(Math.min(a.y, b.y));
        g.setColor(new Color(argb, true));
        g.fillRect(left, top, Math.round(Math.max(a.x, b.x)) - left, Math.round(Math.max(a.y, b.y)) - top);
    }

    /**
     * Returns nothing, whereas the game's drawString returns the x just past the drawn text.
     */
    public void drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        // Like the game's font, alpha 0..3 counts as opaque.
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        Vector3f p = at(x, y);
        int px = Math.round(p.x), py = Math.round(p.y) + g.getFontMetrics().getAscent() - 1;
        if (dropShadow) {
            g.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            g.drawString(text, px + 1, py + 1);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, px, py);
    }

    /** A colour format on the component replaces the given colour (the alpha stays). */
    public void drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        // Only a colour on the top component counts here, while the game draws each styled part
        // with its own style.
        if (text instanceof MutableComponent m && m.getColor() != null) color = color & 0xFF000000 | m.getColor();
        drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) { drawString(font, text.getString(), x, y, color, dropShadow); }

    public void drawCenteredString(Font font, String text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) { drawString(font, text, x - font.width(text) / 2, y, color, true); }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
        g.setClip(area);
    }

    /**
     * An empty stack throws NoSuchElementException here, not the game's IllegalStateException.
     */
    public void disableScissor() {
        scissors.pop();
        g.setClip(scissors.peek());
    }
}
