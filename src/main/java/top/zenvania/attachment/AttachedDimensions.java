/*
 * Wraps an NPC's dimensions so that, while it clings to a surface, its box is built by
 * SupportGeometry.box around the direction up instead of upright. The constructors reduce the
 * source to width, height and depth. They derive the base class's world width and height from the
 * box oriented by up. They keep the unoriented extents so that m_20384_ and m_20390_ can build and
 * scale the box later.
 */
package top.zenvania.attachment;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.phys.AABB;

import top.cnpcplus.api.hitbox.NpcHitboxSize;
import top.zenvania.pathfinding.TerrainSnapshot;

/**
 * Dimensions of an NPC attached to a surface.  The local box is oriented so
 * that its up axis follows {@link #up}; the base width and height handed to
 * {@code super} describe the world-axis extent of that oriented box
 * ({@link #worldWidth}), while {@link #m_20384_} builds the oriented box
 * itself.
 */
public final class AttachedDimensions extends EntityDimensions {

    public final EntityDimensions original;
    public final SupportDirection up;
    public final double localWidth;
    public final double localHeight;
    public final double localDepth;

    public AttachedDimensions(EntityDimensions original, SupportDirection up) {
        // The original's box at the origin supplies the extents, so the local size is taken from
        // the unwrapped dimensions before any orientation.
        this(original, up, original.m_20384_(0D, 0D, 0D));
    }

    public AttachedDimensions(EntityDimensions original, SupportDirection up, NpcHitboxSize localBox) {
        this(original, up, localBox.x(), localBox.y(), localBox.z());
    }

    private AttachedDimensions(EntityDimensions original, SupportDirection up,
            double localWidth, double localHeight, double localDepth) {
        // The extents are first laid into an upright box at the origin, so the AABB constructor
        // reads them back in the same order whatever up is.
        this(original, up, SupportGeometry.box(new TerrainSnapshot.Point(0D, 0D, 0D),
                SupportDirection.UP, localWidth, localHeight, localDepth));
    }

    private AttachedDimensions(EntityDimensions original, SupportDirection up, AABB localBox) {
        // Height is the vertical extent of the box oriented by up, and original.f_20379_ is
        // carried over unchanged.
        super(worldWidth(up, localBox),
                (float) SupportGeometry.box(new TerrainSnapshot.Point(0D, 0D, 0D), up,
                        localBox.m_82362_(), localBox.m_82376_(), localBox.m_82385_()).m_82376_(),
                original.f_20379_);
        this.original = original;
        this.up = up;
        this.localWidth = localBox.m_82362_();
        this.localHeight = localBox.m_82376_();
        this.localDepth = localBox.m_82385_();
    }

    private static float worldWidth(SupportDirection up, AABB localBox) {
        AABB support = SupportGeometry.box(new TerrainSnapshot.Point(0D, 0D, 0D), up,
                localBox.m_82362_(), localBox.m_82376_(), localBox.m_82385_());
        // The larger of the oriented box's width and depth extents, so the single width of the
        // base class covers the box along both horizontal axes.
        return (float) Math.max(support.m_82362_(), support.m_82385_());
    }

    @Override
    public AABB m_20384_(double x, double y, double z) {
        return SupportGeometry.box(new TerrainSnapshot.Point(x, y, z), up,
                localWidth, localHeight, localDepth);
    }

    @Override
    public EntityDimensions m_20390_(float widthScale, float heightScale) {
        // Width and depth share widthScale: a 0.6 x 1.8 x 0.6 box scaled by 2 and 1 becomes 1.2 x
        // 1.8 x 1.2, and the new instance derives its world width and height again.
        return new AttachedDimensions(original.m_20390_(widthScale, heightScale), up,
                localWidth * widthScale, localHeight * heightScale, localDepth * widthScale);
    }

    public static EntityDimensions unwrap(EntityDimensions size) {
        // Strips only one layer of wrapping.
        return size instanceof AttachedDimensions attached ? attached.original : size;
    }
}
