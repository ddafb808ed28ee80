/*
 * Draws and drives a custom menu button: a three-slice skinned background chosen from an asset
 * path or a colour, an optional item or texture icon, a primary label and an optional second line
 * that shrink and truncate to fit, plus progress, pending and focus overlays. Each frame,
 * extractWidgetRenderState lays out icon and text from the current size and from state set through
 * the with… methods and setScreenPending. A click or a selection key runs the same callback, but
 * only while the button is active. The second-line override also feeds narration and the
 * description() summary.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.UiLayout;

import java.util.Locale;
import java.util.Objects;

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
import net.minecraft.world.item.ItemStack;

final class VelreLorButton extends AbstractWidget {
    /**
     * Button textures are read as 120 by 32 pixels with 12-pixel end caps; renderThreeSlice relies
     * on these sizes to slice the source image.
     */
    private static final int TEXTURE_WIDTH = 120;
    private static final int TEXTURE_HEIGHT = 32;
    private static final int TEXTURE_CAP_WIDTH = 12;
    private static final int PRIMARY_TEXT_COLOR_DISABLED = 0xFF858B88;
    private static final int SECONDARY_TEXT_COLOR = 0xFFC1C8C3;
    private static final int SECONDARY_TEXT_COLOR_DISABLED = 0xFF707572;
    private static final int FOCUS_COLOR = 0xFFFFD45B;
    /**
     * Lower bounds for text scaling, applied unless the preferred scale is already smaller; the
     * default primary scale is used when no font size is authored.
     */
    private static final float MIN_PRIMARY_SCALE = 0.68F;
    private static final float MIN_SECONDARY_SCALE = 0.54F;
    private static final float DEFAULT_PRIMARY_SCALE = 1.06F;
    private static final int MAX_ICON_SIZE = 192;

    private final Identifier normalTexture;
    private final Identifier hoverTexture;
    private final Identifier icon;
    private final int iconTextureWidth;
    private final int iconTextureHeight;
    private final Component description;
    private final Runnable onPress;
    private final int textColor;
    private final int authoredFontSize;
    private final String textAlign;
    private ItemStack itemStack = ItemStack.EMPTY;
    /**
     * Negative means no progress bar; withProgress stores a value clamped to 0..1.
     */
    private float progress = -1.0F;
    private int progressColor = FOCUS_COLOR;
    /**
     * When set, replaces the second label line and is also added to narration and to
     * description().
     */
    private String secondaryOverride;
    /**
     * True only for the button whose action put the screen into the pending state; it keeps the
     * enabled look while inactive.
     */
    private boolean pendingSource;

    /**
     * Defaults: no button asset so the colour picks the style, a 16 by 16 icon texture, text
     * colour -1, font size 0 meaning the default scale, and centred alignment.
     */
    VelreLorButton(int x, int y, int width, int height, Component label, Component description,
                  String color, Identifier icon, Runnable onPress) {
        this(x, y, width, height, label, description, color, null, icon, 16, 16, -1, 0, "center", onPress);
    }

    VelreLorButton(int x, int y, int width, int height, Component label, Component description,
                  String color, String buttonAsset, Identifier icon, int textColor,
                  int authoredFontSize, String textAlign, Runnable onPress) {
        this(x, y, width, height, label, description, color, buttonAsset, icon, 16, 16,
                textColor, authoredFontSize, textAlign, onPress);
    }

    VelreLorButton(int x, int y, int width, int height, Component label, Component description,
                  String color, String buttonAsset, Identifier icon, int iconTextureWidth,
                  int iconTextureHeight, int textColor, int authoredFontSize,
                  String textAlign, Runnable onPress) {
        super(x, y, width, height, label);
        // The asset path wins when it names a known style; otherwise the colour string picks one,
        // so the normal and highlight textures always share a style.
        String style = assetStyleName(buttonAsset, color);
        this.normalTexture = Identifier.fromNamespaceAndPath(
                "velrelor", "textures/gui/buttons/button_" + style + ".png");
        this.hoverTexture = Identifier.fromNamespaceAndPath(
                "velrelor", "textures/gui/buttons/button_" + style + "_highlight.png");
        this.icon = icon;
        // Clamped to at least 1 because these values are passed to blit as texture dimensions.
        this.iconTextureWidth = Math.max(1, iconTextureWidth);
        this.iconTextureHeight = Math.max(1, iconTextureHeight);
        this.description = description;
        this.onPress = onPress;
        this.textColor = textColor;
        this.authoredFontSize = authoredFontSize;
        // Any value other than "left" or "right" falls through to centring in both layout
        // switches.
        this.textAlign = textAlign == null ? "center" : textAlign;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Gated on active so a pending or disabled button ignores clicks.
        if (active) onPress.run();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection keys trigger the button; returning false for other keys leaves them to
        // the screen.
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
        // A pending source is drawn as enabled even though it is inactive, so only the other
        // buttons get the dark overlay and dimmed text.
        boolean visuallyEnabled = active || pendingSource;
        Identifier texture = (isHovered() || isFocused()) && active ? hoverTexture : normalTexture;
        renderThreeSlice(graphics, texture);
        renderProgressBar(graphics);
        if (isHovered() && active) graphics.fill(getX() + 4, getY() + 4, getX() + width - 4,
                getY() + height - 4, 0x12FFFFFF);
        if (!visuallyEnabled) graphics.fill(getX() + 3, getY() + 3, getX() + width - 3,
                getY() + height - 3, 0x52000000);
        if (pendingSource) {
            graphics.fill(getX() + 4, getY() + 4, getX() + width - 4, getY() + height - 4, 0x2658D7FF);
            graphics.fill(getX() + 4, getY() + height - 3, getX() + width - 4, getY() + height - 1, 0xFF58D7FF);
        }
        if (isFocused()) renderFocusFrame(graphics);

        Font font = Minecraft.getInstance().font;
        // The label may carry explicit line breaks: the first line is the primary text and the
        // second, if present, the secondary; the split limit of 3 keeps any remainder out of both.
        String[] explicitLines = getMessage().getString().strip().split("\\R", 3);
        String primary = explicitLines.length == 0 ? "" : explicitLines[0].strip();
        String secondary = secondaryOverride != null ? secondaryOverride
                : explicitLines.length > 1 ? explicitLines[1].strip()
                : firstLine(description.getString());
        // A second line that repeats the primary, ignoring case, is hidden, so a description equal
        // to the label is not shown twice.
        boolean showSecondary = UiLayout.canShowTwoLineButtonText(width, height)
                && !secondary.isBlank() && !secondary.equalsIgnoreCase(primary);

        // Example for a 100 by 20 button with an icon: padding max(5, min(18, 4)) = 5, icon
        // round(15) = 15, gap max(5, 3) = 5, leaving 100 - 10 - 15 - 5 = 70 pixels for text.
        int padding = Math.max(5, Math.min(18, height / 5));
        boolean hasVisualIcon = icon != null || !itemStack.isEmpty();
        int iconSize = hasVisualIcon
                ? Math.min(MAX_ICON_SIZE, Math.max(12, Math.round(height * 0.75F))) : 0;
        int iconGap = iconSize == 0 ? 0 : Math.max(5, Math.min(18, height / 6));
        int availableTextWidth = Math.max(8, width - padding * 2 - iconSize - iconGap);
        // An authored size becomes a multiple of the font's line height, e.g. 18 over a line
        // height of 9 gives 2.0, clamped to 0.35..8; the secondary line then prefers 76% of that,
        // at most 6.
        float primaryPreferredScale = authoredFontSize <= 0
                ? DEFAULT_PRIMARY_SCALE
                : Math.max(0.35F, Math.min(8.0F, authoredFontSize / (float) font.lineHeight));
        float secondaryPreferredScale = Math.min(primaryPreferredScale * 0.76F, 6.0F);
        int textGap = showSecondary ? (height >= 32 ? 2 : 1) : 0;

        // Keep the authored size unless the two-line text exceeds the control's vertical budget;
        // then both lines shrink by the same factor, but not below their minimum scales.
        if (showSecondary) {
            // With a line height of 9 and default scales, a 16-pixel button has a budget of 13
            // against 9 × (1.06 + 0.806) ≈ 16.8, a fit of about 0.774, giving primary ≈ 0.82 and
            // secondary ≈ 0.62. At height 20 the budget is 17 and nothing shrinks.
            int verticalBudget = Math.max(1, height - 2 - textGap);
            float preferredTextHeight = font.lineHeight * (primaryPreferredScale + secondaryPreferredScale);
            if (preferredTextHeight > verticalBudget) {
                float verticalFit = verticalBudget / preferredTextHeight;
                primaryPreferredScale = Math.max(Math.min(primaryPreferredScale, MIN_PRIMARY_SCALE),
                        primaryPreferredScale * verticalFit);
                secondaryPreferredScale = Math.max(Math.min(secondaryPreferredScale, MIN_SECONDARY_SCALE),
                        secondaryPreferredScale * verticalFit);
            }
        }

        FittedText primaryLine = fitText(font, primary, availableTextWidth,
                primaryPreferredScale, MIN_PRIMARY_SCALE);
        FittedText secondaryLine = showSecondary
                ? fitText(font, secondary, availableTextWidth, secondaryPreferredScale, MIN_SECONDARY_SCALE)
                : FittedText.empty();
        // The wider fitted line sets the block width; icon, gap and block form one group aligned
        // as a whole, and centring never starts left of the padding.
        int textBlockWidth = Math.max(primaryLine.renderedWidth(), secondaryLine.renderedWidth());
        int groupWidth = iconSize + iconGap + textBlockWidth;
        int groupX = switch (textAlign) {
            case "left" -> getX() + padding;
            case "right" -> getX() + width - padding - groupWidth;
            default -> getX() + Math.max(padding, (width - groupWidth) / 2);
        };
        // Heights follow the fitted scales rather than the preferred ones, so vertical centring
        // matches what fitText chose.
        int primaryHeight = Math.max(1, Math.round(font.lineHeight * primaryLine.scale()));
        int secondaryHeight = showSecondary
                ? Math.max(1, Math.round(font.lineHeight * secondaryLine.scale())) : 0;
        int textBlockHeight = primaryHeight + textGap + secondaryHeight;
        int textY = getY() + Math.max(0, (height - textBlockHeight) / 2);
        // An item stack takes priority over the texture icon; items draw at 16 pixels, so the pose
        // is scaled by iconSize / 16 and restored afterwards.
        if (!itemStack.isEmpty()) {
            int iconY = getY() + (height - iconSize) / 2;
            float itemScale = iconSize / 16.0F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(groupX, iconY);
            graphics.pose().scale(itemScale, itemScale);
            graphics.item(itemStack, 0, 0);
            graphics.pose().popMatrix();
        } else if (icon != null) {
            int iconY = getY() + (height - iconSize) / 2;
            // The whole icon texture is stretched into the square iconSize box, whatever its own
            // dimensions.
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon, groupX, iconY,
                    0.0F, 0.0F, iconSize, iconSize, iconTextureWidth, iconTextureHeight,
                    iconTextureWidth, iconTextureHeight);
        }
        // With no icon, iconSize and iconGap are both 0, so text starts at the group's left edge.
        int textX = groupX + iconSize + iconGap;
        renderTextLine(graphics, font, primaryLine,
                alignedLineX(textX, textBlockWidth, primaryLine.renderedWidth()),
                textY, visuallyEnabled ? textColor : PRIMARY_TEXT_COLOR_DISABLED, true);
        if (showSecondary) {
            renderTextLine(graphics, font, secondaryLine,
                    alignedLineX(textX, textBlockWidth, secondaryLine.renderedWidth()),
                    textY + primaryHeight + textGap,
                    visuallyEnabled ? SECONDARY_TEXT_COLOR : SECONDARY_TEXT_COLOR_DISABLED,
                    false);
        }
        handleCursor(graphics);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // After the standard button narration, the description and then the override are added as
        // separate hints, each skipped when blank.
        defaultButtonNarrationText(output);
        if (!description.getString().isBlank()) {
            output.add(NarratedElementType.HINT, description);
        }
        if (secondaryOverride != null && !secondaryOverride.isBlank()) {
            output.add(NarratedElementType.HINT, Component.literal(secondaryOverride));
        }
    }

    /**
     * Builds a one-line summary: the label's first line, then the flattened description, with the
     * override put in front unless the description already contains it. For example label "Start",
     * override "Ready" and description "Begins play" give "Start — Ready — Begins play"; a detail
     * equal to the label, ignoring case, leaves only the label.
     */
    Component description() {
        String label = firstLine(getMessage().getString());
        String detail = description.getString().replace('\n', ' ').strip();
        if (secondaryOverride != null && !secondaryOverride.isBlank()
                && !detail.contains(secondaryOverride)) {
            detail = secondaryOverride + (detail.isBlank() ? "" : " — " + detail);
        }
        return !detail.isBlank() && !detail.equalsIgnoreCase(label)
                ? Component.literal(label + " — " + detail) : Component.literal(label);
    }

    VelreLorButton withItemStack(ItemStack stack) {
        // Null or empty stacks reset to ItemStack.EMPTY; other stacks are copied, so later changes
        // to the caller's stack do not alter the icon.
        this.itemStack = stack == null || stack.isEmpty() ? ItemStack.EMPTY : stack.copy();
        return this;
    }

    VelreLorButton withSecondaryText(String text) {
        this.secondaryOverride = text;
        return this;
    }

    /**
     * Pending makes every button inactive, and only the one flagged as source keeps the enabled
     * look and the highlight overlay. Clearing pending reactivates the button and clears the
     * source flag.
     */
    void setScreenPending(boolean pending, boolean source) {
        this.pendingSource = pending && source;
        this.active = !pending;
    }

    VelreLorButton withProgress(float value, int color) {
        // Because of the clamp, any value set here shows a bar; only the initial -1 hides it.
        this.progress = Math.max(0.0F, Math.min(1.0F, value));
        this.progressColor = color;
        return this;
    }

    private void renderProgressBar(GuiGraphicsExtractor graphics) {
        // The bar needs at least 24 by 20 pixels. It runs along the bottom, inset on each side by
        // a quarter of the height, with a thickness of at least 2 pixels, and it never comes
        // closer than 2 pixels to the bottom edge.
        if (progress < 0.0F || width < 24 || height < 20) return;
        int left = getX() + Math.max(6, height / 4);
        int right = getX() + width - Math.max(6, height / 4);
        int top = getY() + height - Math.max(4, height / 7);
        int bottom = Math.min(getY() + height - 2, top + Math.max(2, height / 14));
        if (right <= left || bottom <= top) return;
        graphics.fill(left, top, right, bottom, 0xB0181D22);
        // Example: a 60-pixel track at progress 0.5 fills 30 pixels over the dark background
        // track.
        int filled = Math.round((right - left) * progress);
        if (filled > 0) graphics.fill(left, top, Math.min(right, left + filled), bottom, progressColor);
    }

    private void renderThreeSlice(GuiGraphicsExtractor graphics, Identifier texture) {
        // Caps scale with height at the texture's 12:32 ratio, e.g. height 20 gives round(7.5) =
        // 8, but never exceed a third of the width. For a 100-wide button the source's 96-pixel
        // centre is stretched over the remaining 84 pixels.
        int scaledCap = Math.max(1, Math.round(height * TEXTURE_CAP_WIDTH / (float) TEXTURE_HEIGHT));
        int destinationCap = Math.min(scaledCap, Math.max(1, width / 3));
        int destinationMiddle = Math.max(0, width - destinationCap * 2);
        int sourceMiddle = TEXTURE_WIDTH - TEXTURE_CAP_WIDTH * 2;
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX(), getY(),
                0.0F, 0.0F, destinationCap, height, TEXTURE_CAP_WIDTH, TEXTURE_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);
        // The middle slice is skipped when the two caps already cover the whole width.
        if (destinationMiddle > 0) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture, getX() + destinationCap, getY(),
                    TEXTURE_CAP_WIDTH, 0.0F, destinationMiddle, height, sourceMiddle, TEXTURE_HEIGHT,
                    TEXTURE_WIDTH, TEXTURE_HEIGHT);
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                getX() + width - destinationCap, getY(),
                TEXTURE_CAP_WIDTH + sourceMiddle, 0.0F, destinationCap, height,
                TEXTURE_CAP_WIDTH, TEXTURE_HEIGHT, TEXTURE_WIDTH, TEXTURE_HEIGHT);
    }

    private void renderFocusFrame(GuiGraphicsExtractor graphics) {
        // Four one-pixel strips just outside the bounds, so the frame never covers the button art.
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY(), FOCUS_COLOR);
        graphics.fill(getX() - 1, getY() + height, getX() + width + 1, getY() + height + 1, FOCUS_COLOR);
        graphics.fill(getX() - 1, getY(), getX(), getY() + height, FOCUS_COLOR);
        graphics.fill(getX() + width, getY(), getX() + width + 1, getY() + height, FOCUS_COLOR);
    }

    /**
     * Places one line inside the text block: left uses the block edge, while right and centre use
     * the slack between block and line, never negative.
     */
    private int alignedLineX(int textX, int blockWidth, int lineWidth) {
        return switch (textAlign) {
            case "left" -> textX;
            case "right" -> textX + Math.max(0, blockWidth - lineWidth);
            default -> textX + Math.max(0, (blockWidth - lineWidth) / 2);
        };
    }

    private static void renderTextLine(GuiGraphicsExtractor graphics, Font font, FittedText line,
                                       int x, int y, int color, boolean shadow) {
        // Blank text draws nothing, which also covers FittedText.empty().
        if (line.text().isBlank()) return;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(line.scale(), line.scale());
        graphics.text(font, line.text(), 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private static FittedText fitText(Font font, String raw, int availableWidth,
                                      float preferredScale, float minimumScale) {
        // Only the first nonblank line is fitted. The scale is the preferred one reduced to fit
        // the width, but not below the minimum, or below the preferred scale if that is smaller.
        // Text that still overflows is cut and ends with an ellipsis. Example: natural width 100
        // in 60 pixels at 1.06 gives 0.6, raised to 0.68, so 88 logical pixels remain and the text
        // is cut to 88 minus the ellipsis width.
        String value = firstLine(raw);
        if (value.isBlank()) return FittedText.empty();
        int naturalWidth = Math.max(1, font.width(value));
        float scale = Math.min(preferredScale, availableWidth / (float) naturalWidth);
        scale = Math.max(Math.min(preferredScale, minimumScale), scale);
        int logicalAvailable = Math.max(1, (int) Math.floor(availableWidth / scale));
        if (font.width(value) > logicalAvailable) {
            int ellipsisWidth = font.width("…");
            value = font.plainSubstrByWidth(value, Math.max(1, logicalAvailable - ellipsisWidth))
                    .stripTrailing() + "…";
        }
        // The rendered width is measured on the final, possibly cut, text at the chosen scale, and
        // callers use it for alignment.
        return new FittedText(value, scale, Math.round(font.width(value) * scale));
    }

    private static String firstLine(String value) {
        // Leading blank lines are skipped and the first remaining line is stripped; null or blank
        // input gives an empty string.
        if (value == null || value.isBlank()) return "";
        return value.lines().map(String::strip).filter(line -> !line.isBlank())
                .findFirst().orElse("");
    }

    private record FittedText(String text, float scale, int renderedWidth) {
        static FittedText empty() {
            return new FittedText("", 1.0F, 0);
        }
    }

    private static String styleName(String rawColor) {
        // Keywords are matched by substring after lowercasing, in the order shown, so a colour
        // containing both "red" and "blue" becomes red; a few exact hex values map directly.
        String color = rawColor == null ? "" : rawColor.toLowerCase(Locale.ROOT);
        if (color.contains("red") || color.equals("#ff4055") || color.equals("#ff3344")) return "red";
        if (color.contains("purple") || color.contains("violet") || color.equals("#be62ff")) return "purple";
        if (color.contains("blue") || color.contains("cyan") || color.equals("#42d9ff")) return "blue";
        if (color.contains("yellow") || color.contains("gold") || color.equals("#ffca28")) return "yellow";
        if (color.contains("white") || color.equals("#ffffff")) return "white";
        // Other six-digit hex colours are classified by channel: a spread under 28 is white,
        // otherwise the dominant channels, with 24-point margins, pick a style. Example: #40c080
        // has red 64, green 192 and blue 128, a spread of 128, with green highest, so it is green.
        // Anything unmatched, including other formats, falls back to green.
        if (color.matches("#[0-9a-f]{6}")) {
            int rgb = Integer.parseInt(color.substring(1), 16);
            int red = (rgb >> 16) & 0xFF;
            int green = (rgb >> 8) & 0xFF;
            int blue = rgb & 0xFF;
            int max = Math.max(red, Math.max(green, blue));
            int min = Math.min(red, Math.min(green, blue));
            if (max - min < 28) return "white";
            if (green > red && green >= blue) return "green";
            if (red >= green && green > blue + 24) return "yellow";
            if (blue > red && blue > green) return red > green + 24 ? "purple" : "blue";
            if (red > green + 24) return blue > green + 24 ? "purple" : "red";
        }
        return "green";
    }

    private static String assetStyleName(String rawAsset, String fallbackColor) {
        if (rawAsset != null) {
            String asset = rawAsset.toLowerCase(Locale.ROOT);
            // Only the exact paths of the six listed styles are recognised, compared in lowercase;
            // any other asset string falls back to the colour.
            for (String style : new String[] {
                    "blue", "green", "purple", "red", "white", "yellow"
            }) {
                if (asset.equals("/assets/buttons/button_" + style + ".png")) return style;
            }
        }
        return styleName(fallbackColor);
    }
}
