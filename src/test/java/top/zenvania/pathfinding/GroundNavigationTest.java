package top.zenvania.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.Harness;

class GroundNavigationTest {
    /** Sets one key of the mod's config file and reloads it, as a server owner would. */
    static void config(String key, String value) {
        try {
            Path file = Harness.loader().configFile("zenvania-common.toml");
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
            Harness.loader().reloadConfigs();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String at(EntityCustomNpc npc) {
        return String.format("%.2f %.2f %.2f", npc.getX(), npc.getY(), npc.getZ());
    }

    static boolean near(EntityCustomNpc npc, double x, double y, double z) {
        return npc.distanceToSqr(x, y, z) < 0.8 * 0.8;
    }

    static void send(Harness game, EntityCustomNpc npc, double x, double y, double z) {
        game.run(() -> assertTrue(npc.getNavigation().moveTo(x, y, z, 1.0)));
    }

    /** Mode 1 lanes, 10 blocks apart in z with void between, walked at once. */
    @Test
    void modeOneWalksAroundClimbsDropsJumpsAndAvoids() {
        config("maxDropHeight", "3");
        config("blockBlacklist", "[\"minecraft:dirt\"]");
        Harness game = Harness.start();
        try {
            // wall lane: a wall across the way, open at z >= 6
            game.fill(0, 0, 0, 23, 0, 9, Blocks.STONE);
            game.fill(12, 1, 0, 12, 3, 5, Blocks.STONE);
            // step lane: one block up at x >= 8
            game.fill(0, 0, 14, 15, 0, 16, Blocks.STONE);
            game.fill(8, 1, 14, 15, 1, 16, Blocks.STONE);
            // drop lanes: towers 3 and 4 blocks above the ground (maxDropHeight 3)
            for (int z = 24, h = 3; z <= 34; z += 10, h++) {
                game.fill(0, 0, z, 15, 0, z + 2, Blocks.STONE);
                game.fill(0, 1, z, 4, h, z + 2, Blocks.STONE);
            }
            // gap lanes: a two-block gap at x 8..9
            for (int z = 44; z <= 54; z += 10) {
                game.fill(0, 0, z, 7, 0, z + 2, Blocks.STONE);
                game.fill(10, 0, z, 17, 0, z + 2, Blocks.STONE);
            }
            // ladder lane: a 4 high block with a ladder on its west face
            game.fill(0, 0, 64, 15, 0, 66, Blocks.STONE);
            game.fill(8, 1, 64, 15, 4, 66, Blocks.STONE);
            game.run(() -> {
                for (int y = 1; y <= 4; y++)
                    game.level.setBlockAndUpdate(new BlockPos(7, y, 65), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST));
            });
            // blacklist lane: a dirt patch across the straight way
            game.fill(0, 0, 74, 20, 0, 82, Blocks.STONE);
            game.fill(6, 0, 74, 13, 0, 80, Blocks.DIRT);
            // blocked lane: open floor, walled off after planning
            game.fill(0, 0, 88, 23, 0, 98, Blocks.STONE);

            EntityCustomNpc wall = game.spawn(4.5, 1, 2.5, 1);
            EntityCustomNpc step = game.spawn(2.5, 1, 15.5, 1);
            EntityCustomNpc drop = game.spawn(2.5, 4, 25.5, 1);
            EntityCustomNpc high = game.spawn(2.5, 5, 35.5, 1);
            EntityCustomNpc gap = game.spawn(2.5, 1, 45.5, 1);
            EntityCustomNpc wide = game.spawn(2.5, 1, 55.5, 1);
            EntityCustomNpc ladder = game.spawn(2.5, 1, 65.5, 1);
            EntityCustomNpc avoid = game.spawn(2.5, 1, 77.5, 1);
            EntityCustomNpc blocked = game.spawn(2.5, 1, 90.5, 1);
            game.run(() -> ((IDataAIPathfinding) gap.ais).zenvania$setParkourMaxDist(2));
            game.run(() -> ((IDataAIPathfinding) wide.ais).zenvania$setParkourMaxDist(1));
            game.ticks(2);
            send(game, wall, 18.5, 1, 2.5);
            send(game, step, 13.5, 2, 15.5);
            send(game, drop, 12.5, 1, 25.5);
            send(game, high, 12.5, 1, 35.5);
            send(game, gap, 14.5, 1, 45.5);
            send(game, wide, 14.5, 1, 55.5);
            send(game, ladder, 12.5, 5, 65.5);
            send(game, avoid, 18.5, 1, 77.5);
            send(game, blocked, 20.5, 1, 90.5);
            Set<Block> under = new HashSet<>();
            boolean walled = false;
            for (int t = 0; t < 600; t += 2) {
                game.ticks(2);
                if (!walled && blocked.getX() > 6) {
                    game.fill(12, 1, 88, 12, 2, 95, Blocks.STONE);
                    walled = true;
                }
                if (avoid.onGround()) under.add(game.call(() -> game.level.getBlockState(avoid.blockPosition().below()).getBlock()));
            }
            game.run(() -> {
                for (EntityCustomNpc n : new EntityCustomNpc[] {wall, step, drop, high, gap, wide, ladder, avoid, blocked})
                    System.out.println(at(n) + " done=" + n.getNavigation().isDone());
            });
            assertTrue(near(wall, 18.5, 1, 2.5), at(wall));
            assertTrue(near(step, 13.5, 2, 15.5), at(step));
            assertTrue(near(drop, 12.5, 1, 25.5), at(drop));
            assertEquals(5.0, high.getY(), 1e-6, at(high));
            assertTrue(near(gap, 14.5, 1, 45.5), at(gap));
            assertTrue(wide.getX() < 8 && wide.getY() == 1.0, at(wide));
            assertTrue(near(ladder, 12.5, 5, 65.5), at(ladder));
            assertTrue(near(avoid, 18.5, 1, 77.5), at(avoid));
            assertFalse(under.contains(Blocks.DIRT));
            assertTrue(walled && near(blocked, 20.5, 1, 90.5), at(blocked));
        } finally {
            game.stop();
            config("maxDropHeight", "8");
            config("blockBlacklist", "[]");
        }
    }
}
