// Stand-in for the CustomNPCs hitbox API's final-dimensions modifier (top.cnpcplus.api.hitbox), written from the mod's callers.
package top.cnpcplus.api.hitbox;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import noppes.npcs.entity.EntityNPCInterface;

/** Returns a shape whose box is relative to the NPC's feet, or null to leave the NPC alone. */
@FunctionalInterface
public interface FinalDimensionsModifier {
    NpcHitboxShape apply(EntityNPCInterface npc, Pose pose, NpcHitboxSize size, EntityDimensions dimensions);
}
