// The example: the host's part in the shortest form. It starts the stand-in loader and server with the mod, builds a
// small walled area, sends an NPC in mode 0 and one in mode 1 to the same point behind a wall, and prints where each ended.
package stubs.example;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

import noppes.npcs.entity.EntityCustomNpc;

import stubs.loader.ModLoader;
import top.zenvania.pathfinding.IDataAIPathfinding;

public final class Example {
    public static void main(String[] args) throws Exception {
        Path dir = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("zenvania-example");
        new ModLoader(dir).load();
        MinecraftServer server = new MinecraftServer(dir.resolve("world"));
        ServerLevel level = server.overworld();
        EntityCustomNpc[] npcs = server.call(() -> {
            // A 24 x 24 stone floor, and a wall at x = 12 from z = 0 to z = 9, three blocks high.
            for (int x = 0; x < 24; x++) {
                for (int z = 0; z < 24; z++) {
                    level.setBlockAndUpdate(new BlockPos(x, 0, z), Blocks.STONE.defaultBlockState());
                    if (x == 12 && z < 10) {
                        for (int y = 1; y <= 3; y++) {
                            level.setBlockAndUpdate(new BlockPos(x, y, z), Blocks.STONE.defaultBlockState());
                        }
                    }
                }
            }
            EntityCustomNpc[] made = new EntityCustomNpc[2];
            for (int mode = 0; mode < 2; mode++) {
                EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.TYPE, level);
                npc.setPos(4.5, 1, 4.5 + mode * 2);
                ((IDataAIPathfinding) npc.ais).zenvania$setMode(mode);
                level.addFreshEntity(npc);
                made[mode] = npc;
            }
            return made;
        });
        server.runTicks(2);
        server.call(() -> {
            for (EntityCustomNpc npc : npcs) {
                npc.getNavigation().moveTo(18.5, 1, 6.5, 1.0);
            }
            return null;
        });
        server.runTicks(600);
        server.call(() -> {
            for (EntityCustomNpc npc : npcs) {
                int mode = ((IDataAIPathfinding) npc.ais).zenvania$getMode();
                System.out.printf("mode %d NPC (%s) ended at %.1f %.1f %.1f, %.1f blocks from the goal 18.5 1 6.5%n", mode,
                        npc.getNavigation().getClass().getSimpleName(), npc.getX(), npc.getY(), npc.getZ(),
                        Math.sqrt(npc.distanceToSqr(18.5, 1, 6.5)));
            }
            return null;
        });
        server.stop();
    }
}
