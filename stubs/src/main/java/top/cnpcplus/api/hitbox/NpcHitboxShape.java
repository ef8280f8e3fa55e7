// Stand-in for the CustomNPCs hitbox API's NpcHitboxShape (top.cnpcplus.api.hitbox), written from the mod's callers.
package top.cnpcplus.api.hitbox;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;

/** A modifier's box is relative to the NPC's feet; NpcHitboxApi.resolve returns it moved to the NPC. Null = use dimensions. */
public record NpcHitboxShape(EntityDimensions dimensions, AABB box) {
}
