// Stand-in for Minecraft 1.21's ChatFormatting (net.minecraft), written from the mod's callers.
package net.minecraft;

public enum ChatFormatting {
    BLACK(0x000000), DARK_GRAY(0x555555), GRAY(0xAAAAAA), WHITE(0xFFFFFF), RED(0xFF5555), GREEN(0x55FF55),
    YELLOW(0xFFFF55), AQUA(0x55FFFF), GOLD(0xFFAA00), BOLD(null), ITALIC(null), RESET(null);

    private final Integer color;

    ChatFormatting(Integer color) { this.color = color; }

    /** The RGB colour, or null for a non-colour format. */
    public Integer getColor() { return color; }
    public boolean isColor() { return color != null; }
}
