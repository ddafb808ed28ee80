// Stand-in for the game's narrator (not the real game): prints what it would say.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public final class GameNarrator {
    public void saySystemNow(Component message) {
        System.out.println("narrator: " + message.getString());
    }
}
