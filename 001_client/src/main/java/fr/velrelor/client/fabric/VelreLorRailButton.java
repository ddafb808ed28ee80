package fr.velrelor.client.fabric;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Rail entry: an icon above a single label line that is scaled, or cut with an ellipsis, to fit
 * the button.
 */
final class VelreLorRailButton extends AbstractWidget
{
    private static final int TEXT_NORMAL = 0xFFE2B94F;
    private static final int TEXT_MUTED = 0xFF84744C;
    private static final int TEXT_SELECTED = 0xFFFFDF79;
    private static final int FOCUS = 0xFFFFE699;

    private final Identifier icon;
    private final int iconTextureWidth;
    private final int iconTextureHeight;
    private final Component description;
    private final Runnable onPress;
    private final boolean selected;
    private final int accent;

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description, Identifier icon,
                      boolean selected, int accent, Runnable onPress)
    {
        // Assumes a 16x16 icon texture.
        this(x, y, width, height, label, description, icon, 16, 16, selected, accent, onPress);
    }

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description, Identifier icon,
                      int iconTextureWidth, int iconTextureHeight, boolean selected, int accent, Runnable onPress)
    {
        super(x, y, width, height, label);
        this.description = description;
        this.icon = icon;
        // Clamped to at least 1 so the texture size passed to blit is never zero or negative.
        this.iconTextureWidth = Math.max(1, iconTextureWidth);
        this.iconTextureHeight = Math.max(1, iconTextureHeight);
        this.selected = selected;
        this.accent = accent;
        this.onPress = onPress;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick)
    {
        // Inactive buttons ignore clicks.
        if (active)
        {
            onPress.run();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event)
    {
        // Selection keys trigger the press and play the sound. Returning true consumes the key.
        if (active && event.isSelection())
        {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta)
    {
        // Hover effects apply only while active; focus shows regardless.
        boolean hovered = isHovered() && active;
        boolean focused = isFocused();

        // Selected: tinted background, a 2 px accent bar on the left and a 1 px accent underline.
        if (selected)
        {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x442A2415);
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, accent);
            graphics.fill(getX() + 3, getY() + height - 1, getX() + width - 2, getY() + height, accent);
        }
        else if (hovered || focused)
        {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x302D271B);
        }

        if (hovered || focused)
        {
            // Focus gets a 2 px frame in FOCUS; hover gets a 1 px accent frame at alpha 0xB8.
            renderFrame(graphics, focused ? FOCUS : withAlpha(accent, 0xB8), focused ? 2 : 1);
        }

        Font font = Minecraft.getInstance().font;
        // Newlines are flattened because the label is drawn as one line.
        String label = getMessage().getString().replace('\n', ' ').strip();
        int availableWidth = Math.max(8, width - 6);
        int naturalWidth = Math.max(1, font.width(label));
        float widthScale = (float) availableWidth / naturalWidth;
        // Scale follows height (height / 31) within 0.48..0.84, then shrinks to fit the width, but
        // never below 0.45. E.g. width 36 and height 31 with a 60 px label: 30 / 60 = 0.5, under
        // 0.84, so scale 0.5.
        float heightScale = Math.max(0.48F, Math.min(0.84F, height / 31.0F));
        float textScale = Math.max(0.45F, Math.min(heightScale, widthScale));
        // Room for the label in unscaled font units; in the example 30 / 0.5 = 60, so the label
        // fits whole.
        int logicalWidth = Math.max(1, (int) Math.floor(availableWidth / textScale));
        if (font.width(label) > logicalWidth)
        {
            int ellipsis = font.width("…");
            // Only reached when even the minimum scale is too wide. The cut leaves room for the
            // ellipsis.
            label = font.plainSubstrByWidth(label, Math.max(1, logicalWidth - ellipsis)).stripTrailing() + "…";
        }
        int renderedWidth = Math.round(font.width(label) * textScale);
        int textHeight = Math.max(1, Math.round(font.lineHeight * textScale));
        int textY = getY() + height - textHeight - 2;
        // The icon area ends just above the text, with a 2 px gap on buttons 28 px or taller.
        int iconBottom = textY - (height >= 28 ? 2 : 1);
        // Icon is 6..24 px, at most width - 12, and must fit above the label.
        int iconSize = Math.max(6, Math.min(Math.min(24, width - 12), iconBottom - getY() - 3));
        if (icon != null)
        {
            // The source region equals the texture size, so the whole texture is scaled into the
            // icon square.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    icon,
                    getX() + (width - iconSize) / 2,
                    getY() + Math.max(2, (iconBottom - getY() - iconSize) / 2),
                    0F,
                    0F,
                    iconSize,
                    iconSize,
                    iconTextureWidth,
                    iconTextureHeight,
                    iconTextureWidth,
                    iconTextureHeight);
        }

        int textX = getX() + Math.max(3, (width - renderedWidth) / 2);
        // Scaling only the label; push/pop keeps it from affecting later draws.
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, textY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(
                font,
                label,
                0,
                0,
                active ? selected ? TEXT_SELECTED : TEXT_NORMAL : TEXT_MUTED,
                selected);
        graphics.pose().popMatrix();
        if (!active)
        {
            // Drawn last so the dim overlay covers the icon and label.
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x66000000);
        }
        handleCursor(graphics);
    }

    private void renderFrame(GuiGraphicsExtractor graphics, int color, int thickness)
    {
        // Frame thickness is capped at a third of the smaller side, with a minimum of 1 px.
        int inset = Math.max(1, Math.min(thickness, Math.min(width, height) / 3));
        graphics.fill(getX(), getY(), getX() + width, getY() + inset, color);
        graphics.fill(getX(), getY() + height - inset, getX() + width, getY() + height, color);
        graphics.fill(getX(), getY(), getX() + inset, getY() + height, color);
        graphics.fill(getX() + width - inset, getY(), getX() + width, getY() + height, color);
    }

    private static int withAlpha(int color, int alpha)
    {
        // Replaces the alpha byte and keeps the RGB.
        return (alpha & 255) << 24 | (color & 0x00FFFFFF);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output)
    {
        defaultButtonNarrationText(output);
        if (selected)
        {
            output.add(NarratedElementType.HINT, Component.literal("Section active"));
        }
        // Blank descriptions are not narrated.
        if (!description.getString().isBlank())
        {
            output.add(NarratedElementType.HINT, description);
        }
    }

    Component description()
    {
        // Returns "label — detail", or only the label when the detail is blank.
        String detail = description.getString().replace('\n', ' ').strip();
        return detail.isBlank() ? getMessage() : Component.literal(getMessage().getString() + " — " + detail);
    }
}
