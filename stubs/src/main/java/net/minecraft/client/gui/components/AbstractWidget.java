// Stand-in for the game's widget base (not the real game): bounds, active, visible, focus and
// hover from the last mouse position; a click on it plays the press sound, then onClick.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public abstract class AbstractWidget {
    public boolean active = true;
    public boolean visible = true;
    protected int width;
    protected int height;
    private final int left;
    private final int top;
    private final Component message;
    private boolean focused;
    private boolean hoveredNow;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int getX() {
        return left;
    }

    public int getY() {
        return top;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Component getMessage() {
        return message;
    }

    public boolean isHovered() {
        return hoveredNow;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return visible && mouseX >= left && mouseY >= top && mouseX < left + width && mouseY < top + height;
    }

    /** Draws the widget if visible, with hover taken from the mouse position. */
    public final void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (visible) {
            hoveredNow = isMouseOver(mouseX, mouseY);
            extractWidgetRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    protected abstract void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                                     float delta);

    /** A press on an active, visible widget plays the press sound, then calls onClick. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Any mouse button counts here. By default, the game's widget reacts only to the left
        // button.
        if (!active || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        playDownSound(Minecraft.getInstance().getSoundManager());
        onClick(event, doubleClick);
        return true;
    }

    public void onClick(MouseButtonEvent event, boolean doubleClick) {
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char character) {
        return false;
    }

    public void playDownSound(SoundManager soundManager) {
        soundManager.playPressSound();
    }

    protected void handleCursor(GuiGraphicsExtractor graphics) {
    }

    /** What a screen reader would say for this widget, one line a part. */
    public final List<String> narration() {
        List<String> lines = new ArrayList<>();
        updateWidgetNarration((type, text) -> lines.add(type + ": " + text.getString()));
        return lines;
    }

    protected abstract void updateWidgetNarration(NarrationElementOutput output);

    protected void defaultButtonNarrationText(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, createNarrationMessage());
        if (active) {
            output.add(NarratedElementType.USAGE, Component.literal(isFocused()
                    ? "Press Enter to activate" : "Click to activate"));
        }
    }

    protected MutableComponent createNarrationMessage() {
        return wrapDefaultNarrationMessage(getMessage());
    }

    protected static MutableComponent wrapDefaultNarrationMessage(Component message) {
        return Component.literal("Button: " + message.getString());
    }
}
