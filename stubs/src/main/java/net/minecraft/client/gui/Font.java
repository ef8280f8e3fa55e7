// Stand-in for Minecraft 1.21's Font (net.minecraft.client.gui), written from the mod's callers; measures with java.awt.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Widths come from an AWT sans-serif font of size 9, not from the game's glyph widths, so
     * measured widths differ from the game's.
     */
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    private static final FontMetrics METRICS = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(AWT);

    public int width(String text) { return METRICS.stringWidth(text); }

    public int width(Component text) { return width(text.getString()); }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = 0;
        while (end < text.length() && width(text.substring(0, end + 1)) <= maxWidth) end++;
        return text.substring(0, end);
    }

    /**
     * Styles are dropped here, so each line holds only plain text, while the game's split keeps
     * each part's style.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(FormattedCharSequence.forward(line));
        return lines;
    }

    /** Word-wraps at spaces (and '\n'); a word wider than the line is cut. */
    public List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String line = "";
            for (String word : paragraph.split(" ")) {
                String joined = line.isEmpty() ? word : line + " " + word;
                if (width(joined) <= maxWidth) { line = joined; continue; }
                if (!line.isEmpty()) lines.add(line);
                line = word;
                while (width(line) > maxWidth && line.length() > 1) {
                    String part = plainSubstrByWidth(line, maxWidth);
                    if (part.isEmpty()) part = line.substring(0, 1);
                    lines.add(part);
                    line = line.substring(part.length());
                }
            }
            lines.add(line);
        }
        return lines;
    }
}
