// Stand-in for the game's frame timing (not the real game): a fixed partial tick.
package net.minecraft.client;

public final class DeltaTracker {
    public static final DeltaTracker ONE = new DeltaTracker();

    private DeltaTracker() {
    }
}
