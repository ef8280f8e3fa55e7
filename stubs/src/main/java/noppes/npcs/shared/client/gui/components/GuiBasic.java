// Stand-in for CustomNPCs' GuiBasic (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** A screen of widgets kept by id; input goes to the open sub-gui first. */
public class GuiBasic extends Screen {
    public int guiLeft, guiTop;
    protected int imageWidth = 256, imageHeight = 216;
    protected boolean drawDefaultBackground = true, closeOnEsc = true;
    public GuiBasic parent;
    private GuiBasic subgui;
    private final Map<Integer, GuiButtonNop> buttons = new LinkedHashMap<>();
    private final Map<Integer, GuiLabel> labels = new LinkedHashMap<>();
    private final Map<Integer, GuiTextFieldNop> textfields = new LinkedHashMap<>();
    private final Map<Integer, GuiCustomScrollNop> scrolls = new LinkedHashMap<>();
    private final Map<Integer, GuiSliderNop> sliders = new LinkedHashMap<>();
    private AbstractWidget focused;

    public GuiBasic() { super(Component.literal("")); }

    /** Centres the image and drops every widget; subclasses add theirs after super.init(). */
    @Override
    public void init() {
        guiLeft = (width - imageWidth) / 2;
        guiTop = (height - imageHeight) / 2;
        buttons.clear(); labels.clear(); textfields.clear(); scrolls.clear(); sliders.clear();
        focused = null;
    }

    public void addButton(GuiButtonNop button) { buttons.put(button.id, button); }
    public GuiButtonNop getButton(int id) { return buttons.get(id); }
    public void addLabel(GuiLabel label) { labels.put(label.id, label); }
    public void addTextField(GuiTextFieldNop field) { textfields.put(field.id, field); }
    public GuiTextFieldNop getTextField(int id) { return textfields.get(id); }
    public void addScroll(GuiCustomScrollNop scroll) { scrolls.put(scroll.id, scroll); }
    public GuiCustomScrollNop getScroll(int id) { return scrolls.get(id); }
    public void addSlider(GuiSliderNop slider) { sliders.put(slider.id, slider); }
    public GuiSliderNop getSlider(int id) { return sliders.get(id); }

    public void buttonEvent(GuiButtonNop button) {}

    public void setSubGui(GuiBasic gui) {
        subgui = gui;
        if (gui != null) {
            gui.parent = this;
            gui.init(minecraft, width, height);
        }
    }

    public GuiBasic getSubGui() { return subgui; }

    /** The parent re-inits when its sub-gui closes. */
    public void closeSubGui(GuiBasic gui) {
        if (subgui != gui) return;
        subgui = null;
        init();
    }

    /** A sub-gui goes back to its parent; a screen closes. */
    public void close() {
        if (parent != null) parent.closeSubGui(this);
        else onClose();
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int mx = subgui == null ? mouseX : -1, my = subgui == null ? mouseY : -1;
        if (drawDefaultBackground) {
            graphics.fill(0, 0, width, height, 0xC0101010);
            graphics.fill(guiLeft, guiTop, guiLeft + imageWidth, guiTop + imageHeight, 0xFFC6C6C6);
        }
        for (GuiLabel label : labels.values()) label.render(graphics, font);
        for (GuiCustomScrollNop scroll : scrolls.values()) scroll.render(graphics, mx, my);
        for (AbstractWidget widget : widgets()) widget.render(graphics, mx, my, partialTick);
        if (subgui != null) subgui.render(graphics, mouseX, mouseY, partialTick);
    }

    private List<AbstractWidget> widgets() {
        List<AbstractWidget> all = new ArrayList<>(textfields.values());
        all.addAll(sliders.values());
        all.addAll(buttons.values());
        return all;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (subgui != null) return subgui.mouseClicked(mouseX, mouseY, button);
        GuiTextFieldNop active = GuiTextFieldNop.activeField();
        if (active != null && !active.isMouseOver(mouseX, mouseY)) GuiTextFieldNop.unfocus();
        if (focused != null) focused.setFocused(false);
        focused = null;
        for (AbstractWidget widget : widgets()) {
            if (widget.mouseClicked(mouseX, mouseY, button)) {
                if (widget instanceof GuiSliderNop) focused = widget;
                return true;
            }
        }
        for (GuiCustomScrollNop scroll : new ArrayList<>(scrolls.values())) if (scroll.mouseClicked(mouseX, mouseY, button)) return true;
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (subgui != null) return subgui.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        for (GuiCustomScrollNop scroll : scrolls.values()) if (scroll.mouseScrolled(mouseX, mouseY, scrollY)) return true;
        return false;
    }

    /** Escape unfocuses and closes (when closeOnEsc); other keys go to the focused field or widget. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (subgui != null) return subgui.keyPressed(keyCode, scanCode, modifiers);
        GuiTextFieldNop active = GuiTextFieldNop.activeField();
        // Escape is the only special key here, and it closes only when closeOnEsc is set; vanilla
        // Screen.keyPressed also moves focus with Tab and the arrow keys.
        if (keyCode == 256) {
            GuiTextFieldNop.unfocus();
            if (closeOnEsc) close();
            return true;
        }
        if (active != null && textfields.containsValue(active)) return active.keyPressed(keyCode, scanCode, modifiers);
        return focused != null && focused.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (subgui != null) return subgui.charTyped(c, modifiers);
        GuiTextFieldNop active = GuiTextFieldNop.activeField();
        return active != null && textfields.containsValue(active) && active.charTyped(c, modifiers);
    }
}
