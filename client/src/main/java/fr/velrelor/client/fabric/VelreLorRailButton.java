/*
 * Draws one sidebar button whose highlight comes from the selected flag fixed at construction, not
 * from focus, with an icon stacked above a scaled and possibly shortened label. The shorter
 * constructors chain down to the full one, defaulting to a 16×16 icon texture, a text multiplier
 * of 1 and a canvas scale of 1. Mouse clicks and selection keys run onPress only while the button
 * is active. Rendering paints, in order, the selected fill and accents or a hover tint, an
 * outline, the icon, the scaled text, then a dark overlay when inactive.
 */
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
 * Sidebar navigation button with a state-based accent. A selected button uses a
 * stable filled row with an accent rail/underline rather than depending on the widget focus state.
 */
final class VelreLorRailButton extends AbstractWidget {
    /**
     * ARGB colours with full alpha: label colours for normal, inactive and selected states, then
     * the focus and hover outlines.
     */
    private static final int TEXT_NORMAL = 0xFFE2B94F;
    private static final int TEXT_MUTED = 0xFF84744C;
    private static final int TEXT_SELECTED = 0xFFFFDF79;
    private static final int FOCUS = 0xFFFFE699;
    private static final int HOVER = 0xFF42D9FF;

    private final Component description;
    private final Identifier icon;
    private final int iconTextureWidth;
    private final int iconTextureHeight;
    private final boolean selected;
    private final int accent;
    private final float textScaleMultiplier;
    private final float canvasScale;
    private final Runnable onPress;

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description,
                      Identifier icon, boolean selected, int accent, Runnable onPress) {
        this(x, y, width, height, label, description, icon, 16, 16, selected, accent, onPress);
    }

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description,
                      Identifier icon, int iconTextureWidth, int iconTextureHeight, boolean selected,
                      int accent, Runnable onPress) {
        this(x, y, width, height, label, description, icon, iconTextureWidth, iconTextureHeight,
                selected, accent, 1.0F, onPress);
    }

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description,
                      Identifier icon, int iconTextureWidth, int iconTextureHeight, boolean selected,
                      int accent, float textScaleMultiplier, Runnable onPress) {
        this(x, y, width, height, label, description, icon, iconTextureWidth, iconTextureHeight,
                selected, accent, textScaleMultiplier, 1.0F, onPress);
    }

    VelreLorRailButton(int x, int y, int width, int height, Component label, Component description,
                      Identifier icon, int iconTextureWidth, int iconTextureHeight, boolean selected,
                      int accent, float textScaleMultiplier, float canvasScale, Runnable onPress) {
        super(x, y, width, height, label);
        this.description = description;
        this.icon = icon;
        // Texture sizes are kept at 1 or more so the blit below always gets positive dimensions.
        this.iconTextureWidth = Math.max(1, iconTextureWidth);
        this.iconTextureHeight = Math.max(1, iconTextureHeight);
        this.selected = selected;
        this.accent = accent;
        // The multiplier can only shrink the label: 1.5 becomes 1.0 and 0.2 becomes 0.5.
        this.textScaleMultiplier = Math.max(0.50F, Math.min(1.0F, textScaleMultiplier));
        // Canvas scale scales stroke widths (rail, underline and frames) and has a floor of 0.5
        // but no ceiling.
        this.canvasScale = Math.max(0.50F, canvasScale);
        this.onPress = onPress;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (active) {
            onPress.run();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The method returns true only for keys it handled, so other keys still reach the parent
        // screen.
        if (active && event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                                            float delta) {
        // Hover counts only on an active button, but focus draws its outline even when the button
        // is inactive.
        boolean hovered = isHovered() && active;
        boolean focused = isFocused();
        if (selected) {
            // At canvasScale 1.5, the rail is 3 px, the underline 2 px and the underline inset 5
            // px. At scale 0.5, the floors give 2, 1 and 3 px.
            int rail = Math.max(2, Math.round(2.0F * canvasScale));
            int underline = Math.max(1, Math.round(canvasScale));
            int underlineInset = Math.max(3, Math.round(3.0F * canvasScale));
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x442A2415);
            graphics.fill(getX(), getY(), getX() + rail, getY() + height, accent);
            graphics.fill(getX() + underlineInset, getY() + height - underline,
                    getX() + width - underlineInset, getY() + height, accent);
            renderFrame(graphics, accent, Math.max(1, Math.round(canvasScale)));
        } else if (hovered || focused) {
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x302D271B);
        }
        if (hovered || focused) {
            // When the button is both hovered and focused, the focus colour wins and the frame is
            // twice as thick (2 × canvasScale against 1 × canvasScale).
            int outline = focused ? FOCUS : HOVER;
            renderFrame(graphics, outline, Math.max(1, Math.round((focused ? 2 : 1) * canvasScale)));
        }
        Font font = Minecraft.getInstance().font;
        // Newlines become spaces so the label always draws as a single line.
        String label = getMessage().getString().replace('\n', ' ').strip();
        int availableWidth = Math.max(8, width - 6);
        int naturalWidth = Math.max(1, font.width(label));
        // Scale the label to fit both the button width and a 42 px reference height.
        float widthScale = availableWidth / (float) naturalWidth;
        float heightScale = Math.max(0.48F, Math.min(5.0F, height / 42.0F));
        float textScale = Math.max(0.45F, Math.min(heightScale, widthScale))
                * textScaleMultiplier;
        int logicalWidth = Math.max(1, (int) Math.floor(availableWidth / textScale));
        // Overflow happens only when the 0.45 floor keeps the width fit from shrinking the text
        // far enough.
        if (font.width(label) > logicalWidth) {
            int ellipsis = font.width("…");
            label = font.plainSubstrByWidth(label, Math.max(1, logicalWidth - ellipsis))
                    .stripTrailing() + "…";
        }
        int renderedWidth = Math.round(font.width(label) * textScale);
        int textHeight = Math.max(1, Math.round(font.lineHeight * textScale));
        // Padding is a twelfth of the height, kept between 2 and 8 px: a 42 px button gets 3.
        int bottomPadding = Math.max(2, Math.min(8, height / 12));
        int textY = getY() + height - textHeight - bottomPadding;
        // Reserve a guaranteed separation above the label even when the text scale is clamped.
        int iconBottom = textY - Math.max(1, bottomPadding / 2);
        // The icon is limited by the width minus a margin of at least 8 px or a fifth, and by the
        // space above the label minus 3 px. It never drops below 6 px, even if it then overlaps
        // the text.
        int iconSize = Math.max(6, Math.min(width - Math.max(8, width / 5),
                iconBottom - getY() - 3));
        if (icon != null) {
            // The whole texture is scaled into the square and centred horizontally. Vertically it
            // is centred in the space above iconBottom, with at least 2 px from the top.
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon,
                    getX() + (width - iconSize) / 2,
                    getY() + Math.max(2, (iconBottom - getY() - iconSize) / 2),
                    0.0F, 0.0F,
                    iconSize, iconSize, iconTextureWidth, iconTextureHeight,
                    iconTextureWidth, iconTextureHeight);
        }
        // An inactive button uses the muted colour whether or not it is selected.
        int textColor = active ? selected ? TEXT_SELECTED : TEXT_NORMAL : TEXT_MUTED;
        int textX = getX() + Math.max(3, (width - renderedWidth) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().translate(textX, textY);
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, label, 0, 0, textColor, selected);
        graphics.pose().popMatrix();
        if (!active) {
            // The overlay is drawn last so it dims the accents, icon and label together.
            graphics.fill(getX(), getY(), getX() + width, getY() + height, 0x66000000);
        }
        handleCursor(graphics);
    }

    private void renderFrame(GuiGraphicsExtractor graphics, int color, int thickness) {
        // Frame thickness is capped at a third of the shorter side, so opposite edges never fully
        // cover the button. A 6 px tall button with thickness 3 gets 2 px edges.
        int inset = Math.max(1, Math.min(thickness, Math.min(width, height) / 3));
        graphics.fill(getX(), getY(), getX() + width, getY() + inset, color);
        graphics.fill(getX(), getY() + height - inset, getX() + width, getY() + height, color);
        graphics.fill(getX(), getY(), getX() + inset, getY() + height, color);
        graphics.fill(getX() + width - inset, getY(), getX() + width, getY() + height, color);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
        // Narration adds a "Section active" hint when selected, then the description when it is
        // not blank.
        if (selected) {
            output.add(NarratedElementType.HINT, Component.literal("Section active"));
        }
        if (!description.getString().isBlank()) {
            output.add(NarratedElementType.HINT, description);
        }
    }

    Component description() {
        // The result joins label and description with a dash, or falls back to the label alone
        // when the description is blank after flattening newlines.
        String detail = description.getString().replace('\n', ' ').strip();
        return detail.isBlank() ? getMessage() : Component.literal(getMessage().getString() + " — " + detail);
    }
}
