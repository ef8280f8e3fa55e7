// Stand-in for Minecraft 1.21's CampfireBlock (net.minecraft.world.level.block), written from the mod's callers.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.Shapes;

/** A low block (7/16 high), lit by default. */
public class CampfireBlock extends Block {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public CampfireBlock() {
        super(Shapes.box(0, 0, 0, 1, 7.0 / 16.0, 1));
        registerDefaultState(Map.of(LIT, true));
    }
}
