// Stand-in for the game's text Style (not the real game): no styling is modelled.
package net.minecraft.network.chat;

public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
