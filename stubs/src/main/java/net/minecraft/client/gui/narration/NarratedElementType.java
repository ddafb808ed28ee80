// Stand-in for the game's narration kinds (not the real game).
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE, HINT, USAGE
}
