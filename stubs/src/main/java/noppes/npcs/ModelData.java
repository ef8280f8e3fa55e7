// Stand-in for CustomNPCs' ModelData (noppes.npcs), written from the mod's callers.
package noppes.npcs;

import net.minecraft.nbt.CompoundTag;
import noppes.npcs.entity.EntityCustomNpc;

/** The NPC's model: the entity it looks like ("" = the humanoid model) and the body scale. */
public class ModelData {
    public EntityCustomNpc npc;
    public String entity = "";
    public float[] bodyScale = {1.0F, 1.0F, 1.0F};

    public ModelData(EntityCustomNpc npc) {
        this.npc = npc;
    }

    public void load(CompoundTag tag) {
        entity = tag.getString("EntityClass");
        if (tag.contains("BodyScaleX")) {
            bodyScale = new float[] {tag.getFloat("BodyScaleX"), tag.getFloat("BodyScaleY"), tag.getFloat("BodyScaleZ")};
        }
        // A new model can change the NPC's size.
        if (npc != null) npc.refreshDimensions();
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putString("EntityClass", entity);
        tag.putFloat("BodyScaleX", bodyScale[0]);
        tag.putFloat("BodyScaleY", bodyScale[1]);
        tag.putFloat("BodyScaleZ", bodyScale[2]);
        return tag;
    }
}
