/*
 * Shared base for settings screens that draw a framed panel with a selectable list on the left and
 * a wrapped, scrollable description on the right. init() fits the panel to the screen, and
 * split(), right() and detailWidth() derive both columns from that size, so subclasses place
 * widgets with these helpers after init and draw with panel() and description(). descriptionScroll
 * links scroll-wheel input to the description drawing.
 */
package top.zenvania.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import noppes.npcs.shared.client.gui.components.GuiBasic;
import noppes.npcs.shared.client.gui.components.GuiButtonNop;
import noppes.npcs.shared.client.gui.components.GuiCustomScrollNop;
import noppes.npcs.shared.client.gui.components.GuiTextFieldNop;

abstract class SettingsPanel extends GuiBasic {
    static final int TEXT = 0xEAEAEA, MUTED = 0xB8B8B8, SELECTED = 0xE0C66A;
    /**
     * Pixel offset of the description text; mouseScrolled() only keeps it non-negative, and
     * description() clamps its upper end on the next draw.
     */
    int descriptionScroll;

    SettingsPanel() { imageWidth = 420; imageHeight = 270; drawDefaultBackground = false; closeOnEsc = true; }

    /**
     * Clamps the panel to 280..420 by 220..270, leaving 6 pixels on each side when the screen
     * allows; a 300-wide screen gives 288, while below 292 it stays at 280 and can overflow. Sizes
     * are set before super.init() runs.
     */
    @Override public void init() { imageWidth = Math.min(420, Math.max(280, width - 12)); imageHeight = Math.min(270, Math.max(220, height - 12)); super.init(); }

    /**
     * Left column width is a third of the panel plus 5, capped at 142: 420 gives 142 and 288 gives
     * 101, making detailWidth() 254 or 163.
     */
    int split() { return Math.min(142, imageWidth / 3 + 5); }
    int right() { return guiLeft + split() + 12; }
    int detailWidth() { return imageWidth - split() - 24; }

    /**
     * Reuses the passed widget, creating one without search only when it is null; the keys are
     * copied and the list fills the left column down to 40 pixels above the panel bottom. Callers
     * keep the returned instance for the next init.
     */
    GuiCustomScrollNop list(GuiCustomScrollNop scroll, int top, List<String> keys, String selected) {
        if (scroll == null) { scroll = new GuiCustomScrollNop(this, 30); scroll.disabledSearch(); }
        scroll.setUnsortedList(new ArrayList<>(keys)); scroll.guiLeft = guiLeft + 12; scroll.guiTop = top;
        scroll.setSize(split() - 20, guiTop + imageHeight - 40 - top); scroll.setSelected(selected); addScroll(scroll); return scroll;
    }

    void button(int id, int x, int y, int w, String key, boolean selected) {
        addButton(new GuiButtonNop(this, id, x, y, w, 20, key));
        // The key doubles as the label's translation key; a selected button gets a yellow label.
        if (selected) getButton(id).setMessage(Component.translatable(key).withStyle(ChatFormatting.YELLOW));
    }

    void number(int id, int x, int y, int value, int minimum, int maximum) {
        addTextField(new GuiTextFieldNop(id, this, x, y, 48, 18, Integer.toString(value)));
        // The shown value also becomes the field's default.
        getTextField(id).numbersOnly = true; getTextField(id).setMinMaxDefault(minimum, maximum, value);
    }

    void text(GuiGraphics graphics, String key, int x, int y, int color) { graphics.drawString(font, Component.translatable(key), x, y, color, false); }

    void comfortDistance(int id, int y, double value) {
        addTextField(new GuiTextFieldNop(id, this, guiLeft + imageWidth - 66, y, 48, 18, Float.toString((float) value)));
        // Accepts floats from 0 to 8 with a default of 1.4 regardless of the value passed in,
        // placed 66 pixels from the panel's right edge.
        getTextField(id).setFloatsOnly().setMinMaxDefault(0f, 8f, 1.4f);
    }

    int wrapped(GuiGraphics graphics, String key, int x, int y, int w, int color) {
        // Each wrapped line advances 11 pixels; the returned y lies just below the last line.
        for (FormattedCharSequence line : font.split(Component.translatable(key), w)) { graphics.drawString(font, line, x, y, color, false); y += 11; }
        return y;
    }

    void description(GuiGraphics graphics, int top, int bottom, String... keys) {
        // Height needed is each key's wrapped line count times 11 plus a 7-pixel gap.
        int total = 0; for (String key : keys) total += font.split(Component.translatable(key), detailWidth()).size() * 11 + 7;
        int visible = Math.max(11, bottom - top); boolean scrollable = total > visible;
        // When text overflows, 12 pixels are kept for the scroll hint; a total of 200 in a
        // 150-high area leaves 138 visible and allows scrolling up to 62.
        if (scrollable) visible = Math.max(11, visible - 12);
        descriptionScroll = Math.max(0, Math.min(descriptionScroll, Math.max(0, total - visible)));
        // Scissoring clips text scrolled past either edge; the first key is drawn brighter as a
        // heading.
        graphics.enableScissor(right(), top, right() + detailWidth(), top + visible);
        int y = top - descriptionScroll;
        for (int i = 0; i < keys.length; i++) y = wrapped(graphics, keys[i], right(), y, detailWidth(), i == 0 ? TEXT : MUTED) + 7;
        graphics.disableScissor();
        if (scrollable) text(graphics, "zenvania.gui.scroll_hint", right(), top + visible + 2, MUTED);
    }

    @Override public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double delta) {
        // Only wheel movement over the description column is taken, moving 22 pixels per notch;
        // elsewhere the base class handles it.
        if (mouseX >= right() && mouseX < guiLeft + imageWidth - 8 && mouseY >= guiTop + 30 && mouseY < guiTop + imageHeight - 34) {
            descriptionScroll = Math.max(0, descriptionScroll - (int) (delta * 22)); return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, delta);
    }

    void panel(GuiGraphics graphics, String title) {
        // Dims the whole screen, then draws a dark outline, layered panel fills, the list and
        // description column backgrounds and a divider above the bottom row.
        graphics.fill(0, 0, width, height, 0xA0000000); graphics.fill(guiLeft - 1, guiTop - 1, guiLeft + imageWidth + 1, guiTop + imageHeight + 1, 0xFF111111);
        graphics.fill(guiLeft, guiTop, guiLeft + imageWidth, guiTop + imageHeight, 0xFF777777); graphics.fill(guiLeft + 2, guiTop + 2, guiLeft + imageWidth - 2, guiTop + imageHeight - 2, 0xFF484848);
        graphics.fill(guiLeft + 8, guiTop + 30, guiLeft + split() - 4, guiTop + imageHeight - 34, 0xFF343434);
        graphics.fill(guiLeft + split() + 2, guiTop + 30, guiLeft + imageWidth - 8, guiTop + imageHeight - 34, 0xFF3C3C3C);
        graphics.fill(guiLeft + 10, guiTop + imageHeight - 30, guiLeft + imageWidth - 10, guiTop + imageHeight - 29, 0xFF6D6D6D);
        text(graphics, title, guiLeft + 12, guiTop + 11, TEXT);
    }
}
