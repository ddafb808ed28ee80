// Stand-in for the game's Options (not the real game): the movement and mouse key mappings.
package net.minecraft.client;

import java.util.List;

public final class Options {
    public final KeyMapping keyAttack = new KeyMapping("attack");
    public final KeyMapping keyUse = new KeyMapping("use");
    public final KeyMapping keyUp = new KeyMapping("forward");
    public final KeyMapping keyLeft = new KeyMapping("left");
    public final KeyMapping keyDown = new KeyMapping("back");
    public final KeyMapping keyRight = new KeyMapping("right");
    public final KeyMapping keyJump = new KeyMapping("jump");

    public List<KeyMapping> keyMappings() {
        return List.of(keyAttack, keyUse, keyUp, keyLeft, keyDown, keyRight, keyJump);
    }
}
