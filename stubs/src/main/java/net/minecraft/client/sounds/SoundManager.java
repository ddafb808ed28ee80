// Stand-in for the game's sound manager (not the real game): no sound device here, so a press
// sound plays nothing.
package net.minecraft.client.sounds;

public final class SoundManager {
    public void playPressSound() {
    }
}
