/*
 * Turns the world's blocks around an NPC into facts a path planner can use: per-cell bit flags
 * from classify, whether the body fits, standing heights, node offsets that press the body against
 * a ladder or wall, and checks along straight lines. Most queries call classify again on
 * neighbours, so each answer reads the live world at call time. Builder copies a bounded box of
 * cells in steps: capture must be called until it returns true before freeze, which throws
 * otherwise. Mode 2 of IDataAIPathfinding selects the attachment's box and enables the wall logic
 * throughout.
 */
package top.zenvania.pathfinding;

import static top.zenvania.pathfinding.TerrainSnapshot.BODY;
import static top.zenvania.pathfinding.TerrainSnapshot.LADDER;
import static top.zenvania.pathfinding.TerrainSnapshot.SUPPORT;
import static top.zenvania.pathfinding.TerrainSnapshot.WALL_EAST;
import static top.zenvania.pathfinding.TerrainSnapshot.WALL_NORTH;
import static top.zenvania.pathfinding.TerrainSnapshot.WALL_SOUTH;
import static top.zenvania.pathfinding.TerrainSnapshot.WALL_WEST;
import static top.zenvania.pathfinding.TerrainSnapshot.WATER;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import noppes.npcs.entity.EntityNPCInterface;

import top.zenvania.NpcPathfindingConfig;
import top.zenvania.attachment.SupportDirection;

final class TerrainSampler {
    private final EntityNPCInterface npc;
    private final Level level;

    TerrainSampler(EntityNPCInterface npc, Level level) {
        this.npc = npc;
        this.level = level;
    }
    /**
     * Mode 2 plans with the attachment's local box, otherwise with the entity's bounding box;
     * every width and height test below uses this box.
     */
    private AABB planningBody() {
        return npc.ais instanceof IDataAIPathfinding pathing && pathing.zenvania$getMode() == 2
                ? top.zenvania.attachment.AttachmentState.of(npc).localBox() : npc.getBoundingBox();
    }
    /**
     * Null, out-of-build-range or unloaded positions are false, and classify maps them to 0, so
     * they act as solid, unsupported space.
     */
    boolean loaded(BlockPos pos) {
        return pos != null && pos.getY() >= level.getMinBuildHeight() && pos.getY() < level.getMaxBuildHeight() && level.hasChunkAt(pos);
    }
    /**
     * Bit flags: 1 passable, 2 support top, 4 climbable, 8 swimmable,
     * 16/32/64/128 sturdy north/south/west/east face.
     */
    int classify(BlockPos pos) {
        // A result of 0 means no flag at all: not passable, no support, no walls.
        if (!loaded(pos)) return 0;
        BlockState s = level.getBlockState(pos);
        // Blacklisted and harmful blocks also return 0, exactly like unloaded cells; campfires
        // count only while lit.
        if (NpcPathfindingConfig.isBlacklisted(s.getBlock()) || s.getFluidState().is(FluidTags.LAVA) || s.is(Blocks.FIRE) || s.is(Blocks.SOUL_FIRE) || s.is(Blocks.CACTUS) || s.is(Blocks.MAGMA_BLOCK) || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.WITHER_ROSE) || ((s.is(Blocks.CAMPFIRE) || s.is(Blocks.SOUL_CAMPFIRE)) && Boolean.TRUE.equals(s.getValue(CampfireBlock.LIT)))) return 0;
        boolean climb = s.is(BlockTags.CLIMBABLE) || s.isLadder(level, pos, npc), water = s.getFluidState().is(FluidTags.WATER);
        VoxelShape shape = s.getCollisionShape(level, pos);
        // The ladder flag is set before the water test so waterlogged climbables keep it.
        int flags = climb ? LADDER : 0;
        // Water returns early with no support or wall flags; a non-swimmer therefore finds a water
        // cell neither passable nor standable.
        if (water) {
            if (npc.ais != null && npc.ais.canSwim) flags |= BODY | WATER;
            return flags;
        }
        // A snow layer (non-negative snowHeight) is treated as walk-through.
        boolean decorative = GroundSurface.snowHeight(level, pos) >= 0.0;
        if (shape.isEmpty() || decorative || climb || interactableDoor(s) || NpcPathfindingConfig.isWhitelisted(s.getBlock())) flags |= BODY;
        // Only cells that stay impassable and have a shape get support and wall flags.
        if (!shape.isEmpty() && (flags & BODY) == 0) {
            if (TerrainSnapshot.hasSupportTop(shape.bounds().maxY)) flags |= SUPPORT;
            if (!climb) {
                if (s.isFaceSturdy(level, pos, Direction.NORTH)) flags |= WALL_NORTH;
                if (s.isFaceSturdy(level, pos, Direction.SOUTH)) flags |= WALL_SOUTH;
                if (s.isFaceSturdy(level, pos, Direction.WEST)) flags |= WALL_WEST;
                if (s.isFaceSturdy(level, pos, Direction.EAST)) flags |= WALL_EAST;
            }
        }
        // A block below whose collision rises above 1.0, such as a fence topping out at 1.5, pokes
        // into this cell, so its passable flag is cleared.
        BlockPos below = pos.below();
        if ((flags & BODY) != 0 && loaded(below)) {
            VoxelShape lower = level.getBlockState(below).getCollisionShape(level, below);
            if (!lower.isEmpty() && lower.bounds().maxY > 1.0 && lower.bounds().minY < 2.0) flags &= ~BODY;
        }
        return flags;
    }
    /**
     * Tests every block the planning box would overlap when centred on the node (with its offset),
     * from pos up to the body's top measured from GroundSurface.bodyY. Example: floor 64.0 and
     * height 1.95 give floor(65.949999) = 65, so rows 64 and 65.
     */
    boolean bodyClear(BlockPos pos) {
        double minimum = GroundSurface.bodyY(level, pos);
        AABB body = planningBody();
        TerrainSnapshot.NodeOffset nodeOffset = nodeOffset(pos);
        double halfX = body.getXsize() / 2.0;
        double halfZ = body.getZsize() / 2.0;
        for (int y = pos.getY(); y <= (int) Math.floor(minimum + body.getYsize() - 0.000001); ++y) {
            // The 1e-6 nudges stop an edge lying exactly on a block boundary from pulling in the
            // next column. Width 0.6 at x=10 spans floor(10.2) to floor(10.8), one column; width
            // 1.2 spans 9 to 11.
            int minimumX = (int) Math.floor(pos.getX() + 0.5 + nodeOffset.x() - halfX + 1.0E-6);
            int maximumX = (int) Math.floor(pos.getX() + 0.5 + nodeOffset.x() + halfX - 1.0E-6);
            for (int x = minimumX; x <= maximumX; ++x) for (int minimumZ = (int) Math.floor(pos.getZ() + 0.5 + nodeOffset.z() - halfZ + 1.0E-6), maximumZ = (int) Math.floor(pos.getZ() + 0.5 + nodeOffset.z() + halfZ - 1.0E-6), z = minimumZ; z <= maximumZ; ++z) {
                BlockPos check = new BlockPos(x, y, z);
                double snow = GroundSurface.snowHeight(level, check);
                // Snow whose top rises above the body's floor also blocks.
                if ((classify(check) & BODY) == 0 || snow > 0.0 && check.getY() + snow > minimum + 1.0E-6) return false;
            }
        }
        return true;
    }

    /**
     * Needs a clear body plus a supporting block below, or a swimmable water cell, or, when
     * climbing is allowed, a ladder in this cell or the one below.
     */
    boolean standable(BlockPos pos, boolean climbing) {
        if (!bodyClear(pos)) return false;
        int cell = classify(pos), below = classify(pos.below());
        return (below & SUPPORT) != 0 || (cell & WATER) != 0 || climbing && ((cell | below) & LADDER) != 0;
    }

    boolean ladder(BlockPos pos) {
        return ((classify(pos) | classify(pos.below())) & LADDER) != 0;
    }

    /**
     * Shifts the node off the block centre so the body rests against the ladder or wall it climbs.
     */
    private TerrainSnapshot.NodeOffset nodeOffset(BlockPos pos) {
        // The ladder may be in this cell or the one below.
        BlockPos climb = (classify(pos) & LADDER) != 0 ? pos : pos.below();
        boolean ladder = (classify(climb) & LADDER) != 0;
        boolean wall = ((IDataAIPathfinding) npc.ais).zenvania$getMode() == 2;
        if (!ladder && !wall) return TerrainSnapshot.NodeOffset.ZERO;
        AABB body = planningBody();

        Direction face = null; double blockThickness = 0.0;
        if (ladder) {
            VoxelShape ladderShape = level.getBlockState(climb).getCollisionShape(level, climb);
            // A shape under 0.5 thick on one axis and at least 0.5 on the other picks the face it
            // hugs and its thickness from that face; shapes thin or thick on both axes leave face
            // null and no offset.
            if (!ladderShape.isEmpty()) { AABB box = ladderShape.bounds(); if (box.getXsize() < 0.5 && box.getZsize() >= 0.5) { face = box.minX < 0.5 ? Direction.WEST : Direction.EAST; blockThickness = face == Direction.WEST ? box.maxX : 1.0 - box.minX; } else if (box.getZsize() < 0.5 && box.getXsize() >= 0.5) { face = box.minZ < 0.5 ? Direction.NORTH : Direction.SOUTH; blockThickness = face == Direction.NORTH ? box.maxZ : 1.0 - box.minZ; } }
            else face = wallDirection(climb);
            if (face == null) return TerrainSnapshot.NodeOffset.ZERO;
            // Example: ladder box minZ 0.8125 gives SOUTH and thickness 0.1875; a body 1.0 deep
            // wants 0.1875 + 0.5 + 0.001 - 0.5 = 0.1885, while a 0.6 body wants a negative value
            // clamped to 0.
            double width = face == Direction.WEST || face == Direction.EAST ? body.getXsize() : body.getZsize();
            double wanted = Math.max(0.0, blockThickness + width / 2.0 + 0.001 - 0.5);
            // The offset points away from the face, so SOUTH (stepZ +1) gives z = -0.1885.
            return new TerrainSnapshot.NodeOffset(-face.getStepX() * wanted, -face.getStepZ() * wanted);
        }

        // Wall mode: each set bit i of the mask is paired with TerrainSnapshot.HORIZONTAL[i] and
        // pushes the node by half the width plus 0.001 minus 0.5, so only bodies wider than about
        // one block move; width 1.5 moves 0.251.
        int mask = wallMask(pos); double x = 0.0, z = 0.0;
        for (int i = 0; i < TerrainSnapshot.HORIZONTAL.length; i++) { if ((mask & 1 << i) == 0) continue; int[] d = TerrainSnapshot.HORIZONTAL[i]; double width = d[0] != 0 ? body.getXsize() : body.getZsize(); double wanted = Math.max(0.0, width / 2.0 + 0.001 - 0.5); x -= d[0] * wanted; z -= d[1] * wanted; }
        return new TerrainSnapshot.NodeOffset(x, z);
    }
    /**
     * Block centre plus offset, with standY as height.
     */
    Vec3 nodePosition(BlockPos pos) {
        TerrainSnapshot.NodeOffset offset = nodeOffset(pos);
        return new Vec3(pos.getX() + 0.5 + offset.x(), standY(pos), pos.getZ() + 0.5 + offset.z());
    }
    /**
     * Snow cells use GroundSurface.bodyY; otherwise the top of the collision below, e.g. a slab at
     * y=63 gives 63.5, and with no support the block floor.
     */
    double standY(BlockPos pos) {
        double snow = GroundSurface.snowHeight(level, pos);
        if (snow >= 0.0) return GroundSurface.bodyY(level, pos);
        BlockPos support = pos.below();
        if (!loaded(support) || (classify(support) & SUPPORT) == 0) return pos.getY();
        VoxelShape shape = level.getBlockState(support).getCollisionShape(level, support);
        return shape.isEmpty() ? pos.getY() : support.getY() + shape.max(Direction.Axis.Y);
    }
    /**
     * Logical feet cell used for planning; snaps to a nearby ladder, wall or
     * standable cell instead of the entity's raw block position.
     */
    BlockPos feetPosition() { return feetPosition(npc); }
    BlockPos feetPosition(Entity entity) {
        if (entity == npc && npc.ais instanceof IDataAIPathfinding pathing && pathing.zenvania$getMode() == 2) {
            // Mode 2 samples a point 0.05 along the attachment's up direction from the entity
            // position.
            var attachment = top.zenvania.attachment.AttachmentState.of(npc); var up = attachment.up();
            BlockPos near = BlockPos.containing(npc.getX() + up.x * 0.05, npc.getY() + up.y * 0.05, npc.getZ() + up.z * 0.05);
            // Detached on the ground, that point lands inside a slab or other low block stood on,
            // so the cell above it becomes the feet cell.
            if (!attachment.attached() && npc.onGround() && (classify(near) & SUPPORT) != 0) near = near.above();
            // While attached, keeps that cell if its surface is valid, otherwise picks among the
            // 27 cells around it the one whose fitted foot lies nearest the NPC; if none is valid
            // the raw cell is used.
            if (attachment.attached()) { if (surfaceValid(near, up)) return near; BlockPos best = null; double bestDistance = Double.MAX_VALUE; for (int x=-1;x<=1;x++) for (int y=-1;y<=1;y++) for (int z=-1;z<=1;z++) { BlockPos candidate=near.offset(x,y,z); if (surfaceValid(candidate,up)) { double distance=surfaceFoot(candidate,up).distanceToSqr(npc.position()); if (distance<bestDistance) {bestDistance=distance; best=candidate;} } } if(best!=null) return best; }
            return near;
        }
        // Adding 0.05 to the box bottom puts feet on a slab inside the slab cell, which is moved
        // up later.
        double exactY = entity.getBoundingBox().minY;
        BlockPos pos = BlockPos.containing(entity.getX(), exactY + 0.05, entity.getZ());

        // Prefer a climbable or wall-supported cell under the body.
        if (entity == npc) {
            // Outside wall mode a ladder column wins only within 0.3 blocks (0.09 squared) of the
            // entity; in wall mode any distance is allowed. Using <= lets later columns win ties.
            boolean wall = ((IDataAIPathfinding) npc.ais).zenvania$getMode() == 2; AABB body = entity.getBoundingBox(); BlockPos ladder = pos; double ladderDistance = wall ? Double.MAX_VALUE : 0.09;
            for (int x = (int) Math.floor(body.minX); x <= (int) Math.floor(body.maxX); ++x) for (int z = (int) Math.floor(body.minZ); z <= (int) Math.floor(body.maxZ); ++z) { BlockPos support = new BlockPos(x, pos.getY(), z); BlockPos wallTop = wall && wallDirection(support) == null ? support.below() : support;
                if (ladder(support) || (wall && wallDirection(wallTop) != null && bodyClear(support))) { Vec3 center = nodePosition(wall ? wallTop : support); double d = (center.x - entity.getX()) * (center.x - entity.getX()) + (center.z - entity.getZ()) * (center.z - entity.getZ()); if (d <= ladderDistance) { ladderDistance = d; ladder = support; } } }
            // If the winner is the starting cell itself, the normal ground logic runs.
            if (!ladder.equals(pos)) return ladder;
        }

        if (entity.onGround() && (classify(pos) & SUPPORT) != 0) pos = pos.above();
        // Airborne entities keep their raw cell.
        if (!entity.onGround() || standable(pos, true)) return pos;
        // On the ground but not standable: among the 3x3 cells at this height, one qualifies only
        // if standable, its stand height is within 0.1 of the feet and the body overlaps it; the
        // nearest centre wins, else pos.
        BlockPos best = pos; double bestDistance = Double.MAX_VALUE;
        for (int x = -1; x <= 1; ++x) for (int z = -1; z <= 1; ++z) {
            BlockPos candidate = pos.offset(x, 0, z); if (!standable(candidate, true)) continue;
            if (Math.abs(standY(candidate) - exactY) > 0.1) continue;
            // Only consider neighbours that the body actually overlaps.
            AABB body = entity.getBoundingBox();
            if (body.maxX <= candidate.getX() || body.minX >= candidate.getX() + 1 || body.maxZ <= candidate.getZ() || body.minZ >= candidate.getZ() + 1) continue;
            double distance = Math.pow(candidate.getX() + 0.5 - entity.getX(), 2) + Math.pow(candidate.getZ() + 0.5 - entity.getZ(), 2);
            if (distance < bestDistance) { bestDistance = distance; best = candidate; }
        }
        return best;
    }

    /**
     * Wooden doors count as passable only when doorInteract is 0 or 1.
     */
    private boolean interactableDoor(BlockState state) {
        return state.is(BlockTags.WOODEN_DOORS) && npc.ais != null && (npc.ais.doorInteract == 0 || npc.ais.doorInteract == 1);
    }

    /**
     * True only for such a door that is loaded and currently closed.
     */
    boolean interactableDoor(BlockPos pos) {
        return loaded(pos) && interactableDoor(level.getBlockState(pos))
                && !Boolean.TRUE.equals(level.getBlockState(pos).getValue(DoorBlock.OPEN));
    }

    /**
     * Returns the lowest set bit of wallMask in north, south, west, east order, or null for no
     * wall.
     */
    Direction wallDirection(BlockPos pos) {
        int mask = wallMask(pos); if (mask == 0) return null;
        Direction[] values = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
        return values[Integer.numberOfTrailingZeros(mask)];
    }

    /**
     * Bit i is set when the neighbour in faces[i], or the block above it, has a sturdy face
     * pointing back at this cell; the north neighbour must be sturdy on its south face.
     */
    private int wallMask(BlockPos pos) {
        Direction[] faces = { Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST };
        // A neighbour counts as a wall when its face toward this cell is sturdy.
        int[] need = { WALL_SOUTH, WALL_NORTH, WALL_EAST, WALL_WEST };
        int mask = 0; for (int i = 0; i < faces.length; i++) { BlockPos side = pos.relative(faces[i]); if (((classify(side) | classify(side.above())) & need[i]) != 0) mask |= 1 << i; }
        // Opposite faces are dropped; an adjacent second face needs a filled corner.
        if (Integer.bitCount(mask) > 1) { int a = Integer.numberOfTrailingZeros(mask); for (int i = a + 1; i < faces.length; i++) if ((mask & 1 << i) != 0) { BlockPos corner = pos.relative(faces[a]).relative(faces[i]); int joined = need[a] | need[i]; if (i == (a ^ 1) || ((classify(corner) | classify(corner.above())) & joined) != joined) mask &= ~(1 << i); } }
        return mask;
    }

    /**
     * The block providing the wall's sturdy face: the side block, else the
     * one above it, falling back to the side block.
     */
    BlockPos wallSupportBlock(BlockPos pos, Direction wall) {
        // Returns the side block when its face toward pos is sturdy, else the block above when
        // that one is, else the side block.
        BlockPos side = pos.relative(wall); Direction support = wall.getOpposite();
        if (loaded(side) && level.getBlockState(side).isFaceSturdy(level, side, support)) return side;
        BlockPos above = side.above();
        return loaded(above) && level.getBlockState(above).isFaceSturdy(level, above, support) ? above : side;
    }

    /**
     * Moves an unreachable target to the nearest standable (or, in wall mode,
     * surface-valid) cell within a small neighbourhood.
     */
    BlockPos resolveTarget(BlockPos requested, boolean wallContinuation) {
        // With wall continuation, a cell valid for any support direction is accepted as is.
        if (wallContinuation) for (SupportDirection direction : SupportDirection.values()) if (surfaceValid(requested, direction)) return requested;
        // Unloaded targets are returned unchanged.
        if (!loaded(requested) || standable(requested, true)
                || (wallContinuation && bodyClear(requested) && wallDirection(requested) != null)) return requested;
        BlockPos best = null;
        BlockPos origin = wallContinuation ? feetPosition() : requested;
        double bestScore = Double.MAX_VALUE;
        // Searches square rings of radius 0 to 2, each over dy -3..3, and returns from the first
        // ring with any hit. Score is squared distance plus 0.35 per block of height: in ring 0,
        // dy=-1 scores 1.35 and beats dy=2 at 4.7.
        for (int radius = 0; radius <= 2; ++radius) {
            for (int dx = -radius; dx <= radius; ++dx) for (int dz = -radius; dz <= radius; ++dz) {
                if (radius > 0 && Math.max(Math.abs(dx), Math.abs(dz)) != radius) continue;
                for (int dy = -3; dy <= 3; ++dy) {
                    BlockPos pos = requested.offset(dx, dy, dz);
                    if (!(standable(pos, true) || (wallContinuation && Arrays.stream(SupportDirection.values()).anyMatch(direction -> surfaceValid(pos, direction))))) continue;
                    double intentError = pos.distSqr(requested) + Math.abs(dy) * 0.35;
                    // In wall mode, equal scores prefer the cell nearer the NPC's own feet.
                    if (intentError < bestScore || (wallContinuation && best != null && intentError == bestScore && pos.distSqr(origin) < best.distSqr(origin))) { bestScore = intentError; best = pos; }
                }
            }
            if (best != null) return best;
        }
        // When nothing within the rings qualifies, the request stands.
        return requested;
    }
    /**
     * Body height in whole blocks, at least 1; 1.95 gives 2.
     */
    int bodyHeight() { return Math.max(1, (int)Math.ceil(planningBody().getYsize())); }

    /**
     * Only level moves (height change up to 0.05) pass. Samples five per block, so 2.3 blocks
     * gives 12 steps and 13 points; each point must be standable without climbing, at matching
     * stand height, over loaded columns and free of collision.
     */
    boolean groundLineClear(Vec3 from, Vec3 to) {
        if (Math.abs(from.y - to.y) > 0.05) return false;
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to) * 5.0));
        for (int i = 0; i <= samples; ++i) {
            Vec3 point = from.lerp(to, i / (double) samples);
            BlockPos below = BlockPos.containing(point.x, point.y + 0.05, point.z);
            // Over a slab or another block lower than a full one, the point lands inside it, so the cell above is stood in.
            if ((classify(below) & SUPPORT) != 0) below = below.above();
            if (!standable(below, false) || Math.abs(standY(below) - point.y) > 0.05) return false;
            AABB box = planningBody(); double halfX = box.getXsize() / 2.0, halfZ = box.getZsize() / 2.0;
            // The box starts 1e-5 above the feet so touching the floor is not a collision.
            AABB space = new AABB(point.x - halfX, point.y + 1.0E-5, point.z - halfZ, point.x + halfX, point.y + box.getYsize(), point.z + halfZ);
            // Every column covered by the body must be loaded.
            for (int x = (int) Math.floor(space.minX); x <= (int) Math.floor(space.maxX); ++x) for (int z = (int) Math.floor(space.minZ); z <= (int) Math.floor(space.maxZ); ++z) if (!loaded(new BlockPos(x, below.getY(), z))) return false;
            if (!level.noCollision(npc, space)) return false;
        }
        return true;
    }

    /**
     * One loaded check per block of distance, then a block-collider ray that ignores fluids; only
     * a miss counts as clear sight.
     */
    boolean lineOfSight(Vec3 from, Vec3 to) {
        // Any sample point in an unloaded chunk fails the check.
        int samples = Math.max(1, (int) Math.ceil(from.distanceTo(to)));
        for (int i = 0; i <= samples; ++i)
            if (!loaded(BlockPos.containing(from.lerp(to, i / (double) samples)))) return false;
        return level.clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, npc)).getType() == HitResult.Type.MISS;
    }

    /**
     * The caller drives capture on the returned builder until it finishes, then calls freeze.
     */
    Builder begin(BlockPos start, BlockPos goal) {
        return new Builder(start, goal);
    }

    boolean surfaceValid(BlockPos cell, SupportDirection requested) {
        return top.zenvania.attachment.AttachmentState.of(npc).valid(surfaceFoot(cell, requested), requested);
    }

    /**
     * For UP the foot is the node position raised 0.001; other directions start 0.001 inside the
     * cell face opposite up (0.5 - 0.499). The point is then fitted to the body's widths and
     * checked with the attachment's validity test.
     */
    Vec3 surfaceFoot(BlockPos cell, SupportDirection requested) {
        Vec3 foot = requested == SupportDirection.UP ? nodePosition(cell).add(0.0, 0.001, 0.0)
                : new Vec3(cell.getX() + 0.5 - requested.x * 0.499, cell.getY() + 0.5 - requested.y * 0.499, cell.getZ() + 0.5 - requested.z * 0.499);
        AABB body = top.zenvania.attachment.AttachmentState.of(npc).localBox();
        var point = top.zenvania.attachment.SupportGeometry.fitSurfacePoint(new TerrainSnapshot.Point(foot.x, foot.y, foot.z),
                requested, body.getXsize(), body.getZsize(), p -> top.zenvania.attachment.AttachmentState.of(npc).valid(new Vec3(p.x(), p.y(), p.z()), requested));
        return new Vec3(point.x(), point.y(), point.z());
    }

    /**
     * Wall climbs need the same wall direction at both ends. Samples ten per block; every sample
     * must keep a clear body, stay on a ladder or on that same wall, and leave the entity's box,
     * moved there and shrunk by 1e-5, free of collision.
     */
    boolean climbLineClear(BlockPos a, BlockPos b, boolean ladder) {
        Direction wall = wallDirection(a);
        if (!ladder && (wall == null || wall != wallDirection(b))) return false;
        Vec3 beginning = nodePosition(a), end = nodePosition(b);
        int samples = Math.max(1, (int)Math.ceil(beginning.distanceTo(end) * 10.0));
        for (int i = 0; i <= samples; ++i) { double f = i / (double)samples; BlockPos pos = BlockPos.containing(a.getX() + 0.5 + (b.getX() - a.getX()) * f, a.getY() + (b.getY() - a.getY()) * f + 1.0E-6, a.getZ() + 0.5 + (b.getZ() - a.getZ()) * f); if (!bodyClear(pos) || (ladder ? !ladder(pos) : wallDirection(pos) != wall)) return false; Vec3 p = beginning.lerp(end, f); if (!level.noCollision(npc, npc.getBoundingBox().move(p.x - npc.getX(), p.y - npc.getBoundingBox().minY, p.z - npc.getZ()).deflate(1.0E-5))) return false; }
        return true;
    }

    final class Builder {
        /**
         * Lowest corner of the captured box; cell index is x + z*sizeX + y*sizeX*sizeZ.
         */
        private final GridPos minimum;
        private final int sizeX;
        private final int sizeY;
        private final int sizeZ;
        private final boolean swimming;
        private final byte[] blocks;
        /**
         * Only allocated for modes 2, 4 and 5; null otherwise.
         */
        private final byte[] sightBlocked;
        /**
         * Snow is stored negative as -1 - round(height*1000) (0.125 becomes -126); a support top
         * is stored in thousandths (slab 500).
         */
        private final short[] supportHeights;
        private final double widthX;
        private final double widthZ;
        private final double actualHeight;
        /**
         * Only non-zero offsets are kept.
         */
        private final Map<GridPos, TerrainSnapshot.NodeOffset> nodeOffsets = new HashMap<>();
        private final Map<GridPos, top.zenvania.attachment.SurfaceSnapshot.Cell> surfaceCells = new HashMap<>();
        /**
         * cursor counts cells captured so far and lets capture resume across calls.
         */
        private final boolean wallMode; private final SupportDirection startUp; private int cursor;

        Builder(BlockPos start, BlockPos goal) {
            // X and Z span start and goal plus 8 blocks, capped at 32 from start: start 0 and goal
            // 100 give -8..32, 41 cells. Y reaches maxDropHeight+2 below the lower end (at most 26
            // below start) and 5 plus body height above the higher end (at most 30 above), within
            // build limits.
            int minX=Math.max(start.getX()-32,Math.min(start.getX(),goal.getX())-8), maxX=Math.min(start.getX()+32,Math.max(start.getX(),goal.getX())+8), minZ=Math.max(start.getZ()-32,Math.min(start.getZ(),goal.getZ())-8), maxZ=Math.min(start.getZ()+32,Math.max(start.getZ(),goal.getZ())+8); int minY=Math.max(level.getMinBuildHeight(),Math.max(start.getY()-26,Math.min(start.getY(),goal.getY())-NpcPathfindingConfig.maxDropHeight-2)), maxY=Math.min(level.getMaxBuildHeight()-1,Math.min(start.getY()+30,Math.max(start.getY(),goal.getY())+5+bodyHeight())); minimum = new GridPos(minX,minY,minZ); sizeX=maxX-minX+1; sizeY=Math.max(1,maxY-minY+1); sizeZ=maxZ-minZ+1; AABB body=planningBody(); actualHeight=body.getYsize(); widthX=body.getXsize(); widthZ=body.getZsize(); swimming=npc.ais != null && npc.ais.canSwim; blocks=new byte[sizeX*sizeY*sizeZ]; int mode=((IDataAIPathfinding) npc.ais).zenvania$getMode(); wallMode=mode == 2; startUp=wallMode ? top.zenvania.attachment.AttachmentState.of(npc).up() : SupportDirection.UP; sightBlocked=(mode == 2 || mode == 4 || mode == 5) ? new byte[blocks.length] : null; supportHeights=new short[blocks.length];
        }

        /**
         * Captures up to maxBlocks more cells and returns true once every cell is done.
         */
        boolean capture(int maxBlocks) {
            int end=Math.min(blocks.length,cursor+maxBlocks); BlockPos.MutableBlockPos pos=new BlockPos.MutableBlockPos();
            while(cursor<end) { int x=cursor%sizeX,z=cursor/sizeX%sizeZ,y=cursor/(sizeX*sizeZ); pos.set(minimum.x()+x,minimum.y()+y,minimum.z()+z); blocks[cursor]=(byte)classify(pos);
                // Wall mode stores a surface cell: sturdy-face bits by SupportDirection ordinal
                // for flagged cells, and boxes that are a full cube for zero-flag cells, nothing
                // for openable doors, otherwise world-space collision boxes.
                if(wallMode && loaded(pos)) { var state=level.getBlockState(pos); int faces=0; if(blocks[cursor]!=0) for(SupportDirection direction:SupportDirection.values()) if(state.isFaceSturdy(level,pos,direction.direction())) faces|=1<<direction.ordinal(); List<AABB> boxes=blocks[cursor]==0 ? List.of(new AABB(pos)) : interactableDoor(state)?List.of():state.getCollisionShape(level,pos).toAabbs().stream().map(box->box.move(pos)).toList(); surfaceCells.put(new GridPos(pos.getX(),pos.getY(),pos.getZ()),new top.zenvania.attachment.SurfaceSnapshot.Cell(boxes,faces)); }
                // X varies fastest, then Z, then Y, so the cell below (one layer back) is already
                // captured when its ladder flag is read here.
                int below=cursor-(sizeX*sizeZ); int flags=blocks[cursor]; boolean climb=(flags&LADDER)!=0 || (below>=0 && (blocks[below]&LADDER)!=0) || (wallMode && (flags&BODY)!=0 && (widthX>0.998 || widthZ>0.998)); if(climb) { var o=nodeOffset(pos); if(o.x()!=0 || o.z()!=0) nodeOffsets.put(new GridPos(pos.getX(),pos.getY(),pos.getZ()),o); } if(sightBlocked!=null) sightBlocked[cursor]=(byte)((!loaded(pos) || !level.getBlockState(pos).getCollisionShape(level,pos).isEmpty()) ? 1 : 0); double snow=GroundSurface.snowHeight(level,pos); if(snow>=0.0) supportHeights[cursor]=(short)(-1 - Math.round(snow*1000.0)); if(supportHeights!=null && (blocks[cursor]&SUPPORT)!=0) supportHeights[cursor]=(short)Math.round(level.getBlockState(pos).getCollisionShape(level,pos).max(Direction.Axis.Y)*1000.0); ++cursor;
            }
            return cursor==blocks.length;
        }

        TerrainSnapshot freeze() {
            // Wall mode also attaches the surface snapshot with the starting up direction.
            if(cursor!=blocks.length) throw new IllegalStateException("Incomplete snapshot"); var snapshot=new TerrainSnapshot(minimum,sizeX,sizeY,sizeZ,swimming,blocks,widthX,actualHeight,widthZ,sightBlocked,supportHeights,nodeOffsets); if(wallMode) snapshot.setSurfaces(new top.zenvania.attachment.SurfaceSnapshot(surfaceCells,widthX,actualHeight,widthZ,startUp)); return snapshot;
        }
    }
}
