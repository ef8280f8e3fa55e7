// Stand-in for CustomNPCs' DataDisplay (noppes.npcs.entity.data), written from the mod's callers.
package noppes.npcs.entity.data;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityNPCInterface;

/** Looks of the NPC: model, size (5 = normal, 1..30), per-part model scale and hitbox state. */
public class DataDisplay {
    EntityNPCInterface npc;
    private String model = "";
    private int size = 5;
    private final float[][] modelScale = new float[6][];
    private byte hitboxState = 0;

    public DataDisplay(EntityNPCInterface npc) {
        this.npc = npc;
        for (int i = 0; i < modelScale.length; i++) modelScale[i] = new float[] {1.0F, 1.0F, 1.0F};
    }

    public void setModel(String model) { this.model = model == null ? "" : model; }

    public int getSize() { return size; }

    public void setSize(int size) { this.size = Math.max(1, Math.min(30, size)); }

    public void setModelScale(int part, float x, float y, float z) { modelScale[part] = new float[] {x, y, z}; }

    public void setHitboxState(byte state) { hitboxState = state; }

    public void readToNBT(CompoundTag tag) {
        if (tag.contains("Model")) model = tag.getString("Model");
        if (tag.contains("Size")) size = Math.max(1, Math.min(30, tag.getInt("Size")));
        if (tag.contains("HitboxState")) hitboxState = tag.getByte("HitboxState");
        for (int i = 0; i < modelScale.length; i++) {
            if (tag.contains("Scale" + i + "X")) {
                modelScale[i] = new float[] {tag.getFloat("Scale" + i + "X"), tag.getFloat("Scale" + i + "Y"), tag.getFloat("Scale" + i + "Z")};
            }
        }
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("Model", model);
        tag.putInt("Size", size);
        tag.putByte("HitboxState", hitboxState);
        for (int i = 0; i < modelScale.length; i++) {
            tag.putFloat("Scale" + i + "X", modelScale[i][0]);
            tag.putFloat("Scale" + i + "Y", modelScale[i][1]);
            tag.putFloat("Scale" + i + "Z", modelScale[i][2]);
        }
        return tag;
    }
}
