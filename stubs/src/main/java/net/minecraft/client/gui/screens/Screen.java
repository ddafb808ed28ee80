// Stand-in for the game's screen base (not the real game): holds widgets and draws them; a click
// goes to the active, visible widget under it, Escape closes, Tab moves focus, other keys and typed
// characters go to the focused widget.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    public int width;
    public int height;
    protected Font font;
    /** Set only once the screen has been initialised. */
    protected Minecraft minecraft;
    protected final Component title;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opening: sets the client, font and size, then builds the widgets and the initial focus. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
        setInitialFocus();
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<AbstractWidget> renderableWidgets() {
        return List.copyOf(widgets);
    }

    public AbstractWidget focusedWidget() {
        return widgets.stream().filter(AbstractWidget::isFocused).findFirst().orElse(null);
    }

    protected void setInitialFocus() {
    }

    protected void setInitialFocus(AbstractWidget widget) {
        widgets.forEach(candidate -> candidate.setFocused(candidate == widget));
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.extractRenderState(graphics, mouseX, mouseY, delta);
        }
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here. The game's screen first asks shouldCloseOnEsc, which a screen
        // can turn off.
        if (event.key() == 256) {
            onClose();
            return true;
        }
        AbstractWidget focused = focusedWidget();
        if (focused != null && focused.keyPressed(event)) {
            return true;
        }
        // Tab only moves forward here and ignores Shift. In the game, Shift+Tab moves focus back.
        if (event.key() == 258) {
            List<AbstractWidget> usable = widgets.stream().filter(w -> w.active && w.visible).toList();
            if (!usable.isEmpty()) {
                int next = (usable.indexOf(focused) + 1) % usable.size();
                setInitialFocus(usable.get(next));
            }
            return true;
        }
        return false;
    }

    public boolean charTyped(char character) {
        AbstractWidget focused = focusedWidget();
        return focused != null && focused.charTyped(character);
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            // Focus moves to the widget before its own mouseClicked runs, whatever that returns.
            // The game focuses a child only when its click handler reports it handled the press.
            if (widget.active && widget.isMouseOver(event.x(), event.y())) {
                setInitialFocus(widget);
                widget.mouseClicked(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public Component getNarrationMessage() {
        return title;
    }

    protected Component getUsageNarration() {
        return Component.empty();
    }
}
