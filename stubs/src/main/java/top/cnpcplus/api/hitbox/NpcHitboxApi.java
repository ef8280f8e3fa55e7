// Stand-in for the CustomNPCs hitbox API's NpcHitboxApi (top.cnpcplus.api.hitbox), written from the mod's callers.
package top.cnpcplus.api.hitbox;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import noppes.npcs.entity.EntityNPCInterface;

public final class NpcHitboxApi {
    private record Entry(ResourceLocation id, int priority, FinalDimensionsModifier modifier) {
    }

    private static volatile List<Entry> modifiers = List.of();

    private NpcHitboxApi() {
    }

    /** Adds (or replaces, by id) a modifier; lower priorities run first, so higher ones have the last word. */
    public static synchronized void registerFinalDimensionsModifier(ResourceLocation id, int priority, FinalDimensionsModifier modifier) {
        List<Entry> next = new ArrayList<>(modifiers);
        next.removeIf(e -> e.id().equals(id));
        next.add(new Entry(id, priority, modifier));
        next.sort(Comparator.comparingInt(Entry::priority));
        modifiers = List.copyOf(next);
    }

    /** The NPC type's base size scaled by the display size (5 = normal); width is used for x and z. */
    public static NpcHitboxSize getEffectiveHitboxSize(EntityNPCInterface npc, Pose pose) {
        EntityDimensions base = npc.getType().getDimensions();
        float scale = npc.display == null ? 1.0F : npc.display.getSize() / 5.0F;
        return new NpcHitboxSize(base.width() * scale, base.height() * scale, base.width() * scale);
    }

    /** Runs every modifier by priority on {@code base}; the box of the result is in world space at the NPC's position. */
    public static NpcHitboxShape resolve(EntityNPCInterface npc, Pose pose, EntityDimensions base) {
        NpcHitboxSize size = getEffectiveHitboxSize(npc, pose);
        EntityDimensions dimensions = base;
        AABB box = null;
        for (Entry entry : modifiers) {
            NpcHitboxShape shape = entry.modifier().apply(npc, pose, size, dimensions);
            if (shape != null) {
                dimensions = shape.dimensions();
                box = shape.box();
            }
        }
        Vec3 at = npc.position();
        return new NpcHitboxShape(dimensions, box == null ? dimensions.makeBoundingBox(at) : box.move(at));
    }
}
