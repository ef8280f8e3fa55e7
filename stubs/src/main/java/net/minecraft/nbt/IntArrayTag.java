// Stand-in for Minecraft 1.21's IntArrayTag (net.minecraft.nbt), written from the mod's callers.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] values;

    /**
     * Copies in and out; Minecraft shares the array.
     */
    public IntArrayTag(int[] values) { this.values = values.clone(); }

    public int[] getAsIntArray() { return values.clone(); }

    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(values); }
    @Override public void write(DataOutput out) throws IOException {
        out.writeInt(values.length);
        for (int v : values) out.writeInt(v);
    }
    @Override public String getAsString() { return toString(); }
    /**
     * Spaced: [I;1, 2], where Minecraft prints [I;1,2].
     */
    @Override public String toString() { return "[I;" + Arrays.toString(values).substring(1); }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.values, values); }
    @Override public int hashCode() { return Arrays.hashCode(values); }
}
