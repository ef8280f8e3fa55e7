/*
 * Collision and support queries for pathfinding that first check whether blocks are loaded, never
 * reading an unloaded position. Shape reduces a block's collision boxes to one block-local
 * bounding box.
 */
package top.zenvania.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.init.Blocks;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

import top.zenvania.NpcPathfindingConfig;

/** Collision queries that skip unloaded chunks. */
public final class LegacyCollision {
    private LegacyCollision() {}

    public static boolean loaded(World world, AxisAlignedBB body) {
        // Checks every column the box covers, but only at the box's bottom height; a box from x
        // 0.2 to 1.7 checks columns 0 and 1.
        for (int x = (int) Math.floor(body.field_72340_a); x <= (int) Math.floor(body.field_72336_d); x++) {
            for (int z = (int) Math.floor(body.field_72339_c); z <= (int) Math.floor(body.field_72334_f); z++) {
                if (!world.func_175667_e(new BlockPos(x, (int) body.field_72338_b, z))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static List<AxisAlignedBB> blockBoxes(World world, AxisAlignedBB body, Entity entity) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        // Scans one extra block on each side and above and below, so boxes from blocks that only
        // partly overlap are collected; y is clamped to 0..255.
        for (int x = (int) Math.floor(body.field_72340_a) - 1; x <= (int) Math.floor(body.field_72336_d) + 1; x++) {
            for (int y = Math.max(0, (int) Math.floor(body.field_72338_b) - 1);
                 y <= Math.min(255, (int) Math.floor(body.field_72337_e) + 1); y++) {
                for (int z = (int) Math.floor(body.field_72339_c) - 1; z <= (int) Math.floor(body.field_72334_f) + 1; z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // Unloaded positions are skipped, so they contribute no collision instead of
                    // failing the query.
                    if (!world.func_175667_e(pos)) {
                        continue;
                    }
                    world.func_180495_p(pos).func_185908_a(world, pos, body, boxes, entity, false);
                }
            }
        }
        return boxes;
    }

    public static boolean safeSupport(World world, BlockPos pos) {
        if (!world.func_175667_e(pos)) {
            return false;
        }
        IBlockState state = world.func_180495_p(pos);
        // Support requires a loaded, non-liquid block with a solid top face that is not
        // blacklisted and is not one of the two excluded blocks.
        return !state.func_185904_a().func_76224_d()
            && state.isSideSolid(world, pos, EnumFacing.UP)
            && !NpcPathfindingConfig.isBlacklisted(state.func_177230_c())
            && state.func_177230_c() != Blocks.field_189877_df
            && state.func_177230_c() != Blocks.field_150434_aF;
    }

    public static Shape shape(IBlockState state, World world, BlockPos pos, Entity entity) {
        List<AxisAlignedBB> boxes = new ArrayList<>();
        // Collects the block's boxes inside a region grown by 2 around the block, so boxes that
        // reach past the block's cell are still included.
        state.func_185908_a(world, pos, new AxisAlignedBB(pos).func_186662_g(2.0), boxes, entity, false);
        AxisAlignedBB bounds = null;
        for (AxisAlignedBB box : boxes) {
            // Shifts each box into block-local coordinates before taking the union, so bounds are
            // relative to the block's corner.
            box = box.func_72317_d(-pos.func_177958_n(), -pos.func_177956_o(), -pos.func_177952_p());
            bounds = bounds == null ? box : bounds.func_111270_a(box);
        }
        return new Shape(bounds);
    }

    /**
     * Wraps the local bounds; null bounds mean the block had no collision boxes.
     */
    public static final class Shape {
        private final AxisAlignedBB bounds;
        Shape(AxisAlignedBB bounds) { this.bounds = bounds; }
        public boolean isEmpty() { return bounds == null; }
        public AxisAlignedBB bounds() { return bounds; }
        public double max(EnumFacing.Axis axis) {
            // An empty shape reports 0 on every axis.
            return bounds == null ? 0.0
                : axis == EnumFacing.Axis.Y ? bounds.field_72337_e
                : axis == EnumFacing.Axis.X ? bounds.field_72336_d : bounds.field_72334_f;
        }
    }
}
