// Stand-in for CustomNPCs' EntityCustomNpc (noppes.npcs.entity), written from the mod's callers.
package noppes.npcs.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import noppes.npcs.ModelData;

public class EntityCustomNpc extends EntityNPCInterface {
    public static final EntityType<EntityCustomNpc> TYPE =
            EntityType.register("customnpcs:customnpc", EntityCustomNpc::new, 0.6F, 1.8F);
    public ModelData modelData;

    public EntityCustomNpc(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        modelData = new ModelData(this);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("NpcModelData", modelData.save(new CompoundTag()));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        modelData.load(tag.getCompound("NpcModelData"));
    }
}
