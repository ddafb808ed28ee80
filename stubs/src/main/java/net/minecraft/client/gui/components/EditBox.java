// Stand-in for the game's text field (not the real game): value, max length, hint, editable flag,
// typing at the end and Backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        setValue(value);
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Longer values are cut to the max length. */
    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean charTyped(char character) {
        if (!active || !editable || !isFocused() || character < ' ') {
            return false;
        }
        // Characters are only appended at the end, and Backspace (GLFW key 259) removes the last
        // one. The game's field keeps a cursor and selection, edits there, and handles other keys
        // such as Delete and the arrows.
        setValue(value + character);
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (active && editable && isFocused() && event.key() == 259) {
            if (!value.isEmpty()) {
                value = value.substring(0, value.length() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF000000);
        graphics.outline(getX(), getY(), width, height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        boolean showHint = value.isEmpty() && !isFocused();
        String shown = showHint ? hint.getString() : value + (isFocused() ? "_" : "");
        graphics.text(font, shown, getX() + 4, getY() + (height - 8) / 2, showHint ? 0xFF707070 : 0xFFE0E0E0,
                true);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, Component.literal(getMessage().getString() + ": " + value));
    }
}
