// Stand-in for the game's GUI slot (not the real game): the one screen shown, opened at the
// window's GUI-scaled size.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** null closes the current screen. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(),
                    minecraft.getWindow().getGuiScaledHeight());
        }
    }
}
