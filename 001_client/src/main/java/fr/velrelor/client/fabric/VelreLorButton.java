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

/** A three-slice BG Lands button with explicit contrast and focus states. */
final class VelreLorButton extends AbstractWidget {
    /**
     * These must match the button images: 12-pixel caps on each side of a 96-pixel middle that is
     * stretched to any width.
     */
    private static final int TEXTURE_WIDTH = 120;
    private static final int TEXTURE_HEIGHT = 32;
    private static final int TEXTURE_CAP_WIDTH = 12;
    private static final int PRIMARY_TEXT_COLOR_DISABLED = -8025208;
    private static final int SECONDARY_TEXT_COLOR = -4077373;
    private static final int SECONDARY_TEXT_COLOR_DISABLED = -9407118;
    private static final int FOCUS_COLOR = -11173;
    private static final float MIN_PRIMARY_SCALE = 0.68f;
    private static final float MIN_SECONDARY_SCALE = 0.54f;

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

    VelreLorButton(
            int x,
            int y,
            int width,
            int height,
            Component label,
            Component description,
            String color,
            Identifier icon,
            Runnable onPress
    ) {
        this(x, y, width, height, label, description, color, null, icon, 16, 16, -1, 0, "center", onPress);
    }

    VelreLorButton(
            int x, int y, int width, int height,
            Component label, Component description, String color, String buttonAsset, Identifier icon,
            int textColor, int authoredFontSize, String textAlign, Runnable onPress
    ) {
        this(
                x, y, width, height, label, description, color, buttonAsset, icon, 16, 16,
                textColor, authoredFontSize, textAlign, onPress
        );
    }

    VelreLorButton(
            int x,
            int y,
            int width,
            int height,
            Component label,
            Component description,
            String color,
            String buttonAsset,
            Identifier icon,
            int iconTextureWidth,
            int iconTextureHeight,
            int textColor,
            int authoredFontSize,
            String textAlign,
            Runnable onPress
    ) {
        super(x, y, width, height, label);
        // The asset path decides the style only when it is one of the six known button paths.
        // Otherwise the color decides.
        String style = assetStyleName(buttonAsset, color);
        this.normalTexture = Identifier.fromNamespaceAndPath(
                "velrelor",
                "textures/gui/buttons/button_" + style + ".png"
        );
        this.hoverTexture = Identifier.fromNamespaceAndPath(
                "velrelor",
                "textures/gui/buttons/button_" + style + "_highlight.png"
        );
        this.icon = icon;
        // Clamped to at least 1 so the icon blit never gets a zero texture size.
        this.iconTextureWidth = Math.max(1, iconTextureWidth);
        this.iconTextureHeight = Math.max(1, iconTextureHeight);
        this.description = description;
        this.onPress = onPress;
        this.textColor = textColor;
        this.authoredFontSize = authoredFontSize;
        // Layout treats every value other than "left" and "right" as centered.
        this.textAlign = textAlign == null ? "center" : textAlign;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        if (active) {
            onPress.run();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection keys act. Returning false lets other keys reach the screen. This path
        // plays the press sound itself before running the action.
        if (active && event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta
    ) {
        // Only active buttons get the hover texture and tint. Disabled buttons keep the normal
        // texture under a dark overlay.
        Identifier texture = isHovered() && active ? hoverTexture : normalTexture;
        renderThreeSlice(graphics, texture);

        if (isHovered() && active) {
            graphics.fill(getX() + 4, getY() + 4, getX() + width - 4, getY() + height - 4, 0x12FFFFFF);
        }
        if (!active) {
            graphics.fill(getX() + 3, getY() + 3, getX() + width - 3, getY() + height - 3, 0x52000000);
        }
        if (isFocused()) {
            renderFocusFrame(graphics);
        }

        Font font = Minecraft.getInstance().font;
        // A second label line overrides the description as the subtitle. The split stops at 3
        // parts, so any further lines stay in the unused third part.
        String[] explicitLines = getMessage().getString().strip().split("\\R", 3);
        String primary = explicitLines.length == 0 ? "" : explicitLines[0].strip();
        String secondary = explicitLines.length > 1 ? explicitLines[1].strip() : firstLine(description.getString());
        // The subtitle needs a height of at least 24 and must differ from the title, ignoring
        // case.
        boolean showSecondary = height >= 24 && !secondary.isBlank()
                && !secondary.equalsIgnoreCase(primary);
        // Padding is a tenth of the width, clamped to 5..8. Width 120 gives 8 and width 60 gives
        // 6.
        int padding = Math.max(5, Math.min(8, width / 10));
        // The icon size follows height minus 9, within 11..16. Height 20 gives 11 and height 24
        // gives 15.
        int iconSize = icon == null ? 0 : Math.min(16, Math.max(11, height - 9));
        int iconGap = iconSize == 0 ? 0 : 5;
        // Kept at least 8 so the fitting never divides by zero or a negative width. Width 120 with
        // an icon gives 120 - 16 - 16 - 5 = 83.
        int availableTextWidth = Math.max(8, width - padding * 2 - iconSize - iconGap);
        // The authored size is in pixels relative to the font line height. With a line height of
        // 9, size 12 gives a scale of about 1.33. The scale is clamped to 0.35..3, and zero or
        // less keeps 1.
        float scale = authoredFontSize <= 0 ? 1f
                : Math.max(0.35f, Math.min(3f, authoredFontSize / (float) font.lineHeight));
        float preferredScale = scale;
        FittedText primaryLine = fitText(font, primary, availableTextWidth, preferredScale, MIN_PRIMARY_SCALE);
        FittedText secondaryLine = showSecondary
                ? fitText(font, secondary, availableTextWidth, Math.min(preferredScale * 0.76f, 0.82f), MIN_SECONDARY_SCALE)
                : FittedText.empty();
        int textBlockWidth = Math.max(primaryLine.renderedWidth(), secondaryLine.renderedWidth());
        int groupWidth = iconSize + iconGap + textBlockWidth;
        int groupX = switch (textAlign) {
            case "left" -> getX() + padding;
            case "right" -> getX() + width - padding - groupWidth;
            // A centered group never starts closer than the padding to the left edge, so a group
            // wider than the button extends past the right edge.
            default -> getX() + Math.max(padding, (width - groupWidth) / 2);
        };
        int primaryHeight = Math.max(1, Math.round(font.lineHeight * primaryLine.scale()));
        int secondaryHeight = showSecondary ? Math.max(1, Math.round(font.lineHeight * secondaryLine.scale())) : 0;
        int textGap = showSecondary ? 1 : 0;
        int textBlockHeight = primaryHeight + textGap + secondaryHeight;
        // A text block taller than the button starts at the top edge instead of above it.
        int textY = getY() + Math.max(0, (height - textBlockHeight) / 2);
        if (icon != null) {
            int iconY = getY() + (height - iconSize) / 2;
            // Samples the whole icon texture into an iconSize square, so any texture size fits the
            // slot.
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    icon,
                    groupX,
                    iconY,
                    0,
                    0,
                    iconSize,
                    iconSize,
                    iconTextureWidth,
                    iconTextureHeight,
                    iconTextureWidth,
                    iconTextureHeight
            );
        }
        int textX = groupX + iconSize + iconGap;
        renderTextLine(
                graphics,
                font,
                primaryLine,
                alignedLineX(textX, textBlockWidth, primaryLine.renderedWidth()),
                textY,
                active ? textColor : PRIMARY_TEXT_COLOR_DISABLED,
                true
        );
        if (showSecondary) {
            renderTextLine(
                    graphics,
                    font,
                    secondaryLine,
                    alignedLineX(textX, textBlockWidth, secondaryLine.renderedWidth()),
                    textY + primaryHeight + textGap,
                    active ? SECONDARY_TEXT_COLOR : SECONDARY_TEXT_COLOR_DISABLED,
                    false
            );
        }
        handleCursor(graphics);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
        if (!description.getString().isBlank()) {
            output.add(NarratedElementType.HINT, description);
        }
    }

    /**
     * Gives the first label line, plus the description flattened to one line after a dash. The
     * dash part is left out when the description is blank or equals the label.
     */
    Component description() {
        String label = firstLine(getMessage().getString());
        String detail = description.getString().replace('\n', ' ').strip();
        return detail.isBlank() || detail.equalsIgnoreCase(label)
                ? Component.literal(label)
                : Component.literal(label + " — " + detail);
    }

    private void renderThreeSlice(GuiGraphicsExtractor graphics, Identifier texture) {
        // Caps are 12 wide but shrink to a third of the width on narrow buttons, never below 1.
        // Width 30 gives caps of 10 and a middle of 10. Width 2 gives caps of 1 and no middle.
        // Height is always stretched from the 32-pixel source.
        int destinationCap = Math.min(TEXTURE_CAP_WIDTH, Math.max(1, width / 3));
        int destinationMiddle = Math.max(0, width - destinationCap * 2);
        int sourceMiddle = TEXTURE_WIDTH - TEXTURE_CAP_WIDTH * 2;

        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                getX(),
                getY(),
                0f,
                0f,
                destinationCap,
                height,
                TEXTURE_CAP_WIDTH,
                TEXTURE_HEIGHT,
                TEXTURE_WIDTH,
                TEXTURE_HEIGHT
        );
        if (destinationMiddle > 0) {
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED,
                    texture,
                    getX() + destinationCap,
                    getY(),
                    TEXTURE_CAP_WIDTH,
                    0f,
                    destinationMiddle,
                    height,
                    sourceMiddle,
                    TEXTURE_HEIGHT,
                    TEXTURE_WIDTH,
                    TEXTURE_HEIGHT
            );
        }
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                getX() + width - destinationCap,
                getY(),
                TEXTURE_WIDTH - TEXTURE_CAP_WIDTH,
                0f,
                destinationCap,
                height,
                TEXTURE_CAP_WIDTH,
                TEXTURE_HEIGHT,
                TEXTURE_WIDTH,
                TEXTURE_HEIGHT
        );
    }

    private void renderFocusFrame(GuiGraphicsExtractor graphics) {
        // The frame sits one pixel outside the bounds so it never covers the button texture.
        graphics.fill(getX() - 1, getY() - 1, getX() + width + 1, getY(), FOCUS_COLOR);
        graphics.fill(getX() - 1, getY() + height, getX() + width + 1, getY() + height + 1, FOCUS_COLOR);
        graphics.fill(getX() - 1, getY(), getX(), getY() + height, FOCUS_COLOR);
        graphics.fill(getX() + width, getY(), getX() + width + 1, getY() + height, FOCUS_COLOR);
    }

    private int alignedLineX(int textX, int blockWidth, int lineWidth) {
        return switch (textAlign) {
            case "left" -> textX;
            case "right" -> textX + Math.max(0, blockWidth - lineWidth);
            default -> textX + Math.max(0, (blockWidth - lineWidth) / 2);
        };
    }

    private static void renderTextLine(
            GuiGraphicsExtractor graphics,
            Font font,
            FittedText line,
            int x,
            int y,
            int color,
            boolean shadow
    ) {
        // Blank lines draw nothing. The push and pop keep this line's scale from affecting later
        // drawing.
        if (line.text().isBlank()) return;
        graphics.pose().pushMatrix();
        // Translate comes before scale so the text drawn at 0,0 lands at x,y and scales from
        // there.
        graphics.pose().translate(x, y);
        graphics.pose().scale(line.scale(), line.scale());
        graphics.text(font, line.text(), 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private static FittedText fitText(
            Font font,
            String raw,
            int availableWidth,
            float preferredScale,
            float minimumScale
    ) {
        String value = firstLine(raw);
        if (value.isBlank()) {
            return FittedText.empty();
        }
        int naturalWidth = Math.max(1, font.width(value));
        // Scale shrinks to fit the width but never goes above the preferred scale. It is then
        // floored at the minimum, or at the preferred scale when that is lower, so a small
        // authored size is never enlarged. Example: natural width 150, available 83, preferred 1
        // gives 0.553, raised to 0.68 for a title.
        float scale = Math.min(preferredScale, availableWidth / (float) naturalWidth);
        scale = Math.max(Math.min(preferredScale, minimumScale), scale);
        // Text still too wide at the clamped scale is cut to the logical width, which is the
        // available width divided by the scale, minus the ellipsis. Trailing spaces are dropped
        // before the ellipsis. Example: 83 / 0.68 leaves 122 font units.
        int logicalAvailable = Math.max(1, (int) Math.floor(availableWidth / scale));
        if (font.width(value) > logicalAvailable) {
            int ellipsisWidth = font.width("…");
            value = font.plainSubstrByWidth(value, Math.max(1, logicalAvailable - ellipsisWidth)).stripTrailing() + "…";
        }
        // The rendered width is in screen pixels and is used for alignment.
        return new FittedText(value, scale, Math.round(font.width(value) * scale));
    }

    private static String firstLine(String value) {
        if (value == null || value.isBlank()) return "";
        return value.lines()
                .map(String::strip)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
    }

    /**
     * An empty line has width 0, so it never widens the text block.
     */
    private record FittedText(String text, float scale, int renderedWidth) {
        static FittedText empty() {
            return new FittedText("", 1f, 0);
        }
    }

    /**
     * Names are matched by substring in this order, so a value containing both "red" and "blue"
     * resolves to red. Next come a few exact hex strings. Any other #rrggbb is classified by its
     * channels. Null, blank, short hex and unmatched names all end as green.
     */
    private static String styleName(String rawColor) {
        String color = rawColor == null ? "" : rawColor.toLowerCase(java.util.Locale.ROOT);
        if (color.contains("red") || color.equals("#ff4055") || color.equals("#ff3344")) return "red";
        if (color.contains("purple") || color.contains("violet") || color.equals("#be62ff")) return "purple";
        if (color.contains("blue") || color.contains("cyan") || color.equals("#42d9ff")) return "blue";
        if (color.contains("yellow") || color.contains("gold") || color.equals("#ffca28")) return "yellow";
        if (color.contains("white") || color.equals("#ffffff")) return "white";
        if (color.matches("#[0-9a-f]{6}")) {
            int rgb = Integer.parseInt(color.substring(1), 16);
            int red = (rgb >> 16) & 0xff;
            int green = (rgb >> 8) & 0xff;
            int blue = rgb & 0xff;
            int max = Math.max(red, Math.max(green, blue));
            int min = Math.min(red, Math.min(green, blue));
            // Channels within 28 of each other count as grey and use the white style. For example,
            // #808890 spreads only 16.
            if (max - min < 28) {
                return "white";
            }
            // The order of these checks matters, because each later branch relies on the cases
            // already returned. Example: #8040c0 fails green and yellow, then is blue-dominant
            // with red more than 24 above green, so it becomes purple.
            if (green > red && green >= blue) {
                return "green";
            }
            if (red >= green && green > blue + 24) {
                return "yellow";
            }
            if (blue > red && blue > green) {
                if (red > green + 24) {
                    return "purple";
                }
                return "blue";
            }
            if (red > green + 24) {
                if (blue > green + 24) {
                    return "purple";
                }
                return "red";
            }
        }
        return "green";
    }

    private static String assetStyleName(String rawAsset, String fallbackColor) {
        if (rawAsset != null) {
            String asset = rawAsset.toLowerCase(java.util.Locale.ROOT);
            // Matches the full path exactly, after lowercasing.
            for (String style : new String[]{"blue", "green", "purple", "red", "white", "yellow"}) {
                if (asset.equals("/assets/buttons/button_" + style + ".png")) return style;
            }
        }
        return styleName(fallbackColor);
    }
}
