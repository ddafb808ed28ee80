/*
 * Draws a themed shop button: a textured background, overlays for hover, press, selection and
 * pending states, an optional icon or item, an optional badge, and a scaled title with optional
 * detail lines. Everything is sized from a canvas scale. The caller's availability and a
 * screen-wide pending flag together set the inherited active flag, which gates mouse and keyboard
 * presses and picks the overlays. Each frame first draws the background and state fills, then
 * reserves badge space on the right, then fits the text to the remaining width and centres icon
 * and text together. Narration and the description text reuse the same label, secondary text and
 * badge through shared append helpers.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ShopCardCopy;

import java.util.ArrayList;
import java.util.List;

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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** Themed shop button supporting item, semantic-icon and text variants. */
final class VelreLorShopButton extends AbstractWidget {
    /**
     * Colours are packed ARGB with full alpha; TEXT_SCALE multiplies every text scale computed
     * during rendering, including badge and detail scales.
     */
    private static final int TEXT = 0xFFF7F9FC;
    private static final int MUTED = 0xFFD0D7DF;
    private static final int DISABLED_TEXT = 0xFF8B929B;
    private static final int FOCUS = 0xFF58D7FF;
    private static final float TEXT_SCALE = 0.9F;

    /**
     * Kind sets the icon size, the title scale and whether detail lines appear. CARD and PRODUCT
     * get the inset card highlight; every other kind gets the hover/pressed fill instead.
     */
    enum Kind {
        CARD,
        PRODUCT,
        TRADE,
        TAB,
        DOCK,
        ICON
    }

    /**
     * Picks detail-line colours in detailColor, sometimes by line index; it only applies while the
     * button renders as enabled.
     */
    enum DetailStyle {
        MUTED, MARKET, INVENTORY, BUY, SELL
    }

    /**
     * Falls back to the label when the description is null or blank; narration reads this instead
     * of the label.
     */
    private final Component accessibleName;
    private final String secondary;
    private final String badge;
    private final Kind kind;
    private final DetailStyle detailStyle;
    private final ShopUiTextures.Tone tone;
    private final Identifier semanticIcon;
    private final ItemStack itemStack;
    /**
     * Clamped to at least 0.4 in the constructor, so every derived size stays positive; many sizes
     * also have their own pixel minimum.
     */
    private final float canvasScale;
    private final int accentColor;
    private final boolean selected;
    private final Runnable onPress;
    /**
     * Kept separate from screenPending so that clearing a pending action restores the caller's
     * availability rather than forcing the button on.
     */
    private boolean available;
    private boolean screenPending;
    private boolean pendingSource;
    /**
     * Wall-clock deadline for the short pressed look, set 120 ms ahead on each accepted press and
     * compared against the current time while rendering.
     */
    private long pressedUntilMillis;

    VelreLorShopButton(
            int x, int y, int width, int height,
            Component label, Component description, String secondary, String badge,
            Kind kind, DetailStyle detailStyle, ShopUiTextures.Tone tone, Identifier semanticIcon, ItemStack itemStack,
            float canvasScale, int accentColor, boolean selected, Runnable onPress
    ) {
        super(x, y, width, height, label);
        this.accessibleName = description == null || description.getString().isBlank() ? label : description;
        this.secondary = secondary == null ? "" : secondary.strip();
        this.badge = badge == null ? "" : badge.strip();
        this.kind = kind;
        this.detailStyle = detailStyle == null ? DetailStyle.MUTED : detailStyle;
        this.tone = tone;
        this.semanticIcon = semanticIcon;
        // Null or empty stacks become ItemStack.EMPTY; other stacks are copied, so later changes
        // to the caller's stack do not alter the drawn icon.
        this.itemStack = itemStack == null || itemStack.isEmpty() ? ItemStack.EMPTY : itemStack.copy();
        this.canvasScale = Math.max(0.4F, canvasScale);
        this.accentColor = accentColor;
        this.selected = selected;
        this.onPress = onPress;
        // A null callback leaves the button inactive for its whole life, because setAvailable also
        // requires onPress.
        setAvailable(onPress != null);
    }

    void setAvailable(boolean available) {
        // Passing true has no effect without a callback, which keeps onClick and keyPressed from
        // running a null action.
        this.available = available && onPress != null;
        refreshActive();
    }

    void setScreenPending(boolean pending, boolean source) {
        this.screenPending = pending;
        // The source mark is cleared whenever pending is cleared, so a stale source flag cannot
        // keep the highlight or pending marker alive.
        this.pendingSource = pending && source;
        refreshActive();
    }

    private void refreshActive() {
        // A pending screen action disables the button without forgetting its availability.
        this.active = available && !screenPending;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Inactive buttons ignore clicks. The pressed deadline is set before the callback runs, so
        // the next frames show the pressed fill even if the callback changes the screen state.
        if (active && onPress != null) {
            this.pressedUntilMillis = System.currentTimeMillis() + 120L;
            onPress.run();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only selection keys trigger the action. Returning true consumes the event; returning
        // false leaves other keys to other handlers.
        if (active && onPress != null && event.isSelection()) {
            playDownSound(Minecraft.getInstance().getSoundManager());
            this.pressedUntilMillis = System.currentTimeMillis() + 120L;
            onPress.run();
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(
            GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta
    ) {
        // Hover and focus highlights need active, so a disabled or pending button never looks hot.
        boolean hot = (isHovered() || isFocused()) && active;
        boolean pressed = System.currentTimeMillis() < pressedUntilMillis;
        boolean sourcePending = screenPending && pendingSource;
        boolean displayedPressed = sourcePending && pressed;
        // A selected button keeps its normal look while inactive unless an action is pending. The
        // button that started the pending action stays lit while its siblings dim, e.g. pending +
        // source gives true even though active is false.
        boolean visuallyActive = active || (selected && !screenPending) || sourcePending;
        ShopUiTextures.premiumButton(graphics, tone, visuallyActive, hot,
                displayedPressed || (active && pressed), getX(), getY(), width, height);
        // Overlay colour precedence: pending source first, then selected, then plain hover.
        if ((kind == Kind.CARD || kind == Kind.PRODUCT) && (hot || selected || sourcePending)) {
            int inset = Math.max(3, Math.round(4.0F * canvasScale));
            graphics.fill(
                    getX() + inset, getY() + inset,
                    getX() + width - inset, getY() + height - inset,
                    sourcePending ? 0x3658D7FF : selected ? 0x183FCBFF : 0x10FFFFFF
            );
        }
        // Non-card kinds only get a fill while hot or visibly pressed; a press gives a stronger
        // fill than a hover, and the DANGER tone tints both.
        if (kind != Kind.CARD && kind != Kind.PRODUCT && (hot || displayedPressed)) {
            int inset = Math.max(2, Math.round(3.0F * canvasScale));
            int fillColor;
            if (displayedPressed || (active && pressed)) {
                fillColor = tone == ShopUiTextures.Tone.DANGER ? 0x38FFB8C0 : 0x2AFFFFFF;
            } else {
                fillColor = tone == ShopUiTextures.Tone.DANGER ? 0x26FFD7DC : 0x18FFFFFF;
            }
            graphics.fill(getX() + inset, getY() + inset, getX() + width - inset,
                    getY() + height - inset, fillColor);
        }
        // Darkens everything that does not render as active, including the background drawn above.
        if (!visuallyActive) {
            int inset = Math.max(2, Math.round(2.0F * canvasScale));
            graphics.fill(getX() + inset, getY() + inset, getX() + width - inset,
                    getY() + height - inset, 0x6604090E);
        }
        if (screenPending && pendingSource) {
            renderPendingMarker(graphics);
        }
        if (selected) {
            renderSelectedMarker(graphics);
        }
        if (isFocused()) {
            renderFocus(graphics);
        }

        Font font = Minecraft.getInstance().font;
        int pad = Math.max(3, Math.round(4.0F * canvasScale));
        // Logical icon sizes before scaling; they apply only when a semantic icon or item stack is
        // present.
        int logicalIcon = switch (kind) {
            case CARD -> 30;
            case PRODUCT -> 25;
            case TRADE, TAB -> 15;
            case DOCK -> 11;
            case ICON -> 14;
        };
        // Example: PRODUCT, canvasScale 1, height 30: pad is 4, scaled size 25, but the height cap
        // 30 − 8 = 22 wins, so the icon is 22 px.
        int iconSize = semanticIcon == null && itemStack.isEmpty()
                ? 0
                : Math.min(height - pad * 2, Math.max(8, Math.round(logicalIcon * canvasScale)));
        int gap = iconSize == 0 ? 0 : Math.max(2, Math.round(4.0F * canvasScale));
        int leftLimit = getX() + pad;
        int rightLimit = getX() + width - pad;
        // A product with an image draws its badge over the thumbnail corner instead of reserving
        // space on the right.
        boolean productImageBadge = kind == Kind.PRODUCT && iconSize > 0 && !badge.isBlank();
        int reservedBadge = 0;

        if (!badge.isBlank() && !productImageBadge) {
            float badgeScale = canvasScale * (kind == Kind.DOCK ? 0.48F : 0.58F) * TEXT_SCALE;
            // Example: width 90, canvasScale 1, badge 20 font units: badgeScale 0.522 gives 10 px
            // plus 4 padding = 14, below the cap of max(16, 30) = 30, so 14 px are reserved.
            reservedBadge = Math.min(Math.max(16, width / 3),
                    Math.round(font.width(badge) * badgeScale)
                            + Math.max(4, Math.round(4.0F * canvasScale)));
        }

        if (reservedBadge > 0) {
            int gapBadge = Math.max(2, Math.round(3.0F * canvasScale));
            int right = rightLimit;
            int left = right - reservedBadge;
            // Pulls the right text limit left of the badge plus a gap, so the title and details
            // cannot run under it.
            rightLimit = left - gapBadge;
            if (!badge.isBlank()) {
                float badgeScale = canvasScale * (kind == Kind.DOCK ? 0.48F : 0.58F) * TEXT_SCALE;
                // The badge text must fit inside the reserved width minus padding; it may shrink
                // to the minimum scale and then be cut with an ellipsis.
                FittedText fitted = fit(font, badge,
                        Math.max(4, reservedBadge - Math.max(4, Math.round(4.0F * canvasScale))),
                        badgeScale, canvasScale * 0.38F * TEXT_SCALE);
                int badgeHeight = Math.max(7, Math.round(font.lineHeight * fitted.scale() + 2.0F * canvasScale));
                int top = getY() + Math.max(2, Math.round(3.0F * canvasScale));
                // The border reuses the accent's RGB with a fixed translucent alpha, so the
                // accent's own alpha is ignored.
                int badgeBorderColor = accentColor & 0x00FFFFFF | 0xB0000000;
                int stroke = Math.max(1, Math.round(canvasScale));
                graphics.fill(left, top, right, top + badgeHeight, 0xD2070A0E);
                graphics.fill(left, top, right, top + stroke, badgeBorderColor);
                graphics.fill(left, top + badgeHeight - stroke, right, top + badgeHeight, badgeBorderColor);
                graphics.fill(left, top, left + stroke, top + badgeHeight, badgeBorderColor);
                graphics.fill(right - stroke, top, right, top + badgeHeight, badgeBorderColor);
                int badgeWidth = Math.round(font.width(fitted.text()) * fitted.scale());
                // Centres the text in the badge, but never closer than 2 px to its left edge.
                int badgeX = left + Math.max(2, (reservedBadge - badgeWidth) / 2);
                drawText(graphics, font, fitted.text(), badgeX,
                        top + Math.max(1, Math.round(canvasScale)),
                        fitted.scale(), (visuallyActive || selected) ? accentTextColor() : DISABLED_TEXT, false);
            }
        }

        // Kept at least 6 px even when the icon and badge use all the room, so fit always gets a
        // positive width.
        int textWidth = Math.max(6, rightLimit - leftLimit - iconSize - gap);
        String title = firstLine(getMessage().getString());
        float titleScale = canvasScale * TEXT_SCALE * switch (kind) {
            case CARD -> 0.78F;
            case PRODUCT -> 0.72F;
            case TRADE -> 0.70F;
            case TAB -> 0.67F;
            case DOCK -> 0.50F;
            case ICON -> 0.72F;
        };
        // Product details use their own fixed scale; other kinds derive theirs from the title
        // scale, slightly larger for CARD.
        float detailBaseScale = kind == Kind.PRODUCT
                ? canvasScale * TEXT_SCALE * 0.52F
                : titleScale * (kind == Kind.CARD ? 0.79F : 0.76F);
        FittedText titleText = fit(font, title, textWidth, titleScale, canvasScale * 0.45F * TEXT_SCALE);
        List<String> detailLines = detailValues();
        // Reserves room for the small coloured square drawn before each product detail line; other
        // kinds draw no marker.
        int indicatorWidth = kind == Kind.PRODUCT && !detailLines.isEmpty()
                ? Math.max(3, Math.round(4.0F * canvasScale))
                : 0;
        List<FittedText> details = new ArrayList<>(detailLines.size());
        for (String detailLine : detailLines) {
            details.add(fit(font, detailLine, Math.max(4, textWidth - indicatorWidth), detailBaseScale,
                    canvasScale * 0.38F * TEXT_SCALE));
        }

        int titleWidth = Math.round(font.width(titleText.text()) * titleText.scale());
        int detailWidth = details.stream()
                .mapToInt(detail -> Math.round(font.width(detail.text()) * detail.scale()))
                .max()
                .orElse(0) + indicatorWidth;
        int contentWidth = Math.max(titleWidth, detailWidth);
        // Centres icon plus text as one block. Example: limits 4 to 86, icon 22, gap 4, content
        // 40: (82 − 66) / 2 = 8 px offset. Content wider than the space clamps to 0 and
        // left-aligns.
        int contentLeft = leftLimit
                + Math.max(0, (rightLimit - leftLimit - (iconSize + gap + contentWidth)) / 2);
        int iconX = contentLeft;
        int iconY = getY() + (height - iconSize) / 2;
        // A semantic icon takes precedence over the item stack; the full 128×128 texture is drawn
        // scaled down to iconSize.
        if (semanticIcon != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, semanticIcon, iconX, iconY,
                    0.0F, 0.0F, iconSize, iconSize, 128, 128, 128, 128);
        } else if (!itemStack.isEmpty()) {
            // Items render at 16 px, so the pose is scaled by iconSize / 16; push and pop keep
            // that transform from leaking into later drawing.
            float itemScale = iconSize / 16.0F;
            graphics.pose().pushMatrix();
            graphics.pose().translate(iconX, iconY);
            graphics.pose().scale(itemScale, itemScale);
            graphics.item(itemStack, 0, 0);
            graphics.pose().popMatrix();
        }
        if (productImageBadge) {
            renderThumbnailBadge(graphics, font, iconX, iconY, iconSize, visuallyActive || selected);
        }

        int textX = contentLeft + iconSize + gap;
        int titleHeight = Math.max(1, Math.round(font.lineHeight * titleText.scale()));
        // The gap after the title exists only when details exist, and the gap between details only
        // when there are two or more.
        int lineGap = details.isEmpty() ? 0 : Math.max(1, Math.round(canvasScale));
        int detailGap = details.size() < 2 ? 0 : Math.max(1, Math.round(0.5F * canvasScale));
        int detailHeight = details.stream()
                .mapToInt(detail -> Math.max(1, Math.round(font.lineHeight * detail.scale())))
                .sum() + detailGap * Math.max(0, details.size() - 1);
        int blockHeight = titleHeight + detailHeight + lineGap;
        // Centres the title and detail block vertically, clamping to the top when the block is
        // taller than the widget.
        int blockTop = getY() + Math.max(0, (height - blockHeight) / 2);
        drawText(graphics, font, titleText.text(), textX, blockTop,
                titleText.scale(), (visuallyActive || selected) ? TEXT : DISABLED_TEXT, true);
        int detailY = blockTop + titleHeight + lineGap;
        for (int index = 0; index < details.size(); index++) {
            FittedText detail = details.get(index);
            int lineHeight = Math.max(1, Math.round(font.lineHeight * detail.scale()));
            // The product marker is vertically centred on its line and uses the same colour as
            // that line's text.
            if (kind == Kind.PRODUCT) {
                int markerSize = Math.max(2, Math.round(2.0F * canvasScale));
                int markerY = detailY + Math.max(0, (lineHeight - markerSize) / 2);
                graphics.fill(textX, markerY, textX + markerSize, markerY + markerSize,
                        detailColor(index, visuallyActive || selected));
            }
            drawText(graphics, font, detail.text(), textX + indicatorWidth, detailY,
                    detail.scale(), detailColor(index, visuallyActive || selected), false);
            detailY += lineHeight + detailGap;
        }
        handleCursor(graphics);
    }

    private List<String> detailValues() {
        // DOCK and ICON never show details. PRODUCT may get several lines from ShopCardCopy, and
        // other kinds show only the first non-blank line.
        if (secondary.isBlank() || kind == Kind.DOCK || kind == Kind.ICON) {
            return List.of();
        }
        if (kind == Kind.PRODUCT) {
            return ShopCardCopy.detailLines(secondary);
        }
        return List.of(firstLine(secondary));
    }

    private int detailColor(int detailIndex, boolean enabled) {
        // Disabled rendering overrides every style, so a disabled button never shows coloured
        // details.
        if (!enabled) {
            return DISABLED_TEXT;
        }
        // MARKET and INVENTORY colour the first line differently from the lines after it; BUY and
        // SELL use one colour for every line.
        return switch (detailStyle) {
            case MUTED -> MUTED;
            case MARKET -> detailIndex == 0 ? 0xFF63D779 : 0xFFF4B72B;
            case INVENTORY -> detailIndex == 0 ? FOCUS : 0xFF63D779;
            case BUY -> 0xFF63D779;
            case SELL -> 0xFFF4B72B;
        };
    }

    private int accentTextColor() {
        // Zero counts as no accent and falls back to TEXT, so fully transparent black can never be
        // used as an accent.
        return accentColor == 0 ? TEXT : accentColor;
    }

    private void renderThumbnailBadge(
            GuiGraphicsExtractor graphics, Font font, int iconX, int iconY, int iconSize, boolean enabled
    ) {
        // Uses smaller scales than the right-side badge because it sits on the thumbnail.
        float scale = canvasScale * 0.48F * TEXT_SCALE;
        int horizontalPadding = Math.max(2, Math.round(2.0F * canvasScale));
        // The badge may extend up to 4 scaled px beyond the icon, but never below 10 px wide.
        int maxWidth = Math.max(10, iconSize + Math.round(4.0F * canvasScale));
        FittedText text = fit(font, badge, Math.max(4, maxWidth - horizontalPadding * 2),
                scale, canvasScale * 0.36F * TEXT_SCALE);
        // Width stays between roughly 11 scaled px and maxWidth, growing with the fitted text plus
        // padding on both sides.
        int badgeWidth = Math.min(maxWidth, Math.max(Math.round(11.0F * canvasScale),
                Math.round(font.width(text.text()) * text.scale()) + horizontalPadding * 2));
        int badgeHeight = Math.max(Math.round(7.0F * canvasScale),
                Math.round(font.lineHeight * text.scale()) + Math.max(2, Math.round(2.0F * canvasScale)));
        // Anchors the badge to the icon's bottom-right corner, letting it overhang by a scaled 1–2
        // px on each axis.
        int badgeX = iconX + iconSize - badgeWidth
                + Math.max(1, Math.round(2.0F * canvasScale));
        int badgeY = iconY + iconSize - badgeHeight
                + Math.max(1, Math.round(canvasScale));
        int stroke = Math.max(1, Math.round(canvasScale));
        int border = accentTextColor() & 0x00FFFFFF | 0xD0000000;
        graphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + badgeHeight, 0xEE070A0E);
        graphics.fill(badgeX, badgeY, badgeX + badgeWidth, badgeY + stroke, border);
        graphics.fill(badgeX, badgeY + badgeHeight - stroke,
                badgeX + badgeWidth, badgeY + badgeHeight, border);
        graphics.fill(badgeX, badgeY, badgeX + stroke, badgeY + badgeHeight, border);
        graphics.fill(badgeX + badgeWidth - stroke, badgeY,
                badgeX + badgeWidth, badgeY + badgeHeight, border);
        int textWidth = Math.round(font.width(text.text()) * text.scale());
        drawText(graphics, font, text.text(),
                badgeX + Math.max(1, (badgeWidth - textWidth) / 2),
                badgeY + Math.max(1, Math.round(canvasScale)),
                text.scale(), enabled ? accentTextColor() : DISABLED_TEXT, false);
    }

    /**
     * Joins the title, the secondary text and the badge with an em-dash separator. The accessible
     * name stands in when the label is blank.
     */
    Component description() {
        String title = getMessage().getString().strip();
        if (title.isBlank()) {
            title = accessibleName.getString().strip();
        }
        StringBuilder value = new StringBuilder(title);
        appendDetail(value, secondary);
        if (!badge.isBlank()) {
            appendDetail(value, "Possédé " + badge);
        }
        return Component.literal(value.toString());
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        // Narration reads accessibleName, so a non-blank description given to the constructor
        // replaces the label for screen readers.
        return wrapDefaultNarrationMessage(accessibleName);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        // Extra hint sentences come after the default button narration, joined with ". ", and are
        // skipped entirely when all of them are blank.
        defaultButtonNarrationText(output);
        StringBuilder extra = new StringBuilder();
        if (selected) {
            appendSentence(extra, kind == Kind.DOCK ? "Section sélectionnée" : "Onglet sélectionné");
        }
        appendSentence(extra, secondary);
        if (!badge.isBlank()) {
            appendSentence(extra, "Possédé " + badge);
        }
        // The pending hint differs between the button that started the action and the other
        // buttons waiting on it.
        if (screenPending) {
            appendSentence(extra, pendingSource
                    ? "Action en cours, ne pas relancer"
                    : "Indisponible pendant le traitement");
        }
        if (!extra.isEmpty()) {
            output.add(NarratedElementType.HINT, Component.literal(extra.toString()));
        }
    }

    /**
     * Draws a top bar with a short tab hanging down at its right end, in the focus colour.
     */
    private void renderPendingMarker(GuiGraphicsExtractor graphics) {
        int thickness = Math.max(2, Math.round(2.0F * canvasScale));
        int inset = Math.max(4, Math.round(6.0F * canvasScale));
        graphics.fill(getX() + inset, getY(),
                getX() + width - inset, getY() + thickness, 0xFF58D7FF);
        graphics.fill(getX() + width - inset - thickness * 2, getY(),
                getX() + width - inset, getY() + thickness * 3, 0xFF58D7FF);
    }

    /**
     * Draws a bottom bar with a raised centre notch; with no accent it falls back to a fixed gold.
     */
    private void renderSelectedMarker(GuiGraphicsExtractor graphics) {
        int thickness = Math.max(2, Math.round(2.0F * canvasScale));
        int inset = Math.max(4, Math.round(6.0F * canvasScale));
        int color = accentColor == 0 ? 0xFFFFC83D : accentColor;
        graphics.fill(getX() + inset, getY() + height - thickness,
                getX() + width - inset, getY() + height, color);
        int center = getX() + width / 2;
        graphics.fill(center - thickness, getY() + height - thickness * 2,
                center + thickness, getY() + height, color);
    }

    /**
     * The ring sits just outside the widget bounds and is at least 2 px thick. Selected buttons
     * use gold instead of the focus colour.
     */
    private void renderFocus(GuiGraphicsExtractor graphics) {
        int thickness = Math.max(2, Math.round(1.0F * canvasScale));
        int color = selected ? 0xFFFFC83D : FOCUS;
        graphics.fill(getX() - thickness, getY() - thickness,
                getX() + width + thickness, getY(), color);
        graphics.fill(getX() - thickness, getY() + height,
                getX() + width + thickness, getY() + height + thickness, color);
        graphics.fill(getX() - thickness, getY(), getX(), getY() + height, color);
        graphics.fill(getX() + width, getY(),
                getX() + width + thickness, getY() + height, color);
    }

    private static FittedText fit(
            Font font, String value, int maxWidth, float preferredScale, float minimumScale
    ) {
        String line = firstLine(value);
        if (line.isBlank()) {
            return FittedText.empty();
        }
        // Example: preferred 0.8, minimum 0.4, maxWidth 60. A 100-unit line scales to 0.6 and fits
        // whole. A 200-unit line would need 0.3, clamps to 0.4, and is cut to 150 units minus the
        // ellipsis, plus "…".
        float scale = Math.min(preferredScale, maxWidth / (float) Math.max(1, font.width(line)));
        // Taking the smaller of preferred and minimum stops a minimum above the preferred scale
        // from enlarging the text.
        scale = Math.max(Math.min(preferredScale, minimumScale), scale);
        // Converts the pixel limit back to unscaled font units at the chosen scale, so the
        // truncation test compares like units.
        int logicalMax = Math.max(1, (int) Math.floor(maxWidth / scale));
        String text = line;
        if (font.width(text) > logicalMax) {
            int ellipsisWidth = font.width("…");
            text = font.plainSubstrByWidth(text, Math.max(1, logicalMax - ellipsisWidth))
                    .stripTrailing() + "…";
        }
        return new FittedText(text, scale);
    }

    private static void drawText(
            GuiGraphicsExtractor graphics, Font font, String text,
            int x, int y, float scale, int color, boolean dropShadow
    ) {
        // Blank text is skipped, which also makes empty FittedText values draw nothing.
        if (text.isBlank()) {
            return;
        }
        // Drawing through a translated, scaled pose lets fractional text scales work; popping
        // restores the pose for later widgets.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, dropShadow);
        graphics.pose().popMatrix();
    }

    /**
     * Returns the first non-blank line, stripped; null or blank input gives an empty string, so
     * callers never see multi-line text.
     */
    private static String firstLine(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        return text.lines()
                .map(String::strip)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
    }

    /**
     * Values are stripped and joined by an em dash; null or blank values are dropped without
     * adding a separator.
     */
    private static void appendDetail(StringBuilder detail, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (!detail.isEmpty()) {
            detail.append(" — ");
        }
        detail.append(value.strip());
    }

    private static void appendSentence(StringBuilder message, String value) {
        if (value == null || value.isBlank()) {
            return;
        }
        if (!message.isEmpty()) {
            message.append(". ");
        }
        message.append(value.strip());
    }

    /**
     * Pairs fitted text with the scale it must be drawn at; the empty value's scale of 1 only
     * matters for size maths, since nothing is drawn.
     */
    private record FittedText(String text, float scale) {
        static FittedText empty() {
            return new FittedText("", 1.0F);
        }
    }
}
