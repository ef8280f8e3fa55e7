// Stand-in for Minecraft 1.21's Util (net.minecraft), written from the mod's callers.
package net.minecraft;

public final class Util {
    private Util() {}

    /** Milliseconds of a monotonic clock. */
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
}
