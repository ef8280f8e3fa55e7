// Stand-in for Minecraft 1.21's FloatTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Text form lacks Minecraft's f suffix: 1.5, not 1.5f.
 */
public final class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) { this.value = value; }

    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override public Number getAsNumber() { return value; }
    @Override public byte getId() { return TAG_FLOAT; }
    @Override public void write(DataOutput out) throws IOException { out.writeFloat(value); }
}
