// Stand-in for CustomNPCs' GuiTextFieldNop (noppes.npcs.shared.client.gui.components), written from the mod's callers.
package noppes.npcs.shared.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

import noppes.npcs.shared.client.gui.listeners.ITextfieldListener;

public class GuiTextFieldNop extends AbstractWidget {
    private static GuiTextFieldNop activeField;
    public int id;
    public boolean numbersOnly;
    private boolean floatsOnly;
    private double min = Integer.MIN_VALUE, max = Integer.MAX_VALUE, def;
    private final ITextfieldListener listener;
    private String text;
    private int cursor;

    public GuiTextFieldNop(int id, GuiBasic parent, int x, int y, int width, int height, String text) {
        super(x, y, width, height, Component.literal(""));
        this.id = id;
        this.listener = parent instanceof ITextfieldListener l ? l : null;
        setValue(text);
    }

    public GuiTextFieldNop setMinMaxDefault(int min, int max, int def) { this.min = min; this.max = max; this.def = def; return this; }

    public GuiTextFieldNop setFloatsOnly() { floatsOnly = true; return this; }

    public GuiTextFieldNop setMinMaxDefault(float min, float max, float def) { this.min = min; this.max = max; this.def = def; return this; }

    public String getValue() { return text; }

    public void setValue(String value) { text = value == null ? "" : value; cursor = text.length(); }

    public int getInteger() {
        try { return Integer.parseInt(text.trim()); } catch (NumberFormatException e) { return (int) def; }
    }

    public float getFloat() {
        try { return Float.parseFloat(text.trim()); } catch (NumberFormatException e) { return (float) def; }
    }

    public static GuiTextFieldNop activeField() { return activeField; }

    /** Focuses this field; the one focused before loses focus first. */
    public void focus() {
        if (activeField == this) return;
        unfocus();
        activeField = this;
        setFocused(true);
    }

    /** The focused field clamps its number (bad text gives the default) and tells its listener. */
    public static void unfocus() {
        GuiTextFieldNop field = activeField;
        if (field == null) return;
        activeField = null;
        field.setFocused(false);
        if (field.floatsOnly) field.setValue(Float.toString((float) Math.max(field.min, Math.min(field.max, field.getFloat()))));
        else if (field.numbersOnly) field.setValue(Integer.toString((int) Math.max(field.min, Math.min(field.max, field.getInteger()))));
        if (field.listener != null) field.listener.unFocused(field);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (!active || !isMouseOver(mouseX, mouseY)) return false;
        focus();
        cursor = text.length();
        return true;
    }

    private boolean accepts(char c, int at) {
        if (c < ' ' || c == 127) return false;
        if (c == '-') return at == 0 && !text.startsWith("-");
        if (floatsOnly) return Character.isDigit(c) || c == '.' && !text.contains(".");
        return !numbersOnly || Character.isDigit(c);
    }

    public boolean charTyped(char c, int modifiers) {
        if (!isFocused() || !accepts(c, cursor) || text.length() >= 32) return false;
        text = text.substring(0, cursor) + c + text.substring(cursor);
        cursor++;
        return true;
    }

    /** Backspace, delete, arrows, home and end edit; enter unfocuses. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused()) return false;
        // Only these keys are handled: there is no text selection, clipboard shortcut or word
        // jump, all of which Minecraft's EditBox supports.
        switch (keyCode) {
            case 259 -> { if (cursor > 0) { text = text.substring(0, cursor - 1) + text.substring(cursor); cursor--; } }
            case 261 -> { if (cursor < text.length()) text = text.substring(0, cursor) + text.substring(cursor + 1); }
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 262 -> cursor = Math.min(text.length(), cursor + 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = text.length();
            case 257, 335 -> unfocus();
            default -> { return false; }
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        String shown = isFocused() ? text.substring(0, cursor) + "_" + text.substring(cursor) : text;
        graphics.drawString(Minecraft.getInstance().font, shown, x + 4, y + (height - 8) / 2, 0xE0E0E0, true);
    }
}
