// Stand-in for the game's narrator (not the real game): prints what it would say.
package net.minecraft.client;

import net.minecraft.network.chat.Component;

public final class GameNarrator {
    private String lastMessage = "";

    public void saySystemNow(Component message) {
        lastMessage = message.getString();
        System.out.println("narrator: " + lastMessage);
    }

    public String lastMessage() {
        return lastMessage;
    }
}
