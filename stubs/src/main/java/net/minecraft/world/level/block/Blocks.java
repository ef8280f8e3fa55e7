// Stand-in for Minecraft 1.21's Blocks (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.phys.shapes.Shapes;

/** The blocks the mod and its tests use, registered as "minecraft:<name>". */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Shapes.empty()));
    public static final Block STONE = register("stone", new Block(Shapes.block()));
    public static final Block DIRT = register("dirt", new Block(Shapes.block()));
    public static final Block MAGMA_BLOCK = register("magma_block", new Block(Shapes.block()));
    public static final Block CACTUS = register("cactus", new Block(Shapes.box(1 / 16.0, 0, 1 / 16.0, 15 / 16.0, 15 / 16.0, 15 / 16.0)));
    public static final Block FIRE = register("fire", new Block(Shapes.empty()));
    public static final Block SOUL_FIRE = register("soul_fire", new Block(Shapes.empty()));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new Block(Shapes.empty()));
    public static final Block WITHER_ROSE = register("wither_rose", new Block(Shapes.empty()));
    public static final Block VINE = register("vine", new Block(Shapes.empty()));
    public static final Block LADDER = register("ladder", new LadderBlock());
    public static final Block SNOW = register("snow", new SnowLayerBlock());
    public static final Block CAMPFIRE = register("campfire", new CampfireBlock());
    public static final Block SOUL_CAMPFIRE = register("soul_campfire", new CampfireBlock());
    public static final Block OAK_DOOR = register("oak_door", new DoorBlock());

    static {
        // Tag membership is set here in code when the class loads; Minecraft loads block tags from
        // data packs.
        tag(BlockTags.CLIMBABLE, LADDER, VINE);
        tag(BlockTags.WOODEN_DOORS, OAK_DOOR);
    }

    private Blocks() {}

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }

    private static void tag(TagKey<Block> tag, Block... blocks) {
        for (Block b : blocks) tag.add(BuiltInRegistries.BLOCK.getKey(b));
    }
}
