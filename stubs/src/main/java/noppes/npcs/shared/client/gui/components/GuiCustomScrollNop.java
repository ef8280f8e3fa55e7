// Stand-in for CustomNPCs' GuiCustomScrollNop (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import noppes.npcs.shared.client.gui.listeners.ICustomScrollListener;

/** A list of rows (translation keys, shown translated); a click selects a row and tells the listener. */
public class GuiCustomScrollNop {
    public static final int ROW = 14;
    public final int id;
    public int guiLeft, guiTop;
    private int width = 100, height = 100, scrollY, selected = -1;
    private List<String> list = new ArrayList<>();
    private final ICustomScrollListener listener;
    private long lastClick;

    public GuiCustomScrollNop(Screen parent, int id) {
        this.id = id;
        this.listener = parent instanceof ICustomScrollListener l ? l : null;
    }

    /** This stand-in has no search field. */
    public void disabledSearch() {}

    public void setUnsortedList(List<String> list) {
        String kept = getSelected();
        this.list = new ArrayList<>(list);
        selected = this.list.indexOf(kept);
        clampScroll();
    }

    public List<String> getList() { return list; }

    public void setSize(int width, int height) { this.width = width; this.height = height; clampScroll(); }

    public void setSelected(String value) { selected = list.indexOf(value); }

    public String getSelected() { return selected >= 0 && selected < list.size() ? list.get(selected) : null; }

    public int getSelectedIndex() { return selected; }

    /** Scrolls so that the row is in view. */
    public void scrollTo(String value) {
        int row = list.indexOf(value);
        if (row < 0) return;
        if (row * ROW < scrollY) scrollY = row * ROW;
        else if ((row + 1) * ROW > scrollY + height - 4) scrollY = (row + 1) * ROW - height + 4;
        clampScroll();
    }

    private void clampScroll() { scrollY = Math.max(0, Math.min(scrollY, list.size() * ROW - height + 4)); }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= guiLeft && mouseY >= guiTop && mouseX < guiLeft + width && mouseY < guiTop + height;
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        int row = (int) Math.floor((mouseY - guiTop - 2 + scrollY) / ROW);
        if (row < 0 || row >= list.size()) return true;
        long now = System.currentTimeMillis();
        boolean twice = row == selected && now - lastClick < 500;
        selected = row;
        lastClick = now;
        if (listener != null) {
            listener.scrollClicked(mouseX, mouseY, button, this);
            if (twice) listener.scrollDoubleClicked(getSelected(), this);
        }
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (!isMouseOver(mouseX, mouseY)) return false;
        scrollY -= (int) (delta * ROW);
        clampScroll();
        return true;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.fill(guiLeft, guiTop, guiLeft + width, guiTop + height, 0xFFA0A0A0);
        graphics.fill(guiLeft + 1, guiTop + 1, guiLeft + width - 1, guiTop + height - 1, 0xFF000000);
        graphics.enableScissor(guiLeft + 1, guiTop + 1, guiLeft + width - 1, guiTop + height - 1);
        for (int i = 0; i < list.size(); i++) {
            int top = guiTop + 2 + i * ROW - scrollY;
            if (top + ROW < guiTop || top > guiTop + height) continue;
            boolean hover = isMouseOver(mouseX, mouseY) && mouseY >= top && mouseY < top + ROW;
            if (i == selected) graphics.fill(guiLeft + 2, top, guiLeft + width - 2, top + ROW - 1, 0xFF505050);
            graphics.drawString(Minecraft.getInstance().font, Component.translatable(list.get(i)), guiLeft + 5, top + 3,
                    i == selected ? 0xFFFFFF : hover ? 0xFFFF96 : 0xC0C0C0, false);
        }
        graphics.disableScissor();
    }
}
