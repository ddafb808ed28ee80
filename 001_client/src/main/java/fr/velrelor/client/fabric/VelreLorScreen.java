package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiLayout;
import fr.velrelor.client.protocol.UiResult;
import fr.velrelor.client.protocol.UiScene;
import fr.velrelor.client.protocol.UiSceneWidget;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Shows a server-sent OpenScreen either as an authored scene on its own canvas or as a generic
 * layout on the 400x300 frame. All positions are in design units, turned into screen pixels by
 * px/py/sw/sh.
 */
final class VelreLorScreen extends Screen {
    private static final int DEFAULT_DESIGN_WIDTH = 400;
    private static final int DEFAULT_DESIGN_HEIGHT = 300;
    private static final int LONG_CONTENT_LINES_PER_PAGE = 10;
    private static final int BUTTON_TEXTURE_WIDTH = 120;
    private static final int BUTTON_TEXTURE_HEIGHT = 32;
    private static final int BUTTON_TEXTURE_CAP_WIDTH = 12;
    private static final int MAIN_CONTENT_X = 82;
    private static final int MAIN_CONTENT_WIDTH = 276;
    private static final int GENERIC_FOOTER_Y = 270;
    private static final int GENERIC_CLOSE_X = 274;
    private static final int GENERIC_CLOSE_WIDTH = 90;
    private static final Identifier DEFAULT_BACKGROUND = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/frame_main.png");
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/logo.png");

    private final OpenScreen definition;
    private final VelreLorConnection connection;
    private final Map<String, VelreLorButton> actionButtons = new HashMap<>();
    private final Map<String, VelreLorRailButton> navigationButtons = new HashMap<>();
    /**
     * Maps a control id to its outstanding request id: one request at most per control while its
     * button is disabled.
     */
    private final Map<String, String> pendingRequests = new HashMap<>();

    private float scale;
    private int panelX;
    private int panelY;
    private int designWidth = DEFAULT_DESIGN_WIDTH;
    private int designHeight = DEFAULT_DESIGN_HEIGHT;
    private int controlPage;
    private int controlPageCount = 1;
    private int contentPage;
    private int contentPageCount = 1;
    private int contentLinesPerPage = 3;
    private int genericColumns = 1;
    private int genericRows = 3;
    private int genericActionY = 141;
    private List<FormattedCharSequence> genericContentLines = List.of();
    private List<UiSceneWidget> orderedSceneWidgets = List.of();
    private List<UiControl> contentControls = List.of();
    private List<UiControl> navigationControls = List.of();
    private Component resultMessage = Component.empty();
    private int resultColor = 0xFFFFFFFF;

    VelreLorScreen(OpenScreen definition, VelreLorConnection connection) {
        super(Component.literal(stripLegacy(definition.title())));
        this.definition = definition;
        this.connection = connection;
    }

    @Override
    protected void init() {
        // Runs on open and again on every rebuild (page change or resize). Button maps are
        // refilled from scratch. computeLayout must run before any widget is built, because px/sw
        // read the scale it sets.
        clearWidgets();
        actionButtons.clear();
        navigationButtons.clear();
        contentControls = definition.controls();
        navigationControls = definition.navigation();
        UiScene scene = definition.scene();

        designWidth = scene == null ? DEFAULT_DESIGN_WIDTH : scene.canvas().width();
        designHeight = scene == null ? DEFAULT_DESIGN_HEIGHT : scene.canvas().height();
        orderedSceneWidgets = scene == null ? List.of() : UiLayout.orderedWidgets(scene);
        computeLayout();
        initNavigation();
        if (scene == null) {
            initGeneric();
        } else {
            initAuthored(scene);
        }
    }

    private void initAuthored(UiScene scene) {
        Map<String, UiControl> controls = new HashMap<>();
        contentControls.forEach(control -> controls.put(control.id(), control));
        for (UiSceneWidget widget : orderedSceneWidgets) {
            if (!widget.kind().equals("button") || widget.region().equals("navigation")) continue;
            UiControl control = controls.get(widget.controlId());
            if (control == null) continue;
            String label = widget.label().isBlank() ? control.label() : widget.label();
            // An attached icon asset keeps its native size (64 for minigame icons). The
            // route-based icon is 16x16.
            AssetTexture attachedIcon = assetTexture(widget.iconAsset());
            Identifier icon = attachedIcon == null ? resolveControlIcon(control) : attachedIcon.identifier();
            int iconWidth = attachedIcon == null ? 16 : attachedIcon.width();
            int iconHeight = attachedIcon == null ? 16 : attachedIcon.height();
            VelreLorButton button = new VelreLorButton(
                    px(widget.x()), py(widget.y()), sw(widget.width()), sh(widget.height()),
                    Component.literal(stripLegacy(label)),
                    Component.literal(stripLegacy(control.description())),
                    widget.color().isBlank() ? definition.accent() : widget.color(),
                    widget.asset(),
                    icon,
                    iconWidth,
                    iconHeight,
                    parseColor(widget.color(), 0xFFFFFFFF),
                    Math.max(1, Math.round(widget.fontSize() * scale)),
                    widget.align(),
                    () -> activate(control));
            // pendingRequests survives widget rebuilds, so a button recreated after a page change
            // or a resize stays disabled while its request is outstanding.
            button.active = !pendingRequests.containsKey(control.id());
            actionButtons.put(control.id(), addRenderableWidget(button));
        }
        // Placed 126 units from the right and 30 from the bottom of the canvas, never left of or
        // above the origin.
        if (definition.showExitAction()) {
            addRenderableWidget(new VelreLorButton(
                    px(Math.max(0, designWidth - 126)), py(Math.max(0, designHeight - 30)),
                    sw(90), Math.max(20, sh(24)),
                    Component.literal("Fermer"),
                    Component.literal("Fermer l'interface"),
                    "red", resolveIcon("cancel"),
                    this::onClose));
        }
    }

    private void initGeneric() {
        orderedSceneWidgets = List.of();
        float contentScale = genericContentScale();
        // The wrap width is given in unscaled font units, so that the lines fit the box once drawn
        // at contentScale. At scale 0.6, sw(268) = 161 and 161 / 0.6 = 268.
        int logicalContentWidth = Math.max(1, Math.round(sw(MAIN_CONTENT_WIDTH - 8) / contentScale));
        genericContentLines = font.split(Component.literal(stripLegacy(definition.content())), logicalContentWidth);
        boolean longContent = genericContentLines.size() > 3;
        int contentLineHeight = genericContentLineHeight(contentScale);
        int contentLineGap = genericContentLineGap();
        int longContentHeight = Math.max(1, sh(116) - Math.max(2, sh(4)));
        // Lines that fit in the visible text box, with a gap after every line but the last, hence
        // the extra gap in the numerator. At scale 1.0 with font.lineHeight 9 and a gap of 2, (112
        // + 2) / 11 = 10 lines. Never fewer than 4.
        int fittedLongLines = Math.max(4, (longContentHeight + contentLineGap)
                / Math.max(1, contentLineHeight + contentLineGap));
        // Une page de texte long ne dépasse pas la hauteur visible du panneau.
        contentLinesPerPage = longContent
                ? Math.min(LONG_CONTENT_LINES_PER_PAGE, fittedLongLines)
                : 3;
        contentPageCount = UiLayout.pageCount(genericContentLines.size(), contentLinesPerPage);
        // The page count can shrink after a resize, so the current page is clamped again.
        contentPage = UiLayout.clampPage(contentPage, genericContentLines.size(), contentLinesPerPage);

        boolean authoredGeometry = !contentControls.isEmpty()
                && contentControls.stream().allMatch(VelreLorScreen::hasGeometry);
        int requestedColumns = Math.max(1,
                Math.min(4, definition.columns()));
        genericColumns = authoredGeometry
                ? requestedColumns
                : chooseGenericColumns(requestedColumns);

        // Long text leaves a single action row. Otherwise the row count depends on up to 3 text
        // lines.
        genericRows = longContent
                ? 1
                : UiLayout.gridRows(
                        contentControls.size(),
                        genericColumns,
                        Math.min(3, genericContentLines.size()));
        // Controls that all carry their own geometry are shown on one page when there are 12 or
        // fewer. Otherwise a page holds one full grid.
        int pageSize = authoredGeometry && contentControls.size() <= 12
                ? Math.max(1, contentControls.size())
                : genericColumns * genericRows;
        controlPageCount = UiLayout.pageCount(contentControls.size(), pageSize);
        controlPage = UiLayout.clampPage(controlPage, contentControls.size(), pageSize);

        int areaX = px(82);
        // Long text leaves room for one row at 224. Otherwise the grid starts lower as the intro
        // grows. With 3 rows and 2 text lines it starts at 129 + 8 = 137, and with 4 rows and 3
        // lines at 130 + 5 = 135. mouseScrolled reuses this value.
        genericActionY = longContent
                ? 224
                : genericRows == 4
                        ? 130 + Math.max(0, Math.min(2, genericContentLines.size()) - 1) * 5
                        : 129 + Math.max(0, Math.min(
                                3, genericContentLines.size()) - 1) * 8;
        int areaY = py(genericActionY);
        int areaWidth = sw(MAIN_CONTENT_WIDTH);
        int gapX = Math.max(6, sw(10));
        int gapY = Math.max(4, sh(genericRows == 4 ? 5 : 7));
        int cellWidth = (areaWidth - gapX * (genericColumns - 1)) / genericColumns;
        int buttonHeight = Math.max(20, longContent ? sh(25) : sh(genericRows == 4 ? 25 : 32));
        int from = UiLayout.pageStart(controlPage, contentControls.size(), pageSize);
        int to = UiLayout.pageEnd(controlPage, contentControls.size(), pageSize);
        List<UiControl> visibleControls = contentControls.subList(from, to);

        // Exact placement applies only when every control on the current page has geometry. A
        // single control without it sends the whole page to the centered grid.
        boolean exactPage = !visibleControls.isEmpty()
                && visibleControls.stream().allMatch(VelreLorScreen::hasGeometry);
        for (int index = 0; index < visibleControls.size(); index++) {
            UiControl control = visibleControls.get(index);
            int row = index / genericColumns;
            // In the grid a control's own width is kept but capped at the cell width. A null width
            // takes the full cell.
            int requestedWidth = exactPage
                    ? sw(control.width())
                    : control.width() == null ? cellWidth : Math.min(cellWidth, sw(control.width()));
            int requestedHeight = exactPage ? sh(control.height()) : buttonHeight;
            // La géométrie exacte est prioritaire; sinon les boutons sont centrés dans la grille.
            int x = exactPage
                    ? px(control.x())
                    : areaX + UiLayout.centeredGridOffset(index, visibleControls.size(), genericColumns, cellWidth, gapX)
                            + (cellWidth - requestedWidth) / 2;
            int y = exactPage ? py(control.y()) : areaY + row * (buttonHeight + gapY);
            VelreLorButton button = new VelreLorButton(
                    x, y, requestedWidth, requestedHeight,
                    Component.literal(stripLegacy(control.label())),
                    Component.literal(stripLegacy(control.description())),
                    control.color() == null || control.color().isBlank() ? definition.accent() : control.color(),
                    resolveControlIcon(control),
                    () -> activate(control));
            button.active = !pendingRequests.containsKey(control.id());
            actionButtons.put(control.id(), addRenderableWidget(button));
        }

        // footerY is already in screen pixels, and addFooterButton uses it as is.
        int footerY = py(GENERIC_FOOTER_Y);
        addGenericPagerButtons(footerY);
        if (definition.showExitAction()) {
            addRenderableWidget(new VelreLorButton(
                    px(GENERIC_CLOSE_X), footerY,
                    sw(GENERIC_CLOSE_WIDTH), Math.max(20, sh(24)),
                    Component.literal("Fermer"),
                    Component.literal("Fermer l'interface"),
                    "red", resolveIcon("cancel"),
                    this::onClose));
        }
    }

    /**
     * Le texte et les actions disposent chacun de leur propre pagination dans le pied du panneau.
     */
    private void addGenericPagerButtons(int footerY) {
        boolean textPager = contentPageCount > 1;
        boolean actionPager = controlPageCount > 1;
        if (!textPager && !actionPager) return;

        // With two pagers the text pair and the action pair take fixed slots, and their labels are
        // drawn over 82..154 and 188..266.
        if (textPager && actionPager) {
            addFooterButton(84, footerY, "\u2039", "Page de texte précédente",
                    () -> changeContentPage(-1), contentPage > 0);
            addFooterButton(118, footerY, "\u203A", "Page de texte suivante",
                    () -> changeContentPage(1), contentPage + 1 < contentPageCount);
            addFooterButton(198, footerY, "\u2039", "Page d'actions précédente",
                    () -> changeControlPage(-1), controlPage > 0);
            addFooterButton(232, footerY, "\u203A", "Page d'actions suivante",
                    () -> changeControlPage(1), controlPage + 1 < controlPageCount);
            return;
        }

        // A single pager is centered on design x 180 when the close button occupies 274..364, or
        // on 220 otherwise. renderGenericPageLabels uses the same center for its 96-wide label.
        int center = definition.showExitAction() ? 180 : 220;
        if (textPager) {
            addFooterButton(center - 68, footerY, "\u2039", "Page de texte précédente",
                    () -> changeContentPage(-1), contentPage > 0);
            addFooterButton(center + 36, footerY, "\u203A", "Page de texte suivante",
                    () -> changeContentPage(1), contentPage + 1 < contentPageCount);
        } else {
            addFooterButton(center - 68, footerY, "\u2039", "Page d'actions précédente",
                    () -> changeControlPage(-1), controlPage > 0);
            addFooterButton(center + 36, footerY, "\u203A", "Page d'actions suivante",
                    () -> changeControlPage(1), controlPage + 1 < controlPageCount);
        }
    }

    private void initNavigation() {
        if (navigationControls.isEmpty()) return;
        Map<String, UiSceneWidget> authoredWidgets = new HashMap<>();
        for (UiSceneWidget widget : orderedSceneWidgets) {
            if (widget.kind().equals("button") && widget.region().equals("navigation")) {
                authoredWidgets.put(widget.controlId(), widget);
            }
        }
        // Authored rail geometry is used only when every navigation control has a navigation
        // button widget. The map is keyed by controlId, so duplicate widgets count once. A control
        // whose id is still missing falls back to the computed rail slot.
        boolean useAuthoredGeometry = authoredWidgets.size() == navigationControls.size();
        // Sans géométrie complète, les boutons sont répartis sur un rail vertical.
        int count = navigationControls.size();
        // Fallback rail from 8% to 90% of the canvas height, at 5% of its width and 10% wide. On a
        // 400x300 canvas: y 24..270, x 20, width 40.
        int railTop = Math.max(0, Math.min(designHeight - 1, Math.round(designHeight * 0.08f)));
        int railBottom = Math.max(railTop + 1, designHeight - Math.max(1, Math.round(designHeight * 0.10f)));
        int fallbackX = Math.max(1, Math.round(designWidth * 0.05f));
        int fallbackWidth = Math.max(12, Math.round(designWidth * 0.10f));
        for (int index = 0; index < count; index++) {
            UiControl control = navigationControls.get(index);
            UiSceneWidget widget = useAuthoredGeometry ? authoredWidgets.get(control.id()) : null;
            int x;
            int y;
            int itemWidth;
            int itemHeight;
            if (widget != null) {
                x = widget.x(); y = widget.y(); itemWidth = widget.width(); itemHeight = widget.height();
            } else {
                UiLayout.RailPlacement placement =
                        UiLayout.verticalRailPlacement(index, count, railTop, railBottom, 16, 42);
                x = fallbackX;
                y = placement.y();
                itemWidth = fallbackWidth;
                itemHeight = placement.height();
            }
            String accent = widget != null && !widget.color().isBlank()
                    ? widget.color() : control.color().isBlank() ? definition.accent() : control.color();
            String label = widget != null && !widget.label().isBlank() ? widget.label() : control.label();
            AssetTexture attachedIcon = widget == null ? null : assetTexture(widget.iconAsset());
            Identifier icon = attachedIcon == null ? resolveControlIcon(control) : attachedIcon.identifier();
            int iconWidth = attachedIcon == null ? 16 : attachedIcon.width();
            int iconHeight = attachedIcon == null ? 16 : attachedIcon.height();
            VelreLorRailButton button = new VelreLorRailButton(
                    px(x), py(y), sw(itemWidth), sh(itemHeight),
                    Component.literal(stripLegacy(label)),
                    Component.literal(stripLegacy(control.description())),
                    icon,
                    iconWidth,
                    iconHeight,
                    control.selected(),
                    parseColor(accent, 0xFFF4B72B),
                    () -> activate(control));
            button.active = !pendingRequests.containsKey(control.id());
            navigationButtons.put(control.id(), addRenderableWidget(button));
        }
    }

    private void addFooterButton(
            int designX, int y, String label, String description, Runnable action, boolean active) {
        VelreLorButton button = addRenderableWidget(new VelreLorButton(
                px(designX), y, sw(32), Math.max(18, sh(22)),
                Component.literal(label), Component.literal(description), "white", null, action));
        button.active = active;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Dims the whole screen before either layout is drawn.
        graphics.fill(0, 0, width, height, 0xB5000000);
        if (definition.scene() == null) {
            renderGeneric(graphics, mouseX, mouseY, delta);
        } else {
            renderAuthored(graphics, mouseX, mouseY, delta);
        }
    }

    private void renderAuthored(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta) {
        UiScene scene = definition.scene();
        renderAsset(
                graphics,
                scene.canvas().backgroundAsset(),
                0,
                0,
                scene.canvas().width(),
                scene.canvas().height());

        for (UiSceneWidget widget : orderedSceneWidgets) {
            // Buttons are drawn by the widgets in super.extractRenderState. Here they and the
            // decorative navigation widgets are skipped.
            if (widget.kind().equals("button") || isDecorativeNavigationWidget(widget)) {
                continue;
            }
            if (!widget.asset().isBlank()) {
                renderAsset(
                        graphics,
                        widget.asset(),
                        widget.x(),
                        widget.y(),
                        widget.width(),
                        widget.height());
            }
            if (!widget.kind().equals("icon")) {
                // A non-blank binding replaces the label entirely.
                String text = joinText(widget.label(), widget.binding());
                if (!text.isBlank()) {
                    renderAuthoredText(graphics, widget, text);
                }
            }
        }
        // Widgets are drawn after the background and the scene text, so buttons sit on top. The
        // footer line is drawn last.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderResultOrTooltip(graphics, designHeight - 44);
    }

    /**
     * Since buttons are skipped before this check in renderAuthored, it hides every non-button
     * widget whose id starts with "nav-", in any case.
     */
    private static boolean isDecorativeNavigationWidget(UiSceneWidget widget) {
        return widget.id().toLowerCase(Locale.ROOT).startsWith("nav-")
                && (!widget.kind().equals("button")
                || !widget.region().equals("navigation")
                || widget.controlId().isBlank());
    }

    private void renderGeneric(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.blit(RenderPipelines.GUI_TEXTURED, resolveBackground(definition.background()), panelX, panelY,
                0, 0, sw(DEFAULT_DESIGN_WIDTH), sh(DEFAULT_DESIGN_HEIGHT), DEFAULT_DESIGN_WIDTH, DEFAULT_DESIGN_HEIGHT,
                DEFAULT_DESIGN_WIDTH, DEFAULT_DESIGN_HEIGHT);
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, px(136), py(20),
                0, 0, sw(180), sh(60), 543, 181, 543, 181);
        // With navigation controls, their rail buttons take this column instead of the section
        // summary.
        if (navigationControls.isEmpty()) renderGenericRail(graphics);

        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Le titre et le texte sont dessinés après les widgets pour rester au premier plan.
        String title = stripLegacy(definition.title());
        renderGenericTitle(graphics, title);

        boolean longContent = genericContentLines.size() > 3;
        int start = UiLayout.pageStart(contentPage, genericContentLines.size(), contentLinesPerPage);
        int end = UiLayout.pageEnd(contentPage, genericContentLines.size(), contentLinesPerPage);
        float contentScale = genericContentScale();
        int lineHeight = genericContentLineHeight(contentScale);
        int lineGap = genericContentLineGap();
        int y = py(longContent ? 108 : 111);
        for (int index = start; index < end; index++) {
            FormattedCharSequence line = genericContentLines.get(index);
            int renderedWidth = Math.round(font.width(line) * contentScale);
            int lineX = longContent ? px(86) : px(MAIN_CONTENT_X) + Math.max(0, (sw(MAIN_CONTENT_WIDTH) - renderedWidth) / 2);
            // The first line of each page is brighter, and it is shadowed only for short text.
            int lineColor = index == start ? 0xFFF4F1E8 : 0xFFAAB2AA;
            graphics.pose().pushMatrix();
            graphics.pose().translate(lineX, y);
            graphics.pose().scale(contentScale, contentScale);
            graphics.text(font, line, 0, 0, lineColor, index == start && !longContent);
            graphics.pose().popMatrix();
            y += lineHeight + lineGap;
        }

        if (hasFooterMessage()) {
            renderResultOrTooltip(graphics, 258);
        } else {
            renderGenericPageLabels(graphics);
        }
    }

    private void renderGenericTitle(GuiGraphicsExtractor graphics, String title) {
        int centerX = px(MAIN_CONTENT_X) + sw(MAIN_CONTENT_WIDTH) / 2;
        float titleScale = 1.08f;
        int renderedWidth = Math.round(font.width(title) * titleScale);
        int lineY = py(99) + Math.max(1, Math.round(font.lineHeight * titleScale) / 2);
        int accent = parseColor(definition.accent(), 0xFF63F27A);
        int leftBoundary = px(88);
        int rightBoundary = px(352);
        int titleLeft = centerX - renderedWidth / 2;
        int titleRight = centerX + renderedWidth / 2;
        // Les filets décoratifs ne sont tracés que s'il reste assez de place de chaque côté du titre.
        if (titleLeft - leftBoundary > 18) {
            graphics.fill(leftBoundary, lineY, titleLeft - 8, lineY + 1, withAlpha(accent, 0xA0));
            graphics.fill(titleRight + 8, lineY, rightBoundary, lineY + 1, withAlpha(accent, 0xA0));
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX - renderedWidth / 2, py(95));
        graphics.pose().scale(titleScale, titleScale);
        graphics.text(font, title, 0, 0, accent, true);
        graphics.pose().popMatrix();
    }

    private void renderGenericRail(GuiGraphicsExtractor graphics) {
        Identifier icon = resolveIcon(sectionIconName());
        int iconSize = Math.max(16, sw(18));
        int railCenterX = px(39);
        if (icon != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon, railCenterX - iconSize / 2, py(112),
                    0, 0, iconSize, iconSize, 16, 16, 16, 16);
        }
        renderCenteredText(graphics, sectionLabel(), 12, 66, 138, parseColor(definition.accent(), 0xFFF4B72B), true);
        int accent = parseColor(definition.accent(), 0xFFF4B72B);
        graphics.fill(px(23), py(153), px(55), py(154), withAlpha(accent, 0xA0));
        String actionCount = Integer.toString(contentControls.size());
        renderCenteredText(graphics, actionCount, 12, 66, 168, 0xFFF4F1E8, true);
        renderCenteredText(graphics, contentControls.size() == 1 ? "ACTION" : "ACTIONS",
                12, 66, 181, 0xFFAAB2AA, false);
        if (controlPageCount > 1 || contentPageCount > 1) {
            renderCenteredText(graphics, "PAGE", 12, 66, 211, 0xFFAAB2AA, false);
            int current = controlPageCount > 1 ? controlPage + 1 : contentPage + 1;
            int total = controlPageCount > 1 ? controlPageCount : contentPageCount;
            renderCenteredText(graphics, current + " / " + total, 12, 66, 224, 0xFFF4B72B, true);
        }
    }

    private void renderGenericPageLabels(GuiGraphicsExtractor graphics) {
        boolean textPager = contentPageCount > 1;
        boolean actionPager = controlPageCount > 1;
        if (!textPager && !actionPager) return;

        if (textPager && actionPager) {
            renderCenteredText(graphics, "TEXTE " + (contentPage + 1) + " / " + contentPageCount,
                    82, 154, 259, 0xFFB9C0CD, false);
            renderCenteredText(graphics, "ACTIONS " + (controlPage + 1) + " / " + controlPageCount,
                    188, 266, 259, 0xFFB9C0CD, false);
            return;
        }

        int center = definition.showExitAction() ? 180 : 220;
        String label = textPager
                ? "PAGE " + (contentPage + 1) + " / " + contentPageCount
                : "PAGE " + (controlPage + 1) + " / " + controlPageCount;
        int width = 96;
        renderCenteredText(graphics, label, center - width / 2, center + width / 2,
                259, 0xFFD8DDD9, false);
    }

    private void renderCenteredText(
            GuiGraphicsExtractor graphics, String text, int designLeft, int designRight,
            int designY, int color, boolean shadow) {
        int left = px(designLeft);
        int width = sw(designRight - designLeft);
        int naturalWidth = Math.max(1, font.width(text));
        // Text only shrinks to fit its band, never below 0.68 and never above natural size. Below
        // the floor it overflows, starting at the left edge.
        float textScale = Math.max(0.68f, Math.min(1.0f, (float) width / naturalWidth));
        int renderedWidth = Math.round(naturalWidth * textScale);
        int x = left + Math.max(0, (width - renderedWidth) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, py(designY));
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private void renderAsset(
            GuiGraphicsExtractor graphics,
            String asset,
            int x,
            int y,
            int assetWidth,
            int assetHeight) {
        AssetTexture texture = assetTexture(asset);
        if (texture == null) {
            return;
        }
        if (asset != null && asset.matches("/assets/buttons/button_(blue|green|purple|red|white|yellow)\\.png")) {
            renderThreeSliceAsset(graphics, texture.identifier(), x, y, assetWidth, assetHeight);
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture.identifier(), px(x), py(y),
                0, 0, sw(assetWidth), sh(assetHeight),
                texture.width(), texture.height(), texture.width(), texture.height());
    }

    private void renderThreeSliceAsset(
            GuiGraphicsExtractor graphics, Identifier texture, int designX, int designY,
            int designWidth, int designHeight) {
        int x = px(designX);
        int y = py(designY);
        int width = sw(designWidth);
        int height = sh(designHeight);
        // The end caps keep their 12-pixel source width, scaled, but never take more than a third
        // of the button. Only the middle 96 source pixels stretch. At scale 1.0 a 200-wide button
        // gets caps of 12 and a middle of 176. A 24-wide button gets caps of 8 and a middle of 8.
        // At width 2 the middle is 0 and is skipped.
        int destinationCap = Math.min(
                Math.max(1, sw(BUTTON_TEXTURE_CAP_WIDTH)),
                Math.max(1, width / 3));
        int destinationMiddle = Math.max(0, width - destinationCap * 2);
        int sourceMiddle = BUTTON_TEXTURE_WIDTH - BUTTON_TEXTURE_CAP_WIDTH * 2;

        graphics.blit(RenderPipelines.GUI_TEXTURED, texture, x, y,
                0, 0, destinationCap, height,
                BUTTON_TEXTURE_CAP_WIDTH, BUTTON_TEXTURE_HEIGHT,
                BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
        if (destinationMiddle > 0) {
            graphics.blit(
                    RenderPipelines.GUI_TEXTURED, texture, x + destinationCap, y,
                    BUTTON_TEXTURE_CAP_WIDTH, 0, destinationMiddle, height,
                    sourceMiddle, BUTTON_TEXTURE_HEIGHT,
                    BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
        }
        graphics.blit(
                RenderPipelines.GUI_TEXTURED, texture, x + width - destinationCap, y,
                BUTTON_TEXTURE_WIDTH - BUTTON_TEXTURE_CAP_WIDTH, 0, destinationCap, height,
                BUTTON_TEXTURE_CAP_WIDTH, BUTTON_TEXTURE_HEIGHT,
                BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
    }

    private void renderAuthoredText(
            GuiGraphicsExtractor graphics,
            UiSceneWidget widget,
            String rawText) {
        float f = scale * widget.fontSize();
        // The authored font size is in design units, mapped to a multiple of the font's line
        // height and clamped to [0.35, 3.0]. With scale 1.0, fontSize 18 and font.lineHeight 9,
        // text draws at 2x and wraps at half the box width. Lines that do not fit the box height
        // are dropped, and the kept block is centered vertically.
        float textScale = Math.max(0.35f, Math.min(3.0f, f / font.lineHeight));
        int screenWidth = sw(widget.width());
        int screenHeight = sh(widget.height());
        int logicalWidth = Math.max(1, Math.round(screenWidth / textScale));
        var lines = font.split(Component.literal(stripLegacy(rawText)), logicalWidth);
        int lineHeight = Math.max(1, Math.round(font.lineHeight * textScale));
        int maxLines = Math.max(1, screenHeight / lineHeight);
        int visibleLines = Math.min(maxLines, lines.size());
        int baseY = py(widget.y())
                + Math.max(0, (screenHeight - visibleLines * lineHeight) / 2);
        for (int index = 0; index < visibleLines; index++) {
            var line = lines.get(index);
            int renderedWidth = Math.round(font.width(line) * textScale);
            int screenX = switch (widget.align()) {
                case "center" -> px(widget.x()) + Math.max(0, (screenWidth - renderedWidth) / 2);
                case "right" -> px(widget.x()) + Math.max(0, screenWidth - renderedWidth);
                default -> px(widget.x());
            };
            int screenY = baseY + index * lineHeight;
            graphics.pose().pushMatrix();
            graphics.pose().translate(screenX, screenY);
            graphics.pose().scale(textScale, textScale);
            graphics.text(font, line, 0, 0, parseColor(widget.color(), 0xFFFFFFFF), false);
            graphics.pose().popMatrix();
        }
    }

    /**
     * A result message takes priority over the hover description. The grey hover color applies
     * only when no result is shown. Text is ellipsized to the content width less 14 design units
     * on each side.
     */
    private void renderResultOrTooltip(GuiGraphicsExtractor graphics, int designY) {
        boolean hasResult = !resultMessage.getString().isBlank();
        Optional<Component> hovered = hasResult ? Optional.empty() : hoveredDescription();
        Component footer = hasResult ? resultMessage : hovered.orElse(Component.empty());
        int footerColor = hovered.isPresent() ? 0xFFC8CDD8 : resultColor;
        if (!footer.getString().isBlank()) {
            String text = ellipsize(footer.getString(), sw(MAIN_CONTENT_WIDTH - 28));
            int footerX = px(MAIN_CONTENT_X + 14) + Math.max(0, (sw(MAIN_CONTENT_WIDTH - 28) - font.width(text)) / 2);
            graphics.text(font, text, footerX, py(designY), footerColor, false);
        }
    }

    private boolean hasFooterMessage() {
        return hoveredDescription().isPresent() || !resultMessage.getString().isBlank();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (verticalAmount == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        int delta = verticalAmount > 0 ? -1 : 1;
        // When both text and actions are paged, the pointer position decides: at or below 4 design
        // units above the action area, the wheel turns action pages, otherwise text pages. Wheel
        // up (positive amount) goes to the previous page.
        boolean overActions = mouseY >= py(genericActionY - 4);
        if (controlPageCount > 1 && (contentPageCount <= 1 || overActions)) {
            changeControlPage(delta);
            return true;
        }
        if (contentPageCount > 1) {
            changeContentPage(delta);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Text pages take the keys whenever text is paged. Action pages then respond only to Page
        // Up and Page Down, and Home and End apply only to text.
        if (contentPageCount > 1) {
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) { changeContentPage(-1); return true; }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) { changeContentPage(1); return true; }
            if (event.key() == GLFW.GLFW_KEY_HOME) { setContentPage(0); return true; }
            if (event.key() == GLFW.GLFW_KEY_END) { setContentPage(contentPageCount - 1); return true; }
        } else if (controlPageCount > 1) {
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) { changeControlPage(-1); return true; }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) { changeControlPage(1); return true; }
        }
        return super.keyPressed(event);
    }

    /**
     * scale is never below 0.60, so this returns min(scale, 1.0).
     */
    private float genericContentScale() {
        // Le texte suit l'échelle des boutons sans dépasser sa taille naturelle.
        return Math.max(0.35f, Math.min(1.0f, scale));
    }

    private int genericContentLineHeight(float contentScale) {
        return Math.max(1, Math.round(font.lineHeight * contentScale));
    }

    private int genericContentLineGap() {
        return Math.max(1, sh(2));
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * Results are matched to a control by request id. A result whose id is not pending is ignored.
     * The control's button is re-enabled whether it sits in the content grid or on the rail. The
     * status is compared case-insensitively: "accepted" closes the screen, "ok" or "success" shows
     * green, and any other status shows red.
     */
    void acceptResult(UiResult result) {
        String controlId = pendingRequests.entrySet().stream()
                .filter(entry -> entry.getValue().equals(result.requestId()))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
        if (controlId == null) {
            return;
        }
        pendingRequests.remove(controlId);
        AbstractWidget button = actionButtons.get(controlId);
        if (button == null) {
            button = navigationButtons.get(controlId);
        }
        if (button != null) {
            button.active = true;
        }
        resultMessage = Component.literal(stripLegacy(result.message()));
        String status = result.status().toLowerCase(Locale.ROOT);
        if (status.equals("accepted")) {
            onClose();
            return;
        }
        resultColor = status.equals("ok") || status.equals("success") ? 0xFF74F58C : 0xFFFF667A;
    }

    /**
     * When the connection yields no request id, nothing is recorded and the button stays enabled.
     * Otherwise the control stays locked until acceptResult sees the matching id.
     */
    private void activate(UiControl control) {
        Optional<String> requestId = connection.activate(definition, control);
        if (requestId.isEmpty()) {
            resultMessage = Component.literal("Action indisponible : utilisation de l'interface serveur.");
            resultColor = 0xFFFFC857;
            return;
        }
        pendingRequests.put(control.id(), requestId.get());
        VelreLorButton button = actionButtons.get(control.id());
        if (button != null) button.active = false;
        VelreLorRailButton navigationButton = navigationButtons.get(control.id());
        if (navigationButton != null) navigationButton.active = false;
        resultMessage = Component.literal("Chargement…");
        resultColor = 0xFFB9C0CD;
    }

    /**
     * Clamps to [0, count - 1] and rebuilds only when the page changes, so the new page's buttons
     * are created.
     */
    private void changeControlPage(int delta) {
        int next = Math.max(0, Math.min(controlPage + delta, controlPageCount - 1));
        if (next != controlPage) {
            controlPage = next;
            rebuildWidgets();
        }
    }

    private void changeContentPage(int delta) {
        setContentPage(Math.max(0, Math.min(contentPage + delta, contentPageCount - 1)));
    }

    private void setContentPage(int next) {
        if (next != contentPage) {
            contentPage = next;
            rebuildWidgets();
        }
    }

    /**
     * Keyboard focus counts as hover. Action buttons are checked before rail buttons. Within a map
     * the choice follows HashMap order.
     */
    private Optional<Component> hoveredDescription() {
        Optional<Component> content = actionButtons.values().stream()
                .filter(button -> button.isHovered() || button.isFocused())
                .map(VelreLorButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
        if (content.isPresent()) return content;
        return navigationButtons.values().stream()
                .filter(button -> button.isHovered() || button.isFocused())
                .map(VelreLorRailButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
    }

    /**
     * Tries at most 3 columns, and at most 2 for quest routes or for six controls or fewer, then
     * steps down until every label's first line, at 70% width, fits the cell less 38 pixels. At
     * scale 1.0, three columns give a cell of 85, so 47 pixels are available and labels up to 67
     * pixels pass. Returns 1 when nothing fits.
     */
    private int chooseGenericColumns(int requestedColumns) {
        int maximum = Math.max(1, Math.min(3, requestedColumns));
        String route = definition.route().toLowerCase(Locale.ROOT);
        if (route.contains("quete") || route.contains("quest")) {
            // Les quêtes sont limitées à deux colonnes.
            maximum = Math.min(2, maximum);
        } else if (contentControls.size() <= 6) {
            maximum = Math.min(2, maximum);
        }
        for (int columns = maximum; columns > 1; columns--) {
            int gap = Math.max(6, sw(10));
            int cellWidth = (sw(MAIN_CONTENT_WIDTH) - gap * (columns - 1)) / columns;
            int available = Math.max(8, cellWidth - 38);
            boolean fits = contentControls.stream().allMatch(control -> {
                String label = firstLine(stripLegacy(control.label()));
                return font.width(label) * 0.70f <= available;
            });
            if (fits) return columns;
        }
        return 1;
    }

    /**
     * First match wins, so a route containing both "clan" and "bank" is labelled CLAN.
     */
    private String sectionLabel() {
        String route = definition.route().toLowerCase(Locale.ROOT);
        if (route.contains("quete") || route.contains("quest")) return "QUÊTES";
        if (route.contains("clan")) return "CLAN";
        if (route.contains("bank") || route.contains("banque") || route.contains("market")) return "ÉCONOMIE";
        if (route.contains("job") || route.contains("metier")) return "MÉTIERS";
        if (route.contains("rank") || route.contains("classement") || route.contains("fortune")) return "CLASSEMENT";
        if (route.contains("rule") || route.contains("regle")) return "RÈGLEMENT";
        if (route.contains("server")) return "SERVEURS";
        return "BG LANDS";
    }

    /**
     * Follows sectionLabel's order, but "home" and "main" also map to the compass while their
     * label stays BG LANDS.
     */
    private String sectionIconName() {
        String route = definition.route().toLowerCase(Locale.ROOT);
        if (route.contains("quete") || route.contains("quest")
                || route.contains("rule") || route.contains("regle")) return "book";
        if (route.contains("clan")) return "friends";
        if (route.contains("bank") || route.contains("banque") || route.contains("market")) return "chest";
        if (route.contains("job") || route.contains("metier")) return "minigames";
        if (route.contains("rank") || route.contains("classement") || route.contains("fortune")) return "leader";
        if (route.contains("server") || route.contains("home") || route.contains("main")) return "compass";
        return "information";
    }

    /**
     * The panel keeps a 6-pixel margin on each side and scales uniformly to the tighter axis,
     * clamped to [0.60, 1.50]. For an 854x480 screen and a 400x300 design, the fits are 2.105 and
     * 1.56, so scale = 1.50, panelX = 127 and panelY = 15. Below the 0.60 floor the panel is wider
     * than the screen and panelX turns negative.
     */
    private void computeLayout() {
        float availableX = Math.max(1, width - 12) / (float) designWidth;
        float availableY = Math.max(1, height - 12) / (float) designHeight;
        scale = Math.max(0.60f, Math.min(1.50f, Math.min(availableX, availableY)));
        panelX = (width - sw(designWidth)) / 2;
        panelY = (height - sh(designHeight)) / 2;
    }

    private int px(int x) { return panelX + sw(x); }
    private int py(int y) { return panelY + sh(y); }
    private int sw(int value) { return Math.round(value * scale); }
    private int sh(int value) { return Math.round(value * scale); }

    /**
     * Always returns the default frame, whatever value is given.
     */
    private static Identifier resolveBackground(String raw) {
        return DEFAULT_BACKGROUND;
    }

    /**
     * Only names in this list resolve, in any case. Null, blank or unknown names give no icon.
     */
    private static Identifier resolveIcon(String raw) {
        if (raw == null || raw.isBlank()) return null;
        String value = raw.toLowerCase(Locale.ROOT);
        return value.matches("(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)")
                ? Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/" + value + ".png")
                : null;
    }

    /**
     * Keywords are matched on the label plus the description, lowercased. Words for leaving or
     * deleting win on every route. Quest routes default to the book icon. Other routes fall back
     * to the control's own icon name.
     */
    private Identifier resolveControlIcon(UiControl control) {
        String route = definition.route().toLowerCase(Locale.ROOT);
        String text = stripLegacy(control.label() + " " + control.description()).toLowerCase(Locale.ROOT);
        if (text.contains("exclu") || text.contains("quitt") || text.contains("suppr")
                || text.contains("dissou") || text.contains("dissol")) return resolveIcon("cancel");
        if (route.contains("quete") || route.contains("quest")) {
            if (text.contains("classement")) return resolveIcon("leader");
            if (text.contains("retour")) return resolveIcon("compass");
            if (text.contains("réclamer") || text.contains("reclamer")
                    || text.contains("récompense") || text.contains("recompense")) {
                return resolveIcon("chest");
            }
            if (text.contains("en cours") || text.contains("active")) return resolveIcon("compass");
            return resolveIcon("book");
        }
        if (text.contains("retour")) return resolveIcon("compass");
        return resolveIcon(control.icon());
    }

    private record AssetTexture(Identifier identifier, int width, int height) {}

    /**
     * Only these known paths map to textures, each with its native size. The "/assets/" prefix is
     * cut, so "/assets/buttons/button_red.png" becomes
     * velrelor:textures/gui/buttons/button_red.png. Any other path gives null, and the caller then
     * draws nothing or falls back to the control icon.
     */
    private static AssetTexture assetTexture(String asset) {
        if (asset == null) return null;
        if (asset.equals("/assets/frame-full.png"))
            return new AssetTexture(DEFAULT_BACKGROUND, 400, 300);
        if (asset.equals("/assets/logo.png"))
            return new AssetTexture(LOGO, 543, 181);
        if (asset.matches("/assets/buttons/button_(blue|green|purple|red|white|yellow)\\.png"))
            return new AssetTexture(
                    Identifier.fromNamespaceAndPath("velrelor", "textures/gui/" + asset.substring("/assets/".length())),
                    BUTTON_TEXTURE_WIDTH,
                    BUTTON_TEXTURE_HEIGHT);
        if (asset.matches("/assets/icons/(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)\\.png"))
            return new AssetTexture(
                    Identifier.fromNamespaceAndPath("velrelor", "textures/gui/" + asset.substring("/assets/".length())),
                    16,
                    16);
        if (asset.matches("/assets/icons/minigames/64/(bedwars|cache_cache|creatif|pvp|sumo|survie)\\.png"))
            return new AssetTexture(
                    Identifier.fromNamespaceAndPath("velrelor", "textures/gui/" + asset.substring("/assets/".length())),
                    64,
                    64);
        return null;
    }

    /**
     * Only exact "#rrggbb" is parsed, in any case, and is made opaque: "#1A2B3C" gives 0xFF1A2B3C.
     * Otherwise names match as substrings in this order, so "light_blue" gives the blue value.
     * Anything else, including null, gives the fallback.
     */
    private static int parseColor(String raw, int fallback) {
        String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (value.matches("#[0-9a-f]{6}")) {
            return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
        }
        if (value.contains("blue") || value.contains("cyan")) return 0xFF42D9FF;
        if (value.contains("purple") || value.contains("violet")) return 0xFFD06BFF;
        if (value.contains("yellow") || value.contains("gold")) return 0xFFFFCA28;
        if (value.contains("red")) return 0xFFFF556A;
        if (value.contains("green")) return 0xFF63F27A;
        return fallback;
    }

    /**
     * Replaces the alpha byte: withAlpha(0xFF63F27A, 0xA0) = 0xA063F27A.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha & 0xFF) << 24 | color & 0x00FFFFFF;
    }

    /**
     * Newlines and runs of whitespace collapse to single spaces. Longer text is cut to the width
     * less the ellipsis, in screen pixels.
     */
    private String ellipsize(String raw, int width) {
        String normalized = raw == null ? "" : raw.replace('\n', ' ').replaceAll("\\s+", " ").strip();
        if (font.width(normalized) <= width) return normalized;
        int available = Math.max(1, width - font.width("…"));
        return font.plainSubstrByWidth(normalized, available).stripTrailing() + "…";
    }

    private static String firstLine(String value) {
        if (value == null || value.isBlank()) return "";
        return value.lines().map(String::strip).filter(line -> !line.isBlank()).findFirst().orElse("");
    }

    /** Vérifie que l'action a une géométrie complète qui tient dans le cadre par défaut. */
    private static boolean hasGeometry(UiControl control) {
        // Only the generic layout calls this, so bounds are the 400x300 default frame.
        return control.x() != null
                && control.y() != null
                && control.width() != null
                && control.height() != null
                && control.x() <= DEFAULT_DESIGN_WIDTH
                && control.y() <= DEFAULT_DESIGN_HEIGHT
                && control.width() <= DEFAULT_DESIGN_WIDTH
                && control.height() <= DEFAULT_DESIGN_HEIGHT
                && control.x() + control.width() <= DEFAULT_DESIGN_WIDTH
                && control.y() + control.height() <= DEFAULT_DESIGN_HEIGHT;
    }

    /**
     * A non-blank binding wins over the label. A null label gives "".
     */
    private static String joinText(String label, String binding) {
        if (binding == null || binding.isBlank()) return label == null ? "" : label;
        return binding;
    }

    /**
     * Removes "§" formatting codes in either case: "§aHello §lWorld" becomes "Hello World". Null
     * gives "".
     */
    private static String stripLegacy(String value) {
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }
}
