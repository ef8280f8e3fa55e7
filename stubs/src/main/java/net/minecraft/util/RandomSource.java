// Stand-in for Minecraft 1.21's RandomSource (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import java.util.Random;

/**
 * Only five draws exist here; the game's RandomSource also offers nextFloat, nextLong, setSeed and
 * fork.
 */
public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt() { return random.nextInt(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public double nextDouble() { return random.nextDouble(); }
            public boolean nextBoolean() { return random.nextBoolean(); }
            public double nextGaussian() { return random.nextGaussian(); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    double nextDouble();
    boolean nextBoolean();
    double nextGaussian();
}
