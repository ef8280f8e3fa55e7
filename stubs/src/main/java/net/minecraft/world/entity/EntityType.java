// Stand-in for Minecraft 1.21's EntityType (net.minecraft.world.entity), written from the mod's callers.
package net.minecraft.world.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    @FunctionalInterface
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }

    private static final Map<String, EntityType<?>> BY_ID = new ConcurrentHashMap<>();
    private final String id;
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(String id, EntityFactory<T> factory, EntityDimensions dimensions) {
        this.id = id;
        this.factory = factory;
        this.dimensions = dimensions;
    }

    /**
     * A plain map by id stands in for the entity registry, so a repeated id quietly replaces the
     * earlier type, where the game's registry rejects a duplicate key.
     */
    public static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height) {
        EntityType<T> type = new EntityType<>(id, factory, EntityDimensions.scalable(width, height));
        BY_ID.put(id, type);
        return type;
    }

    /** Makes the entity named by the tag's "id" and loads it; null for an unknown id. */
    public static Entity loadEntity(CompoundTag tag, Level level) {
        EntityType<?> type = BY_ID.get(tag.getString("id"));
        if (type == null) return null;
        Entity entity = type.create(level);
        if (entity != null) entity.load(tag);
        return entity;
    }

    public T create(Level level) { return factory.create(this, level); }
    public String id() { return id; }
    public EntityDimensions getDimensions() { return dimensions; }
    @Override public String toString() { return id; }
}
