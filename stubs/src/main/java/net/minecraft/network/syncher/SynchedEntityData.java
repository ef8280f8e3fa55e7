// Stand-in for Minecraft 1.21's SynchedEntityData (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/** Values keyed by accessor; a change tells the holder. Ids count up per class, after its superclass's ids. */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final SyncedDataHolder holder;
    private final Map<EntityDataAccessor<?>, Object> values;

    private SynchedEntityData(SyncedDataHolder holder, Map<EntityDataAccessor<?>, Object> values) {
        this.holder = holder;
        this.values = values;
    }

    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        // No cap here; Minecraft throws once an id passes 254.
        int id = nextId(owner);
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    private static int nextId(Class<?> c) {
        if (c == null) return 0;
        Integer own = ID_COUNTS.get(c);
        return own != null ? own : nextId(c.getSuperclass());
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(EntityDataAccessor<T> key) {
        if (!values.containsKey(key)) throw new IllegalArgumentException("Unknown synched data key " + key);
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        T old = get(key);
        if (Objects.equals(old, value)) return;
        synchronized (this) {
            values.put(key, key.serializer().copy(value));
        }
        holder.onSyncedDataUpdated(key);
    }

    public static class Builder {
        private final SyncedDataHolder holder;
        private final Map<EntityDataAccessor<?>, Object> values = new LinkedHashMap<>();

        public Builder(SyncedDataHolder holder) { this.holder = holder; }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            // Keys by whole accessor, so equal ids with different serializers both pass; Minecraft
            // rejects any repeated id.
            if (values.containsKey(key)) throw new IllegalArgumentException("Duplicate id value for " + key.id() + "!");
            values.put(key, value);
            return this;
        }

        /**
         * Gaps pass; Minecraft's build throws for any undefined id.
         */
        public SynchedEntityData build() { return new SynchedEntityData(holder, values); }
    }
}
