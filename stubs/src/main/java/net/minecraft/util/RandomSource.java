// Stand-in for Minecraft 1.21's RandomSource (net.minecraft.util), written from the mod's callers.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            public int nextInt() { return random.nextInt(); }
            public int nextInt(int bound) { return random.nextInt(bound); }
            public long nextLong() { return random.nextLong(); }
            public double nextDouble() { return random.nextDouble(); }
            public float nextFloat() { return random.nextFloat(); }
            public boolean nextBoolean() { return random.nextBoolean(); }
            public double nextGaussian() { return random.nextGaussian(); }
            public void setSeed(long s) { random.setSeed(s); }
        };
    }

    int nextInt();
    int nextInt(int bound);
    long nextLong();
    double nextDouble();
    float nextFloat();
    boolean nextBoolean();
    double nextGaussian();
    void setSeed(long seed);

    /** A value in [min, max). */
    default int nextInt(int min, int max) {
        if (min >= max) throw new IllegalArgumentException("bound - origin is non positive");
        return min + nextInt(max - min);
    }
}
