/*
 * Builds block layouts in a live game harness and spawns NPCs with a chosen pathfinding mode (the
 * last argument of spawn). It sends them to goals through the navigation's moveTo, then ticks the
 * world until the navigation reports done or a tick budget runs out, and checks where they ended
 * up. Config keys are rewritten in the mod's TOML file and reloaded before the harness starts.
 * Each test's finally block stops the harness and writes the default values back, so later tests
 * start from the defaults.
 */
package top.zenvania.pathfinding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

import noppes.npcs.entity.EntityCustomNpc;

import top.zenvania.Harness;

class GroundNavigationTest {
    /** Sets one key of the mod's config file and reloads it, as a server owner would. */
    static void config(String key, String value) {
        try {
            java.nio.file.Path file = Harness.loader().configFile("zenvania-common.toml");
            // The (?m) flag makes ^ and $ match at each line, so the whole "key = ..." line is
            // replaced. A key that is not in the file leaves it unchanged without any error. The
            // key is put into the regex as it is; the keys used here are plain letters.
            Files.writeString(file, Files.readString(file).replaceAll("(?m)^" + key + " = .*$", key + " = " + value));
            // The new text has no effect until the loader reads the file again.
            Harness.loader().reloadConfigs();
        } catch (Exception e) {
            // Wraps checked file I/O exceptions so the tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    static String at(EntityCustomNpc npc) {
        // Two decimals is enough to show in a failed assertion's message where the NPC stopped.
        return String.format("%.2f %.2f %.2f", npc.getX(), npc.getY(), npc.getZ());
    }

    static boolean near(EntityCustomNpc npc, double x, double y, double z) {
        // Compares squared distances to avoid a square root. For example, (18.0, 1, 2.9) against
        // (18.5, 1, 2.5) gives 0.25 + 0.16 = 0.41, which is under 0.64, so it counts as arrived.
        return npc.distanceToSqr(x, y, z) < 0.8 * 0.8;
    }

    static void send(Harness game, EntityCustomNpc npc, double x, double y, double z) {
        // Runs on the game thread. Asserting the result makes a refused goal fail at once instead
        // of after the whole tick budget.
        game.run(() -> assertTrue(npc.getNavigation().moveTo(x, y, z, 1.0)));
    }

    /** Mode 1 lanes, 10 blocks apart in z with void between, walked at once. */
    @Test
    void modeOneWalksAroundClimbsDropsJumpsAndAvoids() {
        // With a limit of 3, the 3-high tower's drop is allowed and the 4-high one is refused. The
        // blacklist makes dirt a block to avoid.
        config("maxDropHeight", "3");
        config("blockBlacklist", "[\"minecraft:dirt\"]");
        // Started after the config writes, so the harness loads the new values.
        Harness game = Harness.start();
        try {
            // wall lane: a wall across the way, open at z >= 6
            game.fill(0, 0, 0, 23, 0, 9, Blocks.STONE);
            // The wall at x = 12 covers z 0..5 of a floor that runs to z 9, so the only way on is
            // through z 6..9.
            game.fill(12, 1, 0, 12, 3, 5, Blocks.STONE);
            // step lane: one block up at x >= 8
            game.fill(0, 0, 14, 15, 0, 16, Blocks.STONE);
            // A one-block rise across the full lane width, so the NPC must step up to reach the
            // goal at y 2.
            game.fill(8, 1, 14, 15, 1, 16, Blocks.STONE);
            // drop lanes: towers 3 and 4 blocks above the ground (maxDropHeight 3)
            for (int z = 24, h = 3; z <= 34; z += 10, h++) {
                game.fill(0, 0, z, 15, 0, z + 2, Blocks.STONE);
                game.fill(0, 1, z, 4, h, z + 2, Blocks.STONE);
            }
            // gap lanes: a two-block gap at x 8..9
            for (int z = 44; z <= 54; z += 10) {
                // Floor ends at x 7 and resumes at x 10, leaving x 8..9 empty.
                game.fill(0, 0, z, 7, 0, z + 2, Blocks.STONE);
                game.fill(10, 0, z, 17, 0, z + 2, Blocks.STONE);
            }
            // ladder lane: a 4 high block with a ladder on its west face
            game.fill(0, 0, 64, 15, 0, 66, Blocks.STONE);
            game.fill(8, 1, 64, 15, 4, 66, Blocks.STONE);
            game.run(() -> {
                // A ladder facing west rests against the block to its east, here the x = 8 face of
                // the block, reaching its top at y 4.
                for (int y = 1; y <= 4; y++)
                    game.level.setBlockAndUpdate(new BlockPos(7, y, 65), Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, Direction.WEST));
            });
            // blacklist lane: a dirt patch across the straight way
            game.fill(0, 0, 74, 20, 0, 82, Blocks.STONE);
            // The dirt covers x 6..13, z 74..80 of a floor that runs to z 82, so a way around on
            // stone stays open at z 81..82.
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
            // A reach of 2 covers the two-block gap. The "wide" NPC gets 1 and must stop short of
            // it, which the check on its final position expects.
            game.run(() -> ((IDataAIPathfinding) gap.ais).zenvania$setParkourMaxDist(2));
            game.run(() -> ((IDataAIPathfinding) wide.ais).zenvania$setParkourMaxDist(1));
            // Two ticks let the fresh NPCs settle on the ground before they are given goals.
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
            EntityCustomNpc[] all = {wall, step, drop, high, gap, wide, ladder, avoid, blocked};
            // Advances two ticks per pass for up to 600 ticks. It stops early once every NPC's
            // navigation is done.
            for (int t = 0; t < 600 && !game.call(() -> Stream.of(all).allMatch(n -> n.getNavigation().isDone())); t += 2) {
                game.ticks(2);
                // The wall goes up only after the blocked NPC has passed x 6, so its route is
                // already planned. The wall at x = 12 covers z 88..95 and leaves z 96..98 open, so
                // the NPC must replan around it.
                if (!walled && blocked.getX() > 6) {
                    game.fill(12, 1, 88, 12, 2, 95, Blocks.STONE);
                    walled = true;
                }
                // Samples the block under the avoid NPC every two ticks while it is on the ground,
                // to show it never stood on dirt.
                if (avoid.onGround()) under.add(game.call(() -> game.level.getBlockState(avoid.blockPosition().below()).getBlock()));
            }
            assertTrue(near(wall, 18.5, 1, 2.5), at(wall));
            assertTrue(near(step, 13.5, 2, 15.5), at(step));
            assertTrue(near(drop, 12.5, 1, 25.5), at(drop));
            // A 4-block drop is over the limit of 3, so this NPC must stay on its tower top at y
            // 5.
            assertEquals(5.0, high.getY(), 1e-6, at(high));
            assertTrue(near(gap, 14.5, 1, 45.5), at(gap));
            // Without a reach of 2 it cannot cross, so it must end west of the gap on the floor at
            // y 1.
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

    /** Moved into a closed pocket beside its route, the next node behind the pocket wall: stuck for stuckTicks, it steps out and goes on. */
    @Test
    void anNpcStuckOffItsRouteManoeuvresOutAndArrives() {
        // Raised from the default of 24 so that the 80-tick hold below falls inside the stuck
        // window.
        config("stuckTicks", "100");
        Harness game = Harness.start();
        try {
            game.floor(24);
            // pocket x 8..10, z 4..5, open only to the north, its south wall along the route (z = 2)
            game.fill(7, 1, 3, 11, 2, 3, Blocks.STONE);
            game.fill(7, 1, 4, 7, 2, 5, Blocks.STONE);
            game.fill(11, 1, 4, 11, 2, 5, Blocks.STONE);
            EntityCustomNpc npc = game.spawn(2.5, 1, 2.5, 1);
            game.ticks(2);
            send(game, npc, 20.5, 1, 2.5);
            // Waits, for at most 200 ticks, until the NPC has walked to the pocket's x.
            for (int t = 0; t < 200 && npc.getX() < 8.5; t++) game.ticks(1);
            // Teleports the NPC into the pocket, so its next route node lies south, behind the
            // wall.
            game.run(() -> npc.setPos(9.5, 1, 4.5));
            // 80 ticks is less than stuckTicks 100, so the NPC should still be pushing against the
            // wall and not yet trying to get out.
            game.ticks(80);
            assertTrue(npc.getZ() > 3.6 && npc.getZ() < 5, "held by the wall, still in the pocket: " + at(npc));
            // Once the stuck time has passed, the NPC has to leave through the north opening and
            // go round to its route.
            for (int t = 0; t < 400 && !game.call(npc.getNavigation()::isDone); t++) game.ticks(1);
            assertTrue(near(npc, 20.5, 1, 2.5), at(npc));
        } finally {
            game.stop();
            config("stuckTicks", "24");
        }
    }

    /** A leap off a 4 high platform clears its edge as the game moves the body (height first), and the NPC arrives. */
    @Test
    void aLeapOffAPlatformClearsItsEdgeAndArrives() {
        Harness game = Harness.start();
        try {
            game.fill(-3, 0, 38, 22, 0, 47, Blocks.STONE);
            // A one-wide strip at z = 42, four blocks high over x 0..3. The NPC is spawned on its
            // top at y 5 and must leave it to reach the floor.
            game.fill(0, 1, 42, 3, 4, 42, Blocks.STONE);
            EntityCustomNpc npc = game.spawn(1.5, 5, 42.5, 1);
            game.ticks(2);
            send(game, npc, 15.5, 1, 42.5);
            for (int t = 0; t < 400 && !game.call(npc.getNavigation()::isDone); t++) game.ticks(1);
            assertTrue(near(npc, 15.5, 1, 42.5), at(npc));
        } finally {
            game.stop();
        }
    }

    /** Modes 3, 5, 6 and 7, each on a lane of its own, with a mode 1 NPC on a copy of the mode 5 lane. */
    @Test
    void otherGroundModesReachTheirGoalsThroughTheirOwnPlanners() {
        Harness game = Harness.start();
        try {
            // open ground twice (modes 5 and 1)
            game.fill(0, 0, 0, 19, 0, 8, Blocks.STONE);
            game.fill(0, 0, 16, 19, 0, 24, Blocks.STONE);
            // two floors split by a two-block gap, with a raised bridge at z = 40 (mode 3)
            game.fill(0, 0, 32, 17, 0, 40, Blocks.STONE);
            // Removes the floor at x 8..9 for z 32..39 and keeps z 40. The raised row at z 40 is
            // then the only crossing, and it needs a climb to y 2.
            game.fill(8, 0, 32, 9, 0, 39, Blocks.AIR);
            game.fill(7, 1, 40, 10, 1, 40, Blocks.STONE);
            // open ground (mode 6)
            game.fill(0, 0, 48, 20, 0, 58, Blocks.STONE);
            // a 40 block walkway (mode 7)
            game.fill(0, 0, 64, 44, 0, 66, Blocks.STONE);
            // Each NPC's last spawn argument is its mode: 5, 1, 3, 6 and 7.
            EntityCustomNpc theta = game.spawn(2.5, 1, 1.5, 5);
            EntityCustomNpc plain = game.spawn(2.5, 1, 17.5, 1);
            EntityCustomNpc optimal = game.spawn(2.5, 1, 33.5, 3);
            EntityCustomNpc jps = game.spawn(2.5, 1, 50.5, 6);
            EntityCustomNpc segmented = game.spawn(1.5, 1, 65.5, 7);
            game.ticks(2);
            send(game, theta, 17.5, 1, 7.5);
            send(game, plain, 17.5, 1, 23.5);
            send(game, optimal, 14.5, 1, 33.5);
            send(game, jps, 18.5, 1, 56.5);
            send(game, segmented, 41.5, 1, 65.5);
            int thetaNodes = 0, plainNodes = 0, pieces = 0, jpsTurns = -1;
            double bridge = 0;
            boolean climbed = false;
            Path piece = null;
            // Steps two ticks at a time, for at most 800 ticks, until the mode 7 NPC is done. The
            // other checks are sampled along the way.
            for (int t = 0; t < 800 && !game.call(segmented.getNavigation()::isDone); t += 2) {
                game.ticks(2);
                Path p = game.call(segmented.getNavigation()::getPath), q = game.call(theta.getNavigation()::getPath);
                // A new Path object counts as a new piece. Each piece may span at most 16 blocks
                // in x.
                if (p != null && p != piece && p.getNodeCount() > 1) {
                    piece = p;
                    pieces++;
                    assertTrue(p.getNode(p.getNodeCount() - 1).x - p.getNode(0).x <= 16, p.toString());
                }
                // Keeps the largest node count seen for the mode 5 and mode 1 paths. The mode 5
                // path is expected to have fewer nodes on the same ground.
                if (q != null) thetaNodes = Math.max(thetaNodes, q.getNodeCount());
                if ((q = game.call(plain.getNavigation()::getPath)) != null) plainNodes = Math.max(plainNodes, q.getNodeCount());
                bridge = Math.max(bridge, optimal.getZ());
                // Being on the ground at y 2 means standing on the raised row, so the NPC did
                // climb.
                climbed |= optimal.getY() == 2 && optimal.onGround();
                // jump points: all diagonal steps, then all straight ones (A* would follow the line)
                if (jpsTurns < 0 && (q = game.call(jps.getNavigation()::getPath)) != null) {
                    jpsTurns = 0;
                    for (int i = 2; i < q.getNodeCount(); i++) {
                        Node a = q.getNode(i - 2), b = q.getNode(i - 1), c = q.getNode(i);
                        if (b.x - a.x != c.x - b.x || b.z - a.z != c.z - b.z) jpsTurns++;
                    }
                }
            }
            assertTrue(near(theta, 17.5, 1, 7.5) && near(plain, 17.5, 1, 23.5), at(theta) + " " + at(plain));
            assertTrue(thetaNodes > 1 && thetaNodes < plainNodes, thetaNodes + " " + plainNodes);
            assertTrue(near(optimal, 14.5, 1, 33.5) && bridge > 39 && climbed, at(optimal));
            assertTrue(near(jps, 18.5, 1, 56.5) && jpsTurns == 1, at(jps) + " " + jpsTurns);
            // A 40-block walk in pieces of at most 16 needs at least 3 of them.
            assertTrue(near(segmented, 41.5, 1, 65.5) && pieces >= 3, at(segmented) + " " + pieces);
        } finally {
            game.stop();
        }
    }

    /** A grown NPC no longer fits the doorway it was heading for: the setter resizes it and replans at once. */
    @Test
    void sizeAndModelChangesRefreshTheBoxAndReplan() {
        Harness game = Harness.start();
        try {
            game.fill(0, 0, 0, 19, 0, 11, Blocks.STONE);
            // A wall at x = 10, four blocks high over z 0..5. The 1-wide, 2-high doorway at z = 2
            // is the only way through on the straight line. Going round means passing z > 5.
            game.fill(10, 1, 0, 10, 4, 5, Blocks.STONE);
            game.fill(10, 1, 2, 10, 2, 2, Blocks.AIR);
            EntityCustomNpc npc = game.spawn(3.5, 1, 2.5, 1);
            game.ticks(2);
            send(game, npc, 16.5, 1, 2.5);
            // Waits until the NPC is on its way toward the doorway, then grows it.
            for (int t = 0; t < 200 && npc.getX() < 5; t++) game.ticks(1);
            // Runs on the game thread. The box must be resized and the path dropped within the
            // same call, before any tick.
            game.run(() -> {
                npc.display.setSize(10);
                assertEquals(1.2, npc.getBoundingBox().getXsize(), 1e-5);
                assertEquals(null, npc.getNavigation().getPath());
            });
            double around = 0;
            for (int t = 0; t < 400 && !game.call(npc.getNavigation()::isDone); t++) {
                game.ticks(1);
                around = Math.max(around, npc.getZ());
            }
            // A z beyond 6 shows the grown NPC went round the wall, not through the doorway.
            assertTrue(near(npc, 16.5, 1, 2.5) && around > 6, at(npc) + " " + around);
            send(game, npc, 3.5, 1, 2.5);
            for (int t = 0; t < 200 && npc.getX() > 15; t++) game.ticks(1);
            game.run(() -> {
                // Loading an empty model tag must also drop the current path at once.
                npc.modelData.load(new net.minecraft.nbt.CompoundTag());
                assertEquals(null, npc.getNavigation().getPath());
            });
            for (int t = 0; t < 400 && !game.call(npc.getNavigation()::isDone); t++) game.ticks(1);
            assertTrue(near(npc, 3.5, 1, 2.5), at(npc));
        } finally {
            game.stop();
        }
    }

    /** Three NPCs in a pocket open away from their goals, sent at once under the lowest limits, then the defaults. */
    @Test
    void configLimitsBoundTheSearches() {
        Harness game = Harness.start();
        try {
            game.fill(0, 0, 0, 33, 0, 22, Blocks.STONE);
            // Walls along x = 16 (z 0..16) and z = 16 (x 1..16) enclose the NPCs. The goals lie
            // east of x 16 and south of z 16, so any way out starts away from the goals.
            game.fill(16, 1, 0, 16, 3, 16, Blocks.STONE);
            game.fill(1, 1, 16, 16, 3, 16, Blocks.STONE);
            // The first round uses the lowest limits, the second the defaults that the finally
            // block restores.
            for (String[] limits : new String[][] {{"200", "1"}, {"1800", "3"}}) {
                config("maxSearchNodes", limits[0]);
                config("maxEnhancedSearchesPerTick", limits[1]);
                boolean low = limits[1].equals("1");
                EntityCustomNpc[] npcs = new EntityCustomNpc[3];
                // NPCs at z 1.5, 3.5 and 5.5. The goals, 17 further on, are at z 18.5, 20.5 and
                // 22.5.
                for (int i = 0; i < 3; i++) npcs[i] = game.spawn(2.5, 1, 1.5 + 2 * i, 1);
                game.ticks(2);
                game.run(() -> {
                    // All three are sent in one call, so their searches start in the same tick.
                    for (EntityCustomNpc npc : npcs) npc.getNavigation().moveTo(30.5, 1, npc.getZ() + 17, 1.0);
                    // one snapshot open takes all 8192 blocks a tick, three share them
                    assertEquals(low ? 8192 : 8192 / 3, AsyncPathService.snapshotBlockAllowance());
                });
                Path first = null;
                // Paths are planned off the main flow, so this polls each tick, for up to 200
                // ticks, until the first NPC has one.
                for (int t = 0; t < 200 && first == null; t++) {
                    game.ticks(1);
                    first = game.call(npcs[0].getNavigation()::getPath);
                }
                // 200 nodes do not lead out of the pocket: a partial route toward the goal
                assertEquals(!low, first.canReach(), first.toString());
                // Only the default round waits for arrival; under the low limits, the partial
                // route is all the test checks.
                for (int t = 0; t < 800 && !low && !game.call(() -> Stream.of(npcs).allMatch(n -> n.getNavigation().isDone())); t++) game.ticks(1);
                for (int i = 0; i < 3 && !low; i++) assertTrue(near(npcs[i], 30.5, 1, 18.5 + 2 * i), at(npcs[i]));
                // Removes this round's NPCs so the next round's three are the only searchers.
                game.run(() -> Stream.of(npcs).forEach(EntityCustomNpc::discard));
            }
        } finally {
            game.stop();
            config("maxSearchNodes", "1800");
            config("maxEnhancedSearchesPerTick", "3");
        }
    }
}
