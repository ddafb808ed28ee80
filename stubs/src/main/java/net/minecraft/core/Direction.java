// Stand-in for the game's Direction (not the real game): the horizontal facings.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    NORTH, SOUTH, WEST, EAST;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
