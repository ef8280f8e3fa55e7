// Stand-in for Minecraft 1.21's Level (net.minecraft.world.level), written from the mod's callers.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Blocks held in memory (unset = air), chunks loaded once a block is set in their column, and the entities. */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new ConcurrentHashMap<>();
    private final Set<Long> chunks = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Entity> entities = new ConcurrentSkipListMap<>();
    private final Map<UUID, Entity> byUuid = new ConcurrentHashMap<>();
    protected volatile long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    public MinecraftServer getServer() { return null; }
    public ResourceKey<Level> dimension() { return dimension; }
    public long getGameTime() { return gameTime; }
    /**
     * Fixed for every dimension here; Minecraft takes the range from the dimension type, so the
     * nether's is 0 to 256.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    // ---- blocks and chunks

    public void loadChunk(int cx, int cz) { chunks.add(chunkKey(cx, cz)); }

    @Override public boolean hasChunkAt(BlockPos pos) { return chunks.contains(chunkKey(pos.getX() >> 4, pos.getZ() >> 4)); }

    /**
     * Outside the build height Minecraft returns void air; this stub gives plain air there.
     */
    @Override public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** Sets the block (flags are ignored) and loads its chunk; false when nothing changed or outside the build height. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight()) return false;
        loadChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockPos key = pos.immutable();
        BlockState old = state.is(Blocks.AIR) ? blocks.remove(key) : blocks.put(key, state);
        return !state.equals(old == null ? Blocks.AIR.defaultBlockState() : old);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** World-space collision shapes of the blocks whose boxes overlap {@code box}. */
    public Iterable<VoxelShape> getBlockCollisions(Entity entity, AABB box) {
        List<VoxelShape> shapes = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Minecraft scans one extra cell on each side so blocks taller than a cell, such as
        // fences, are found; this stub scans only the cells the box covers.
        for (int x = (int) Math.floor(box.minX); x <= (int) Math.floor(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y <= (int) Math.floor(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z <= (int) Math.floor(box.maxZ); z++) {
                    BlockState state = blocks.get(pos.set(x, y, z));
                    if (state == null) continue;
                    VoxelShape shape = state.getCollisionShape(this, pos);
                    if (shape.isEmpty()) continue;
                    VoxelShape moved = shape.move(x, y, z);
                    if (moved.toAabbs().stream().anyMatch(box::intersects)) shapes.add(moved);
                }
        return shapes;
    }

    /**
     * Blocks only here; Minecraft also counts entities with hard collision, such as boats, and the
     * world border.
     */
    public boolean noCollision(Entity entity, AABB box) { return !getBlockCollisions(entity, box).iterator().hasNext(); }

    /** Walks the blocks along the segment in order; a hit when it enters a block's shape. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        double dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tx = next(from.x, x, dx), ty = next(from.y, y, dy), tz = next(from.z, z, dz);
        double ex = sx == 0 ? Double.MAX_VALUE : 1 / Math.abs(dx), ey = sy == 0 ? Double.MAX_VALUE : 1 / Math.abs(dy), ez = sz == 0 ? Double.MAX_VALUE : 1 / Math.abs(dz);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        while (true) {
            BlockState state = blocks.get(pos.set(x, y, z));
            if (state != null && clipBlock(context.getBlockShape(state, this, pos), pos, from, dx, dy, dz)) return new BlockHitResult(false);
            double t = Math.min(tx, Math.min(ty, tz));
            if (t > 1) break;
            if (t == tx) { x += sx; tx += ex; } else if (t == ty) { y += sy; ty += ey; } else { z += sz; tz += ez; }
        }
        return new BlockHitResult(true);
    }

    private static double next(double start, int cell, double d) {
        return d > 0 ? (cell + 1 - start) / d : d < 0 ? (cell - start) / d : Double.MAX_VALUE;
    }

    /** Whether the segment enters a box of the shape (touching a face does not count). */
    private static boolean clipBlock(VoxelShape shape, BlockPos pos, Vec3 from, double dx, double dy, double dz) {
        double[] o = {from.x, from.y, from.z}, d = {dx, dy, dz};
        for (AABB b : shape.move(pos.getX(), pos.getY(), pos.getZ()).toAabbs()) {
            double[] lo = {b.minX, b.minY, b.minZ}, hi = {b.maxX, b.maxY, b.maxZ};
            double tMin = -Double.MAX_VALUE, tMax = 1;
            boolean miss = false;
            for (int a = 0; a < 3; a++) {
                if (d[a] == 0) { miss |= o[a] <= lo[a] || o[a] >= hi[a]; continue; }
                double t0 = (lo[a] - o[a]) / d[a], t1 = (hi[a] - o[a]) / d[a];
                tMin = Math.max(tMin, Math.min(t0, t1));
                tMax = Math.min(tMax, Math.max(t0, t1));
            }
            if (!miss && tMax > 0 && tMin < tMax) return true;
        }
        return false;
    }

    private static long chunkKey(int cx, int cz) { return (long) cx << 32 | (cz & 0xFFFFFFFFL); }

    // ---- entities

    public boolean addFreshEntity(Entity entity) {
        if (byUuid.putIfAbsent(entity.getUUID(), entity) != null) return false;
        entities.put(entity.getId(), entity);
        return true;
    }

    public Entity getEntity(UUID id) { return alive(byUuid.get(id)); }

    private static Entity alive(Entity e) { return e == null || e.isRemoved() ? null : e; }

    /** A snapshot of the entities not removed, in the order they were added. */
    public List<Entity> getAllEntities() {
        List<Entity> list = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) list.add(e);
        return list;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        List<Entity> list = new ArrayList<>();
        // Minecraft's two-argument version also leaves out spectators; this stub keeps them.
        for (Entity e : getAllEntities()) if (e != except && e.getBoundingBox().intersects(box)) list.add(e);
        return list;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> list = new ArrayList<>();
        for (Entity e : getAllEntities())
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) list.add(type.cast(e));
        return list;
    }

    /** Forgets the entities that were removed. */
    protected void dropRemoved() {
        entities.values().removeIf(Entity::isRemoved);
        byUuid.values().removeIf(Entity::isRemoved);
    }
}
