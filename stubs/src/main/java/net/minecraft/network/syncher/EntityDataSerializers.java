// Stand-in for Minecraft 1.21's EntityDataSerializers (net.minecraft.network.syncher), written from the mod's callers.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<Byte> BYTE = new EntityDataSerializer<>() {};

    private EntityDataSerializers() {}
}
