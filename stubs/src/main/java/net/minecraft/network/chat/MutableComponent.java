// Stand-in for Minecraft 1.21's MutableComponent (net.minecraft.network.chat), written from the mod's callers.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** Literal text or a translation key with arguments, plus formats. */
public class MutableComponent implements Component {
    private final String literal, key;
    private final Object[] args;
    private final List<ChatFormatting> formats = new ArrayList<>();

    MutableComponent(String literal, String key, Object[] args) {
        this.literal = literal;
        this.key = key;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) { formats.add(format); return this; }

    /** The last colour format applied, or null. */
    public Integer getColor() {
        Integer color = null;
        for (ChatFormatting f : formats) if (f.isColor()) color = f.getColor();
        return color;
    }

    @Override public String getString() {
        return literal != null ? literal : translate();
    }

    private String translate() {
        String text = Language.getInstance().getOrDefault(key);
        if (args.length == 0) return text;
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) shown[i] = args[i] instanceof Component c ? c.getString() : args[i];
        try {
            // String.format takes any conversion, such as %d; Minecraft fills only %s and %1$s and
            // shows the raw text otherwise.
            return String.format(Locale.ROOT, text, shown);
        } catch (IllegalFormatException e) {
            return text;
        }
    }

    @Override public String toString() { return getString(); }
}
