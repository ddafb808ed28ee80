// Stand-in for the game's sound manager (not the real game): counts the button press sounds.
package net.minecraft.client.sounds;

public final class SoundManager {
    private int pressSounds;

    public void playPressSound() {
        pressSounds++;
    }

    public int pressSounds() {
        return pressSounds;
    }
}
