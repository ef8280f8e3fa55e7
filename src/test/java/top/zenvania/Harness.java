package top.zenvania;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import noppes.npcs.entity.EntityCustomNpc;

import stubs.loader.ModLoader;
import top.zenvania.pathfinding.IDataAIPathfinding;

/** Loads the mod once per test JVM through the stand-in loader, and runs stand-in servers for the tests. */
public final class Harness {
    private static ModLoader loader;
    private static Path gameDir;
    /** What the mod logged while it was loaded. */
    public static final ByteArrayOutputStream LOAD_LOG = new ByteArrayOutputStream();

    public final MinecraftServer server;
    public final ServerLevel level;

    private Harness(Path worldDir) {
        this.server = new MinecraftServer(worldDir);
        this.level = server.overworld();
    }

    public static synchronized ModLoader loader() {
        if (loader == null) {
            try {
                gameDir = Files.createTempDirectory("zenvania-test");
                PrintStream err = System.err;
                System.setErr(new PrintStream(new OutputStream() {
                    @Override
                    public void write(int b) {
                        err.write(b);
                        LOAD_LOG.write(b);
                    }
                }, true));
                try {
                    loader = new ModLoader(gameDir).load();
                } finally {
                    System.setErr(err);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return loader;
    }

    /** A new server with an empty world folder. */
    public static Harness start() {
        try {
            loader();
            return new Harness(Files.createTempDirectory(gameDir, "world"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A server on the world folder of an earlier (stopped) one, as after a restart. */
    public Harness restart() {
        return new Harness(server.getWorldPath());
    }

    public <T> T call(Supplier<T> action) {
        return server.call(action);
    }

    public void run(Runnable action) {
        server.call(() -> {
            action.run();
            return null;
        });
    }

    public void ticks(int n) {
        server.runTicks(n);
    }

    /** Ticks one at a time until the condition holds on the server thread; fails after max ticks. */
    public void until(int max, BooleanSupplier condition) {
        for (int i = 0; i < max; i++) {
            if (call(condition::getAsBoolean)) {
                return;
            }
            ticks(1);
        }
        throw new AssertionError("not reached in " + max + " ticks");
    }

    /** Fills the box between the two corners (inclusive) with the block. */
    public void fill(int x0, int y0, int z0, int x1, int y1, int z1, Block block) {
        run(() -> {
            for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(x0, y0, z0), new BlockPos(x1, y1, z1))) {
                level.setBlockAndUpdate(pos.immutable(), block.defaultBlockState());
            }
        });
    }

    /** A stone floor at y = 0 from (0, 0) to (size - 1, size - 1). */
    public void floor(int size) {
        fill(0, 0, 0, size - 1, 0, size - 1, Blocks.STONE);
    }

    public EntityCustomNpc spawn(double x, double y, double z, int mode) {
        return call(() -> {
            EntityCustomNpc npc = new EntityCustomNpc(EntityCustomNpc.TYPE, level);
            npc.setPos(x, y, z);
            ((IDataAIPathfinding) npc.ais).zenvania$setMode(mode);
            level.addFreshEntity(npc);
            return npc;
        });
    }

    public void stop() {
        server.stop();
    }
}
