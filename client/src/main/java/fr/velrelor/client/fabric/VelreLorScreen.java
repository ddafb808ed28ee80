/*
 * Renders a server-defined menu (an OpenScreen) as a scaled Minecraft screen and sends the
 * player's button presses back through VelreLorConnection. init picks one of three paths: an
 * authored scene whose widgets carry their own design coordinates, a generic frame with paged text
 * and a grid of action cards, or an economy variant of that generic frame with its own panel,
 * headings and colours. Positions are written in a fixed design space and mapped to screen pixels
 * through px, py, sw and sh, using the scale and panel origin that computeLayout sets. Pressing a
 * control records a pending request, disables the remote controls and shows a status line until
 * acceptResult receives the matching UiResult. Text and action page indexes are local state kept
 * across rebuildWidgets, while server pager controls ask the server for another page.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.QuestCardPresentation;
import fr.velrelor.client.protocol.ShopScreenContract;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiLayout;
import fr.velrelor.client.protocol.UiResult;
import fr.velrelor.client.protocol.UiScene;
import fr.velrelor.client.protocol.UiSceneWidget;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

final class VelreLorScreen extends Screen {
    /**
     * How long a transient status stays visible, in milliseconds, before visibleResultMessage
     * clears it.
     */
    private static final long TRANSIENT_STATUS_MILLIS = 4_500L;
    /**
     * Design space used when there is no authored scene (generic and economy layouts); hasGeometry
     * and the frame entry in assetTexture rely on the same size.
     */
    private static final int DEFAULT_DESIGN_WIDTH = 400;
    private static final int DEFAULT_DESIGN_HEIGHT = 300;
    /**
     * Upper bound on text lines per page when long generic content is paged; initGeneric may lower
     * it to what fits above the cards.
     */
    private static final int LONG_CONTENT_LINES_PER_PAGE = 10;
    /**
     * Pixel size of the button textures and of their fixed end caps, used as blit source sizes by
     * renderThreeSliceAsset and assetTexture.
     */
    private static final int BUTTON_TEXTURE_WIDTH = 120;
    private static final int BUTTON_TEXTURE_HEIGHT = 32;
    private static final int BUTTON_TEXTURE_CAP_WIDTH = 12;
    /**
     * Design-space bands (x and width) for text and cards in the generic and economy layouts, at
     * the default 400 by 300 size.
     */
    private static final int MAIN_CONTENT_X = 82;
    private static final int MAIN_CONTENT_WIDTH = 276;
    private static final int ECONOMY_CONTENT_X = 90;
    private static final int ECONOMY_CONTENT_WIDTH = 270;
    private static final int ECONOMY_CARD_X = 100;
    private static final int ECONOMY_CARD_WIDTH = 252;
    private static final int ECONOMY_INFO_Y = 119;
    private static final int ECONOMY_INFO_HEIGHT = 43;
    private static final int ECONOMY_ACTION_Y = 181;
    private static final float ECONOMY_TEXT_SCALE = 0.9F;
    private static final int GENERIC_FOOTER_Y = 270;
    private static final int GENERIC_CLOSE_X = 274;
    private static final int GENERIC_CLOSE_WIDTH = 90;
    private static final int GENERIC_PAGER_PREVIOUS_X = 84;
    private static final int GENERIC_PAGER_NEXT_X = 232;
    private static final int GENERIC_PAGER_WIDTH = 32;
    private static final int GENERIC_RETURN_X = 132;
    private static final int GENERIC_RETURN_WIDTH = 92;
    private static final Identifier DEFAULT_BACKGROUND = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/frame_main.png");
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/logo.png");
    private static final Identifier INFO_PANEL = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/buttons/button_white.png");
    /**
     * Matches a case-insensitive page marker with a total, such as "Page 2 / 5", giving groups "2"
     * and "5".
     */
    private static final Pattern SERVER_PAGE_WITH_TOTAL = Pattern.compile("(?i)\\bPAGE\\s*(\\d+)\\s*/\\s*(\\d+)\\b");
    /**
     * Fallback for a page marker with no total, such as "PAGE 3".
     */
    private static final Pattern SERVER_PAGE = Pattern.compile("(?i)\\bPAGE\\s*(\\d+)\\b");
    /**
     * Captures the digits after "fortune", spaces included: "Fortune 1 250 Ém." gives "1 250",
     * which parsedAmount turns into 1250.
     */
    private static final Pattern FORTUNE_VALUE = Pattern.compile("(?i)\\bfortune\\s+([0-9][0-9 ]*)\\s*(?:Ém\\.)?");
    /**
     * Captures the amount after the first bullet that follows "leader" on the same line and is
     * followed by "Ém".
     */
    private static final Pattern LEADER_VALUE = Pattern.compile("(?i)\\bleader\\b.*?•\\s*([0-9][0-9 ]*)\\s*Ém\\.?");
    /**
     * Reads a leading rank such as "#3" from a stripped control label.
     */
    private static final Pattern RANK_POSITION = Pattern.compile("^#(\\d+)\\b");

    private final OpenScreen definition;
    private final VelreLorConnection connection;
    /**
     * Buttons for content and footer controls keyed by control id; insertion order decides which
     * hovered or focused description hoveredDescription finds first.
     */
    private final Map<String, VelreLorButton> actionButtons = new LinkedHashMap<>();
    /**
     * Navigation rail buttons keyed by control id, switched on and off as a group by
     * setRemoteControlsActive.
     */
    private final Map<String, VelreLorRailButton> navigationButtons = new LinkedHashMap<>();
    /**
     * Maps a control id to the request id returned by the connection; acceptResult uses it to
     * match a UiResult back to its control.
     */
    private final Map<String, String> pendingRequests = new LinkedHashMap<>();

    /**
     * Design-to-screen factor and top-left corner of the panel on screen, both set by
     * computeLayout and read by px, py, sw and sh.
     */
    private float scale;
    private int panelX;
    private int panelY;
    /**
     * Size of the design space for this screen: the scene canvas in authored mode, else the 400 by
     * 300 defaults.
     */
    private int designWidth = DEFAULT_DESIGN_WIDTH;
    private int designHeight = DEFAULT_DESIGN_HEIGHT;
    /**
     * Current and total pages of action cards; the index survives rebuildWidgets so init redraws
     * the same page.
     */
    private int controlPage;
    private int controlPageCount = 1;
    /**
     * Current and total pages of body text in the generic and economy layouts.
     */
    private int contentPage;
    private int contentPageCount = 1;
    private int contentLinesPerPage = 3;
    /**
     * Grid shape and the design y of the first action row, computed in initGeneric and also read
     * by mouseScrolled to tell the text area from the actions.
     */
    private int genericColumns = 1;
    private int genericRows = 3;
    private int genericActionY = 141;
    /**
     * True when the economy variant of the generic layout is used; that variant ignores any
     * authored scene.
     */
    private boolean economyLayout;
    /**
     * Set while a request waits for its result, and kept set once the menu has gone stale; it
     * blocks activation and paging.
     */
    private boolean screenPending;
    private VelreLorButton closeButton;
    private VelreLorButton firstContentButton;
    private List<FormattedCharSequence> genericContentLines = List.of();
    private List<UiSceneWidget> orderedSceneWidgets = List.of();
    private List<UiControl> contentControls = List.of();
    private List<UiControl> genericCardControls = List.of();
    private Map<UiLayout.FooterControlRole, UiControl> genericFooterControls = Map.of();
    private List<UiControl> navigationControls = List.of();
    /**
     * Status line text and colour; resultMessageExpiresAt is 0 when nothing is timed,
     * Long.MAX_VALUE when the status persists, else the clock time at which it expires.
     */
    private Component resultMessage = Component.empty();
    private int resultColor = 0xFFFFFFFF;
    private long resultMessageExpiresAt;
    /**
     * When the current request was sent (0 when no timeout hint should apply) and the upper-cased
     * label used in its status text.
     */
    private long pendingSinceMillis;
    private String pendingContext = "";

    VelreLorScreen(OpenScreen definition, VelreLorConnection connection) {
        // Legacy formatting codes are removed from the title before it becomes the screen title.
        super(Component.literal(stripLegacy(definition.title())));
        this.definition = definition;
        this.connection = connection;
    }

    /**
     * Rebuilds every widget from the definition; rebuildWidgets calls it again after a page
     * change, so the maps and button references are cleared first. The economy check runs after
     * navigationControls is set because isEconomyRoute reads navigation labels. computeLayout must
     * run before any widget is placed, since px, py, sw and sh depend on the scale it sets.
     * Navigation buttons are added before content buttons.
     */
    @Override
    protected void init() {
        clearWidgets();
        actionButtons.clear();
        navigationButtons.clear();
        closeButton = null;
        firstContentButton = null;
        contentControls = definition.controls();
        navigationControls = definition.navigation();
        economyLayout = isEconomyRoute();
        // The economy layout ignores any scene, so its design space stays 400 by 300.
        UiScene scene = economyLayout ? null : definition.scene();
        designWidth = scene == null ? DEFAULT_DESIGN_WIDTH : scene.canvas().width();
        designHeight = scene == null ? DEFAULT_DESIGN_HEIGHT : scene.canvas().height();
        // Scene widgets in the order UiLayout returns, reused both to build buttons and to draw
        // the scene.
        orderedSceneWidgets = scene == null ? List.of() : UiLayout.orderedWidgets(scene);
        computeLayout();
        initNavigation();
        if (scene == null) {
            initGeneric();
        } else {
            initAuthored(scene);
        }
    }

    /**
     * Creates one button per scene button widget outside the navigation region whose controlId
     * names a content control. The first such button becomes the default focus target, and an exit
     * button is added when the definition asks for one or is a shop.
     */
    private void initAuthored(UiScene scene) {
        Map<String, UiControl> controls = new HashMap<>();
        contentControls.forEach(control -> controls.put(control.id(), control));
        for (UiSceneWidget widget : orderedSceneWidgets) {
            // Navigation-region buttons are left to initNavigation.
            if (!widget.kind().equals("button") || widget.region().equals("navigation")) {
                continue;
            }
            UiControl control = controls.get(widget.controlId());
            // A widget naming an unknown control id produces no button.
            if (control == null) {
                continue;
            }
            // A blank widget label falls back to the control's own label.
            String label = widget.label().isBlank() ? control.label() : widget.label();
            // Icon precedence: the widget's attached icon asset, then a 128 by 128 icon looked up
            // from the control's visual key, then a 16 by 16 icon from the control's icon name,
            // which may be null.
            AssetTexture attachedIcon = assetTexture(widget.iconAsset());
            AssetTexture semanticIcon = attachedIcon == null ? semanticControlTexture(control) : null;
            AssetTexture icon = attachedIcon != null ? attachedIcon : semanticIcon;
            Identifier iconIdentifier = icon == null ? resolveControlIcon(control) : icon.identifier();
            int iconWidth = icon == null ? 16 : icon.width();
            int iconHeight = icon == null ? 16 : icon.height();
            // Geometry comes from the widget in design units; the font size is scaled as well and
            // kept at least 1, so 10 at scale 1.5 gives 15. A blank widget colour falls back to
            // the screen accent.
            VelreLorButton button = new VelreLorButton(
                    px(widget.x()),
                    py(widget.y()),
                    sw(widget.width()),
                    sh(widget.height()),
                    Component.literal(stripLegacy(label)),
                    Component.literal(stripLegacy(control.description())),
                    widget.color().isBlank() ? definition.accent() : widget.color(),
                    widget.asset(),
                    iconIdentifier,
                    iconWidth,
                    iconHeight,
                    parseColor(widget.color(), 0xFFFFFFFF),
                    Math.max(1, Math.round(widget.fontSize() * scale)),
                    widget.align(),
                    () -> activate(control)
            );
            decorateQuestButton(button, control);
            // New buttons start with the current pending state, so a rebuild during a request
            // keeps them disabled.
            button.setScreenPending(screenPending, pendingRequests.containsKey(control.id()));
            actionButtons.put(control.id(), addRenderableWidget(button));
            if (firstContentButton == null) {
                firstContentButton = button;
            }
        }
        // The close button sits 126 units from the right and 30 from the bottom of the canvas; on
        // a 400 by 300 canvas that is (274, 270), the same spot as GENERIC_CLOSE_X and
        // GENERIC_FOOTER_Y.
        if (definition.showExitAction() || definition.presentation().isShop()) {
            closeButton = addRenderableWidget(new VelreLorButton(
                    px(Math.max(0, designWidth - 126)), py(Math.max(0, designHeight - 30)),
                    sw(90), Math.max(20, sh(24)), Component.literal("Fermer"),
                    Component.literal("Fermer l'interface"), "red", resolveIcon("cancel"), this::onClose));
        }
    }

    /**
     * Splits content controls into footer slots and cards. The first control of each footer role
     * fills its slot; NONE controls and any later control whose role is already filled stay among
     * the cards, in their original order. Two RETURN controls, for example, give one footer return
     * button and one card.
     */
    private void partitionGenericControls() {
        List<UiControl> cards = new ArrayList<>(contentControls.size());
        Map<UiLayout.FooterControlRole, UiControl> footer = new EnumMap<>(UiLayout.FooterControlRole.class);
        for (UiControl control : contentControls) {
            // putIfAbsent returns the earlier control when the role is already taken, which sends
            // this one to the cards.
            UiLayout.FooterControlRole role = UiLayout.footerControlRole(control);
            if (role == UiLayout.FooterControlRole.NONE
                    || footer.putIfAbsent(role, control) != null) {
                cards.add(control);
            }
        }
        genericCardControls = List.copyOf(cards);
        genericFooterControls = Map.copyOf(footer);
    }

    /**
     * Lays out the generic and economy screens: wraps the body text, chooses how many text lines
     * and action cards fit on a page, places the visible cards on a grid or at their own
     * coordinates, then adds pager, return and close buttons in the footer. It reads the current
     * contentPage and controlPage and clamps them to the new page counts.
     */
    private void initGeneric() {
        orderedSceneWidgets = List.of();
        partitionGenericControls();
        // Text is wrapped in unscaled font units: the band width in screen pixels divided by the
        // draw scale. At scale 0.8 the 268-unit band is sw(268) = 214 pixels, and 214 / 0.8 gives
        // about 268 font units.
        float contentScale = genericContentScale();
        int logicalContentWidth = Math.max(1, Math.round(sw(economyLayout ? 216 : 268) / contentScale));
        genericContentLines = font.split(
                Component.literal(stripLegacy(definition.content())), logicalContentWidth);
        // Long content only applies outside the economy layout and means more than three wrapped
        // lines.
        boolean longContent = !economyLayout && genericContentLines.size() > 3;
        // Cards use their own coordinates only when every card has complete geometry inside the
        // default frame; the topmost card then decides where the text must end.
        boolean authoredGeometry = !economyLayout && !genericCardControls.isEmpty()
                && genericCardControls.stream().allMatch(VelreLorScreen::hasGeometry);
        int firstCardY = authoredGeometry
                ? genericCardControls.stream().mapToInt(UiControl::y).min().orElse(224)
                : 224;
        int contentLineHeight = genericContentLineHeight(contentScale);
        int contentLineGap = genericContentLineGap();
        // Height left for long text, from design y 108 down to the first card, less a small
        // margin. At scale 1 with the first card at 224: 116 minus 4 is 112 pixels, and with a
        // line height of 9 and a gap of 2, (112 + 2) / (9 + 2) gives 10 lines.
        int longContentHeight = Math.max(1, sh(firstCardY - 108) - Math.max(2, sh(4)));
        int fittedLongLines = Math.max(
                authoredGeometry ? 1 : 4,
                (longContentHeight + contentLineGap) / Math.max(1, contentLineHeight + contentLineGap));
        // Lines per page: 4 in the economy layout, at most 3 with authored card geometry, up to 10
        // for long content, else 3.
        contentLinesPerPage = economyLayout
                ? 4
                : authoredGeometry
                ? Math.min(3, fittedLongLines)
                : longContent ? Math.min(LONG_CONTENT_LINES_PER_PAGE, fittedLongLines) : 3;
        contentPageCount = UiLayout.pageCount(genericContentLines.size(), contentLinesPerPage);
        // The page index kept across rebuilds is clamped again, since the line count can change
        // with the window size.
        contentPage = UiLayout.clampPage(contentPage, genericContentLines.size(), contentLinesPerPage);
        // The requested column count is clamped to 1 through 4 and is only used when cards carry
        // their own geometry.
        int requestedColumns = Math.max(1, Math.min(4, definition.columns()));
        genericColumns = authoredGeometry ? requestedColumns : UiLayout.GENERIC_GRID_COLUMNS;
        // Economy rows are ceil(cards / columns), limited to 1–4. For example, 5 cards in 2
        // columns give 3 rows.
        // Long text leaves a single action row. Otherwise the row count depends on up to 3 text
        // lines.
        genericRows = longContent
                ? 1
                : economyLayout
                ? Math.max(1, Math.min(4, (genericCardControls.size() + genericColumns - 1) / genericColumns))
                : UiLayout.gridRows(genericCardControls.size(), genericColumns,
                Math.min(3, genericContentLines.size()));
        // With authored geometry and at most 12 cards, all cards share one page; otherwise a page
        // holds one grid of columns times rows.
        int pageSize = authoredGeometry && genericCardControls.size() <= 12
                ? Math.max(1, genericCardControls.size())
                : genericColumns * genericRows;
        controlPageCount = UiLayout.pageCount(genericCardControls.size(), pageSize);
        controlPage = UiLayout.clampPage(controlPage, genericCardControls.size(), pageSize);
        int areaX = px(economyLayout ? ECONOMY_CARD_X : MAIN_CONTENT_X);
        // First action row in design units. Without authored geometry or long text it moves down 8
        // per extra text line: 129 with one line, 145 with three; with no lines max(0, -1) keeps
        // it at 129.
        genericActionY = authoredGeometry
                ? firstCardY
                : longContent
                ? 224
                : economyLayout ? ECONOMY_ACTION_Y
                : 129 + Math.max(0, Math.min(3, genericContentLines.size()) - 1) * 8;
        int areaY = py(genericActionY);
        int areaWidth = sw(economyLayout ? ECONOMY_CARD_WIDTH : MAIN_CONTENT_WIDTH);
        // Gaps are at least 6 pixels across and 3 down, and tighter when there are more rows.
        int gapX = Math.max(6, sw(economyLayout ? 8 : 10));
        int gapY = Math.max(3, sh(economyLayout ? (genericRows >= 4 ? 3 : 4) : (genericRows >= 3 ? 5 : 7)));
        // Cells share the area left after the gaps: economy at scale 1 with 2 columns gives (252 -
        // 8) / 2 = 122 pixels.
        int cellWidth = (areaWidth - gapX * (genericColumns - 1)) / genericColumns;
        // Card height in design units shrinks as rows are added; the screen height below never
        // drops under 20 pixels.
        int designButtonHeight = economyLayout
                ? switch (genericRows) {
            case 1 -> 34;
            case 2 -> 30;
            case 3 -> 25;
            default -> 21;
        }
                : switch (genericRows) {
            case 1 -> 42;
            case 2 -> 38;
            default -> 34;
        };
        // Long content forces a 28-unit card height whatever the row count.
        int buttonHeight = Math.max(20, longContent ? sh(28) : sh(designButtonHeight));

        // Only controls on the current page get buttons; the rest are built when their page is
        // shown.
        int from = UiLayout.pageStart(controlPage, genericCardControls.size(), pageSize);
        int to = UiLayout.pageEnd(controlPage, genericCardControls.size(), pageSize);
        List<UiControl> visibleControls = genericCardControls.subList(from, to);
        // exactPage looks only at the visible cards, so a page whose cards all carry geometry is
        // drawn at those coordinates even when cards on other pages lack it.
        boolean exactPage = !visibleControls.isEmpty()
                && visibleControls.stream().allMatch(VelreLorScreen::hasGeometry);
        for (int index = 0; index < visibleControls.size(); index++) {
            UiControl control = visibleControls.get(index);
            // The item stack is attached only when no icon identifier was found, so an icon takes
            // precedence over an item.
            ItemStack actionItem = resolveItemStack(control);
            AssetTexture actionIcon = semanticControlTexture(control);
            Identifier actionIconId = actionIcon == null
                    ? resolveControlIcon(control) : actionIcon.identifier();
            int actionIconWidth = actionIcon == null ? 16 : actionIcon.width();
            int actionIconHeight = actionIcon == null ? 16 : actionIcon.height();
            // Grid row of this card within the page.
            int row = index / genericColumns;
            // On the grid, a control width narrows its card within the cell, and the card is
            // centred in it. A width is never allowed to exceed the cell.
            // In the grid a control's own width is kept but capped at the cell width. A null width
            // takes the full cell.
            int requestedWidth = exactPage
                    ? sw(control.width())
                    : control.width() == null ? cellWidth : Math.min(cellWidth, sw(control.width()));
            // Exact pages use each control's own height; grid cards share buttonHeight.
            int requestedHeight = exactPage ? sh(control.height()) : buttonHeight;
            // La géométrie exacte est prioritaire; sinon les boutons sont centrés dans la grille.
            int x = exactPage
                    ? px(control.x())
                    : areaX + UiLayout.centeredGridOffset(
                    index, visibleControls.size(), genericColumns, cellWidth, gapX)
                    + (cellWidth - requestedWidth) / 2;
            // Grid rows step down by the card height plus the vertical gap.
            int y = exactPage ? py(control.y()) : areaY + row * (buttonHeight + gapY);
            // A null or blank control colour falls back to the screen accent.
            String controlColor = control.color() == null || control.color().isBlank()
                    ? definition.accent() : control.color();
            // In the economy layout the card style comes from economyButtonStyle and the text
            // colour from the control colour; the font size is 0.58 of the line height times the
            // scale (0.9 more in economy), at least 4.
            VelreLorButton button = new VelreLorButton(
                    x, y, requestedWidth, requestedHeight,
                    Component.literal(stripLegacy(control.label())),
                    Component.literal(stripLegacy(control.description())),
                    economyLayout ? economyButtonStyle(control) : controlColor, null,
                    actionIconId, actionIconWidth, actionIconHeight,
                    economyLayout ? parseColor(controlColor, 0xFFFFFFFF) : 0xFFFFFFFF,
                    Math.max(4, Math.round(font.lineHeight * 0.58F * scale
                            * (economyLayout ? ECONOMY_TEXT_SCALE : 1.0F))),
                    "center", () -> activate(control)
            ).withItemStack(actionIconId == null ? actionItem : ItemStack.EMPTY);
            // Ranking cards in the economy layout get a bar sized against the leader's fortune.
            Float fortuneProgress = economyFortuneProgress(control);
            if (fortuneProgress != null) {
                button.withProgress(fortuneProgress, fortuneProgressColor(control));
            }
            decorateQuestButton(button, control);
            button.setScreenPending(screenPending, pendingRequests.containsKey(control.id()));
            actionButtons.put(control.id(), addRenderableWidget(button));
            if (firstContentButton == null) {
                firstContentButton = button;
            }
        }

        // The footer sits at design y 274 in the economy layout, else 270; all footer buttons
        // share this screen y.
        int footerY = py(economyLayout ? 274 : GENERIC_FOOTER_Y);
        addGenericPagerButtons(footerY);
        addGenericReturnButton(footerY);
        // The economy close button is a small "×" near the top right at design (365, 12);
        // elsewhere it is a labelled footer button with the cancel icon.
        if (definition.showExitAction() || definition.presentation().isShop()) {
            closeButton = addRenderableWidget(new VelreLorButton(
                    economyLayout ? px(365) : px(GENERIC_CLOSE_X),
                    economyLayout ? py(12) : footerY,
                    economyLayout ? sw(24) : sw(GENERIC_CLOSE_WIDTH),
                    Math.max(20, sh(economyLayout ? 20 : 24)), Component.literal(economyLayout ? "×" : "Fermer"),
                    Component.literal("Fermer l'interface"), "red",
                    null, economyLayout ? null : resolveIcon("cancel"), 16, 16, 0xFFFFFFFF,
                    economyButtonFontSize(), "center", this::onClose));
        }
    }

    /**
     * Adds up to six footer pager buttons for three kinds of paging: local text pages, local
     * action pages and server pager controls. Positions leave room for the return button from
     * addGenericReturnButton: with all three kinds, 24-wide buttons at 82, 108, 134 and 186, 212,
     * 238 leave 158 to 186 for a 24-wide return at 160. Each local button is disabled on the first
     * or last page.
     */
    private void addGenericPagerButtons(int footerY) {
        boolean textPager = contentPageCount > 1;
        boolean actionPager = controlPageCount > 1;
        UiControl serverPrevious = genericFooterControls.get(UiLayout.FooterControlRole.PREVIOUS_PAGE);
        UiControl serverNext = genericFooterControls.get(UiLayout.FooterControlRole.NEXT_PAGE);
        // A server pager exists when a control claimed the PREVIOUS_PAGE or NEXT_PAGE footer role.
        boolean serverPager = serverPrevious != null || serverNext != null;
        // No paging of any kind means no pager buttons.
        if (!textPager && !actionPager && !serverPager) {
            return;
        }

        if (textPager && actionPager) {
            if (serverPager) {
                addFooterButton(82, 24, footerY, "‹",
                        "Page de texte précédente",
                        () -> changeContentPage(-1), contentPage > 0);
                addFooterButton(108, 24, footerY, "›",
                        "Page de texte suivante",
                        () -> changeContentPage(1), contentPage + 1 < contentPageCount);
                addFooterButton(134, 24, footerY, "‹",
                        "Page d'actions précédente",
                        () -> changeControlPage(-1), controlPage > 0);
                addFooterButton(186, 24, footerY, "›",
                        "Page d'actions suivante",
                        () -> changeControlPage(1), controlPage + 1 < controlPageCount);
                addServerPagerButton(serverPrevious, 212, 24, footerY, "‹");
                addServerPagerButton(serverNext, 238, 24, footerY, "›");
                return;
            }
            // Text and action pagers without server paging: pairs at 84 and 118, then 198 and 232,
            // each 32 wide, leaving 150 to 198 for a 40-wide return at 154.
            addFooterButton(GENERIC_PAGER_PREVIOUS_X, footerY, "‹",
                    "Page de texte précédente",
                    () -> changeContentPage(-1), contentPage > 0);
            addFooterButton(118, footerY, "›",
                    "Page de texte suivante",
                    () -> changeContentPage(1), contentPage + 1 < contentPageCount);
            addFooterButton(198, footerY, "‹",
                    "Page d'actions précédente",
                    () -> changeControlPage(-1), controlPage > 0);
            addFooterButton(GENERIC_PAGER_NEXT_X, footerY, "›",
                    "Page d'actions suivante",
                    () -> changeControlPage(1), controlPage + 1 < controlPageCount);
        } else if (serverPager && (textPager || actionPager)) {
            // One local pager plus the server pager: the local pair takes 84 and 118 and the
            // server pair 198 and 232.
            if (textPager) {
                addFooterButton(GENERIC_PAGER_PREVIOUS_X, footerY, "‹",
                        "Page de texte précédente",
                        () -> changeContentPage(-1), contentPage > 0);
                addFooterButton(118, footerY, "›",
                        "Page de texte suivante",
                        () -> changeContentPage(1), contentPage + 1 < contentPageCount);
            } else {
                addFooterButton(GENERIC_PAGER_PREVIOUS_X, footerY, "‹",
                        "Page d'actions précédente",
                        () -> changeControlPage(-1), controlPage > 0);
                addFooterButton(118, footerY, "›",
                        "Page d'actions suivante",
                        () -> changeControlPage(1), controlPage + 1 < controlPageCount);
            }
            addServerPagerButton(serverPrevious, 198, 32, footerY, "‹");
            addServerPagerButton(serverNext, 232, 32, footerY, "›");
        } else if (textPager) {
            addFooterButton(GENERIC_PAGER_PREVIOUS_X, footerY, "‹",
                    "Page de texte précédente",
                    () -> changeContentPage(-1), contentPage > 0);
            addFooterButton(GENERIC_PAGER_NEXT_X, footerY, "›",
                    "Page de texte suivante",
                    () -> changeContentPage(1), contentPage + 1 < contentPageCount);
        } else if (actionPager) {
            addFooterButton(GENERIC_PAGER_PREVIOUS_X, footerY, "‹",
                    "Page d'actions précédente",
                    () -> changeControlPage(-1), controlPage > 0);
            addFooterButton(GENERIC_PAGER_NEXT_X, footerY, "›",
                    "Page d'actions suivante",
                    () -> changeControlPage(1), controlPage + 1 < controlPageCount);
        } else {
            // Only server paging: its two buttons take the outer pager slots at 84 and 232.
            addServerPagerButton(serverPrevious, GENERIC_PAGER_PREVIOUS_X, 32, footerY, "‹");
            addServerPagerButton(serverNext, GENERIC_PAGER_NEXT_X, 32, footerY, "›");
        }
    }

    /**
     * Adds a footer button for a server pager control that shows only an arrow; the full label and
     * description, with newlines turned into spaces, become its description, shown in the footer
     * when it is hovered or focused. It is stored in actionButtons, so setRemoteControlsActive
     * switches it with the other remote controls. A null control adds nothing.
     */
    private void addServerPagerButton(UiControl control, int designX, int designWidth,
                                      int footerY, String visibleLabel) {
        if (control == null) {
            return;
        }
        String fullLabel = stripLegacy(control.label()).replace('\n', ' ').strip();
        String detail = stripLegacy(control.description()).replace('\n', ' ').strip();
        // A label "Suivant" with detail "Page 3" becomes "Suivant — Page 3"; a blank detail leaves
        // the label alone.
        String accessibleDescription = detail.isBlank() ? fullLabel : fullLabel + " — " + detail;
        // In the economy layout, or when the control has no colour, the white style is used.
        VelreLorButton button = addRenderableWidget(new VelreLorButton(
                px(designX), footerY, sw(designWidth), Math.max(20, sh(24)),
                Component.literal(visibleLabel),
                Component.literal(accessibleDescription),
                control.color().isBlank() || economyLayout ? "white" : control.color(),
                null, null, 16, 16, 0xFFFFFFFF, economyButtonFontSize(), "center",
                () -> activate(control)));
        // The button starts disabled while anything is pending or this control's request is
        // outstanding.
        button.active = !screenPending && !pendingRequests.containsKey(control.id());
        actionButtons.put(control.id(), button);
    }

    /**
     * Adds the footer button for the RETURN control, narrowing it as more pager clusters share the
     * footer: 92 wide at 132 with zero or one cluster, 40 wide at 154 with two, 24 wide at 160
     * with three. The label is the first non-blank line of the control label.
     */
    private void addGenericReturnButton(int footerY) {
        UiControl control = genericFooterControls.get(UiLayout.FooterControlRole.RETURN);
        if (control == null) {
            return;
        }
        int pagerClusters = genericPagerClusterCount();
        int designX = switch (pagerClusters) {
            case 0, 1 -> GENERIC_RETURN_X;
            case 2 -> 154;
            default -> 160;
        };
        int designWidth = switch (pagerClusters) {
            case 0, 1 -> GENERIC_RETURN_WIDTH;
            case 2 -> 40;
            default -> 24;
        };
        // With two or more clusters no icon is looked up, and the icon size falls back to 16.
        AssetTexture semantic = pagerClusters <= 1
                ? semanticControlTexture(control) : null;
        Identifier icon = pagerClusters <= 1
                ? semantic == null ? resolveControlIcon(control) : semantic.identifier() : null;
        VelreLorButton button = addRenderableWidget(new VelreLorButton(
                px(designX), footerY, sw(designWidth), Math.max(20, sh(24)),
                Component.literal(stripLegacy(firstLine(control.label()))),
                Component.literal(stripLegacy(control.description())),
                control.color().isBlank() ? definition.accent() : control.color(),
                null, icon,
                semantic == null ? 16 : semantic.width(),
                semantic == null ? 16 : semantic.height(),
                0xFFFFFFFF, economyButtonFontSize(), "center", () -> activate(control)));
        // Unlike local pager buttons, this button goes into actionButtons, so the pending state
        // switches it.
        button.active = !screenPending && !pendingRequests.containsKey(control.id());
        actionButtons.put(control.id(), button);
    }

    /**
     * Counts footer pager clusters, 0 to 3: one for text pages, one for action pages and one when
     * any server pager control exists.
     */
    private int genericPagerClusterCount() {
        int count = contentPageCount > 1 ? 1 : 0;
        if (controlPageCount > 1) {
            count++;
        }
        if (genericFooterControls.containsKey(UiLayout.FooterControlRole.PREVIOUS_PAGE)
                || genericFooterControls.containsKey(UiLayout.FooterControlRole.NEXT_PAGE)) {
            count++;
        }
        return count;
    }

    /**
     * Adds the navigation rail. Authored widget geometry is used only when the number of scene
     * navigation button widgets equals the number of navigation controls; otherwise every button
     * is stacked on a vertical rail near the left edge. A control whose id has no matching widget
     * also falls back to the rail.
     */
    private void initNavigation() {
        if (navigationControls.isEmpty()) {
            return;
        }
        Map<String, UiSceneWidget> authoredWidgets = new HashMap<>();
        for (UiSceneWidget widget : orderedSceneWidgets) {
            if (widget.kind().equals("button") && widget.region().equals("navigation")) {
                authoredWidgets.put(widget.controlId(), widget);
            }
        }
        // Counts are compared, not ids, so the per-control lookup below can still miss.
        boolean useAuthoredGeometry = authoredWidgets.size() == navigationControls.size();
        // Sans géométrie complète, les boutons sont répartis sur un rail vertical.
        int count = navigationControls.size();
        // On a 300-unit canvas the rail runs from 24 (8 percent) to 270 (height minus 10 percent);
        // on a 400-unit canvas it sits at x 20 with width 40. The bottom is kept at least one unit
        // below the top.
        int railTop = Math.max(0, Math.min(designHeight - 1, Math.round(designHeight * 0.08F)));
        int railBottom = Math.max(railTop + 1,
                designHeight - Math.max(1, Math.round(designHeight * 0.10F)));
        int fallbackX = Math.max(1, Math.round(designWidth * 0.05F));
        int fallbackWidth = Math.max(12, Math.round(designWidth * 0.10F));
        for (int index = 0; index < count; index++) {
            UiControl control = navigationControls.get(index);
            UiSceneWidget widget = useAuthoredGeometry ? authoredWidgets.get(control.id()) : null;
            int x;
            int y;
            int itemWidth;
            int itemHeight;
            if (widget != null) {
                x = widget.x();
                y = widget.y();
                itemWidth = widget.width();
                itemHeight = widget.height();
            } else {
                UiLayout.RailPlacement placement = UiLayout.verticalRailPlacement(
                        index, count, railTop, railBottom, 16, 42);
                x = fallbackX;
                y = placement.y();
                itemWidth = fallbackWidth;
                itemHeight = placement.height();
            }
            // Accent precedence: the widget colour, then the control colour, then the screen
            // accent.
            String accent = widget == null || widget.color().isBlank()
                    ? control.color().isBlank() ? definition.accent() : control.color()
                    : widget.color();
            String label = widget == null || widget.label().isBlank() ? control.label() : widget.label();
            // Icon precedence as in initAuthored, except that a rail-placed button has no widget
            // and so no attached icon.
            AssetTexture attachedIcon = widget == null ? null : assetTexture(widget.iconAsset());
            AssetTexture semanticIcon = attachedIcon == null ? semanticControlTexture(control) : null;
            AssetTexture icon = attachedIcon != null ? attachedIcon : semanticIcon;
            Identifier iconIdentifier = icon == null ? resolveControlIcon(control) : icon.identifier();
            int iconWidth = icon == null ? 16 : icon.width();
            int iconHeight = icon == null ? 16 : icon.height();
            VelreLorRailButton button = new VelreLorRailButton(
                    px(x), py(y), sw(itemWidth), sh(itemHeight),
                    Component.literal(stripLegacy(label)),
                    Component.literal(stripLegacy(control.description())),
                    iconIdentifier, iconWidth, iconHeight, control.selected(),
                    parseColor(accent, 0xFFF4B72B), economyLayout ? ECONOMY_TEXT_SCALE : 1.0F,
                    () -> activate(control)
            );
            // Navigation buttons are disabled while any request is pending or one is outstanding
            // for this control.
            button.active = !screenPending && !pendingRequests.containsKey(control.id());
            navigationButtons.put(control.id(), addRenderableWidget(button));
        }
    }

    /**
     * Footer buttons default to 32 design units wide.
     */
    private void addFooterButton(int designX, int y, String label, String description, Runnable action, boolean active) {
        addFooterButton(designX, 32, y, label, description, action, active);
    }

    /**
     * Adds a local pager button; it is not kept in any map, so only a rebuild changes its active
     * state, and the page-change methods check screenPending themselves. Its height is sh(22) but
     * never below 18 pixels.
     */
    private void addFooterButton(int designX, int designWidth, int y, String label, String description,
                                 Runnable action, boolean active) {
        VelreLorButton button = addRenderableWidget(new VelreLorButton(
                px(designX), y, sw(designWidth), Math.max(18, sh(22)),
                Component.literal(label), Component.literal(description),
                "white", null, null, 16, 16, 0xFFFFFFFF, economyButtonFontSize(), "center", action));
        button.active = active;
    }

    /**
     * Draws the generic frame for economy or scene-less definitions and the authored scene
     * otherwise, the same choice init makes.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The dim backdrop covers the whole window before the panel is drawn.
        graphics.fill(0, 0, width, height, 0xB5000000);
        if (economyLayout || definition.scene() == null) {
            renderGeneric(graphics, mouseX, mouseY, delta);
        } else {
            renderAuthored(graphics, mouseX, mouseY, delta);
        }
    }

    /**
     * Draws the scene background at design (0, 0) over the whole canvas, then each non-button
     * widget in order: its asset if any, then its text unless it is an icon. Button widgets are
     * real widgets drawn by super, and decorative navigation widgets are skipped. The footer line
     * sits 44 units above the canvas bottom.
     */
    private void renderAuthored(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        UiScene scene = definition.scene();
        renderAsset(graphics, scene.canvas().backgroundAsset(), 0, 0, scene.canvas().width(), scene.canvas().height());
        for (UiSceneWidget widget : orderedSceneWidgets) {
            if (widget.kind().equals("button") || isDecorativeNavigationWidget(widget)) {
                continue;
            }
            if (!widget.asset().isBlank()) {
                renderAsset(graphics, widget.asset(), widget.x(), widget.y(), widget.width(), widget.height());
            }
            if (!widget.kind().equals("icon")) {
                // A non-blank binding replaces the widget label.
                String text = bindingOrLabel(widget.label(), widget.binding());
                if (!text.isBlank()) {
                    renderAuthoredText(graphics, widget, text);
                }
            }
        }
        // super draws the real widgets above the scene art; the footer line is drawn after them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderResultOrTooltip(graphics, designHeight - 44);
    }

    /**
     * Draws the frame, the logo and, only when the definition has no navigation controls, the
     * section rail. Widgets are drawn next, then title and text on top. In the generic layout the
     * current text page is drawn line by line below the title, and the footer shows either a
     * status or hover text, or the page labels.
     */
    private void renderGeneric(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The frame and logo are blitted with their full source sizes (400 by 300 and 543 by 181)
        // and scaled into their design rectangles.
        graphics.blit(RenderPipelines.GUI_TEXTURED, resolveBackground(definition.background()),
                panelX, panelY, 0, 0, sw(400), sh(300), 400, 300, 400, 300);
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, px(136), py(20), 0, 0, sw(180), sh(60), 543, 181, 543, 181);
        if (navigationControls.isEmpty()) {
            renderGenericRail(graphics);
        }
        if (economyLayout) {
            renderEconomyInfoPanel(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        // Le titre et le texte sont dessinés après les widgets pour rester au premier plan.
        String title = stripLegacy(definition.title());
        if (economyLayout) {
            renderEconomyTitle(graphics, title);
            renderEconomyContent(graphics);
            renderEconomySectionHeading(graphics);
            renderEconomyScrollBar(graphics);
            return;
        }
        renderGenericTitle(graphics, title);

        // Long text is left-aligned at 86 and starts at 108; shorter text is centred in the main
        // band and starts at 111.
        boolean longContent = genericContentLines.size() > 3;
        int start = UiLayout.pageStart(contentPage, genericContentLines.size(), contentLinesPerPage);
        int end = UiLayout.pageEnd(contentPage, genericContentLines.size(), contentLinesPerPage);
        float contentScale = genericContentScale();
        int lineHeight = genericContentLineHeight(contentScale);
        int lineGap = genericContentLineGap();
        int y = py(longContent ? 108 : 111);
        for (int index = start; index < end; index++) {
            FormattedCharSequence line = genericContentLines.get(index);
            // Width after scaling, used to centre short lines in the main band.
            int renderedWidth = Math.round(font.width(line) * contentScale);
            int lineX = longContent ? px(86)
                    : px(MAIN_CONTENT_X) + Math.max(0, (sw(MAIN_CONTENT_WIDTH) - renderedWidth) / 2);
            // The first line of the page is brighter, and shadowed unless the text is long.
            int lineColor = index == start ? 0xFFF4F1E8 : 0xFFAAB2AA;
            // Each line is drawn under its own translated and scaled pose, so the scale does not
            // shift the next line.
            graphics.pose().pushMatrix();
            graphics.pose().translate(lineX, y);
            graphics.pose().scale(contentScale, contentScale);
            graphics.text(font, line, 0, 0, lineColor, index == start && !longContent);
            graphics.pose().popMatrix();
            y += lineHeight + lineGap;
        }
        // Status and hover text share the band used by the page labels, so the labels are hidden
        // while either is shown.
        if (hasFooterMessage()) {
            renderResultOrTooltip(graphics, 258);
        } else {
            renderGenericPageLabels(graphics);
        }
    }

    /**
     * Draws the economy info panel as a three-slice button texture, with the route's hero icon
     * drawn 32 units square at its left.
     */
    private void renderEconomyInfoPanel(GuiGraphicsExtractor graphics) {
        renderThreeSliceAsset(graphics, INFO_PANEL, ECONOMY_CONTENT_X, ECONOMY_INFO_Y,
                ECONOMY_CONTENT_WIDTH, ECONOMY_INFO_HEIGHT);
        AssetTexture hero = economyHeroTexture();
        if (hero != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, hero.identifier(),
                    px(96), py(125), 0, 0, sw(32), sh(32), hero.width(), hero.height(), hero.width(), hero.height());
        }
    }

    /**
     * Draws the upper-cased title scaled to fit 182 units, never below 0.65, and cut with an
     * ellipsis when even that is too wide. At scale 2 the preferred scale is 2 × 0.76 × 0.9 ≈
     * 1.37; a 200-unit title in 364 pixels fits at 1.37, since 364 / 200 = 1.82. The subtitle,
     * right-aligned to x 360, shows the status when there is one, else a route-based line.
     */
    private void renderEconomyTitle(GuiGraphicsExtractor graphics, String rawTitle) {
        String title = rawTitle.toUpperCase(Locale.ROOT);
        int availableWidth = sw(182);
        int naturalWidth = Math.max(1, font.width(title));
        float preferredScale = Math.max(0.65F, Math.min(5.4F, scale * 0.76F * ECONOMY_TEXT_SCALE));
        float titleScale = Math.max(0.65F, Math.min(preferredScale, (float) availableWidth / naturalWidth));
        int logicalWidth = Math.max(1, (int) Math.floor(availableWidth / titleScale));
        if (font.width(title) > logicalWidth) {
            title = font.plainSubstrByWidth(title, Math.max(1, logicalWidth - font.width("…"))).stripTrailing() + "…";
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(px(92), py(99));
        graphics.pose().scale(titleScale, titleScale);
        graphics.text(font, title, 0, 0, 0xFFF4F1E8, true);
        graphics.pose().popMatrix();

        // A status replaces the subtitle and takes the status colour, with runs of whitespace
        // collapsed to single spaces.
        boolean hasResult = !visibleResultMessage().getString().isBlank();
        String subtitle = hasResult
                ? visibleResultMessage().getString().replace('\n', ' ').replaceAll("\\s+", " ").strip()
                : economySubtitle();
        int subtitleWidth = sw(92);
        int subtitleNaturalWidth = Math.max(1, font.width(subtitle));
        float subtitlePreferredScale = Math.max(0.47F, Math.min(3.6F, scale * 0.42F * ECONOMY_TEXT_SCALE));
        float subtitleScale = Math.max(0.47F, Math.min(subtitlePreferredScale,
                (float) subtitleWidth / subtitleNaturalWidth));
        int renderedWidth = Math.round(font.width(subtitle) * subtitleScale);
        graphics.pose().pushMatrix();
        graphics.pose().translate(px(360) - renderedWidth, py(101));
        graphics.pose().scale(subtitleScale, subtitleScale);
        graphics.text(font, subtitle, 0, 0, hasResult ? resultColor : 0xFFB9C0CD, false);
        graphics.pose().popMatrix();
    }

    private void renderEconomyContent(GuiGraphicsExtractor graphics) {
        int start = UiLayout.pageStart(contentPage, genericContentLines.size(), contentLinesPerPage);
        int end = Math.min(UiLayout.pageEnd(contentPage, genericContentLines.size(), contentLinesPerPage),
                start + 4);
        float contentScale = Math.max(0.52F, Math.min(4.5F, genericContentScale()));
        int y = py(128);
        int lineHeight = Math.max(1, Math.round(font.lineHeight * contentScale));
        int textLeft = px(132);
        int availableWidth = sw(216);
        for (int index = start; index < end; index++) {
            FormattedCharSequence line = genericContentLines.get(index);
            // index 0 only occurs on the first page, so the balance line is drawn once.
            if (index == 0 && renderEconomyBalanceLine(graphics, textLeft, y, availableWidth, contentScale)) {
                y += lineHeight + Math.max(1, sh(2));
                continue;
            }
            int color = index == start ? 0xFFF4F1E8 : 0xFFB9C0CD;
            graphics.pose().pushMatrix();
            graphics.pose().translate(textLeft, y);
            graphics.pose().scale(contentScale, contentScale);
            graphics.text(font, line, 0, 0, color, index == start);
            graphics.pose().popMatrix();
            y += lineHeight + Math.max(1, sh(2));
            // The check uses the unscaled width times the draw scale, the same width that was
            // drawn.
            if (font.width(line) * contentScale > availableWidth) {
                break;
            }
        }
    }

    /**
     * Redraws the first raw content line as three coloured segments when it splits on bullets into
     * exactly three parts containing "bourse", "coffre" and "fortune" in that order; otherwise it
     * draws nothing and returns false. "Bourse 10 • Coffre 5 • Fortune 15" yields three segments
     * joined by a wider spaced bullet.
     */
    private boolean renderEconomyBalanceLine(GuiGraphicsExtractor graphics,
                                             int x, int y, int availableWidth, float preferredScale) {
        String firstLine = definition.content() == null
                ? ""
                : stripLegacy(definition.content()).lines().findFirst().orElse("").strip();
        String[] segments = firstLine.split("\\s*•\\s*");
        if (segments.length != 3
                || !segments[0].toLowerCase(Locale.ROOT).contains("bourse")
                || !segments[1].toLowerCase(Locale.ROOT).contains("coffre")
                || !segments[2].toLowerCase(Locale.ROOT).contains("fortune")) {
            return false;
        }
        String separator = "  •  ";
        int naturalWidth = font.width(segments[0]) + font.width(segments[1]) + font.width(segments[2])
                + font.width(separator) * 2;
        // The whole line shrinks to fit, down to 0.38: 400 font units in a 216-pixel band give
        // 0.54 unless preferredScale is smaller.
        float metricScale = Math.max(0.38F, Math.min(preferredScale,
                (float) availableWidth / Math.max(1, naturalWidth)));
        int cursor = 0;
        int[] colors = {0xFF63F27A, 0xFF42D9FF, 0xFFFFE33A};
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(metricScale, metricScale);
        for (int index = 0; index < segments.length; index++) {
            graphics.text(font, segments[index], cursor, 0, colors[index], index == 0);
            cursor += font.width(segments[index]);
            if (index + 1 < segments.length) {
                graphics.text(font, separator, cursor, 0, 0xFFD8DDD9, false);
                cursor += font.width(separator);
            }
        }
        graphics.pose().popMatrix();
        return true;
    }

    /**
     * Draws the heading above the economy cards, scaled by 0.56 × 0.9 of the screen scale and
     * clamped to 0.56 through 4.5.
     */
    private void renderEconomySectionHeading(GuiGraphicsExtractor graphics) {
        String heading = economySectionHeading();
        int color = economySectionColor();
        float headingScale = Math.max(0.56F, Math.min(4.5F,
                scale * 0.56F * ECONOMY_TEXT_SCALE));
        graphics.pose().pushMatrix();
        graphics.pose().translate(px(92), py(168));
        graphics.pose().scale(headingScale, headingScale);
        graphics.text(font, heading, 0, 0, color, true);
        graphics.pose().popMatrix();
    }

    /**
     * Draws a thin page track at design x 356 from y 181 to 268, with a thumb for the current
     * page. At scale 1 the track is 87 pixels; with 4 pages the thumb is max(14, 21) = 21 pixels
     * high, and on index 2 it starts 66 × 2 / 3 = 44 pixels down. A single page shows a fixed
     * thumb at the top.
     */
    private void renderEconomyScrollBar(GuiGraphicsExtractor graphics) {
        int x = px(356);
        int top = py(181);
        int bottom = py(268);
        int width = Math.max(2, sw(2));
        graphics.fill(x, top, x + width, bottom, 0x803E4652);
        int trackHeight = Math.max(1, bottom - top);
        PagePosition position = economyPagePosition();
        int thumbHeight = position.total() > 1
                ? Math.max(sh(14), trackHeight / position.total())
                : Math.max(sh(20), trackHeight / 3);
        int travel = Math.max(0, trackHeight - thumbHeight);
        // The thumb moves evenly from the track top to the bottom minus its height; the last page
        // puts it at the bottom.
        int thumbY = top + (position.total() <= 1 ? 0 : travel * position.index() / (position.total() - 1));
        graphics.fill(x, thumbY, x + width, Math.min(bottom, thumbY + thumbHeight), 0xFFD8DDD9);
    }

    /**
     * Finds the page shown on the scroll bar: local action pages first, then local text pages,
     * then a page marker in the content. "Page 3/5" gives index 2 of 5; "PAGE 7/3" raises the
     * total to 7 and gives index 6. "Page 2" alone gives index 1 of 3 when a NEXT_PAGE control
     * exists, else index 1 of 2.
     */
    private PagePosition economyPagePosition() {
        if (controlPageCount > 1) {
            return new PagePosition(controlPage, controlPageCount);
        }
        if (contentPageCount > 1) {
            return new PagePosition(contentPage, contentPageCount);
        }
        String content = stripLegacy(definition.content()).replace('\n', ' ');
        Matcher exact = SERVER_PAGE_WITH_TOTAL.matcher(content);
        if (exact.find()) {
            // Page numbers in the text are 1-based and kept at least 1, and the total is never
            // below the current page.
            int current = Math.max(1, Integer.parseInt(exact.group(1)));
            int total = Math.max(current, Integer.parseInt(exact.group(2)));
            return new PagePosition(Math.min(current - 1, total - 1), total);
        }
        Matcher currentOnly = SERVER_PAGE.matcher(content);
        if (currentOnly.find()) {
            int current = Math.max(1, Integer.parseInt(currentOnly.group(1)));
            boolean hasNext = genericFooterControls.containsKey(UiLayout.FooterControlRole.NEXT_PAGE);
            int total = current + (hasNext ? 1 : 0);
            return new PagePosition(current - 1, Math.max(1, total));
        }
        return new PagePosition(0, 1);
    }

    /**
     * Picks the economy subtitle from the title and normalised route; checks run in order, so a
     * route containing both "shop" and "market" gets the shop line.
     */
    private String economySubtitle() {
        String route = normalizedRoute();
        String title = stripLegacy(definition.title()).toLowerCase(Locale.ROOT);
        if (isCombinedShopTradeDetail()) {
            return "achat et vente • choisis une quantité";
        }
        if (title.startsWith("fortune •")) {
            return "composition et comparaison";
        }
        if (title.contains("rayon")) {
            return "choisis un article";
        }
        if (route.contains("shop")) {
            return "8 rayons • achat et rachat à prix fixes";
        }
        if (route.contains("market")) {
            return "prix, vendeurs et achat direct";
        }
        if (route.contains("offers")) {
            return "annonces et livraisons";
        }
        if (route.contains("bank")) {
            return "dépôt et retrait sécurisés";
        }
        if (route.contains("jobs")) {
            return "progression et revenus";
        }
        if (route.contains("rankings")) {
            return "rang, fortune et composition";
        }
        if (route.contains("history")) {
            return "tes opérations récentes";
        }
        if (route.contains("activity")) {
            return "fortunes et historique";
        }
        return "solde • marché • métiers • missions";
    }

    /**
     * Picks the heading above the cards; unlike economySubtitle, a title starting "fortune •" is
     * tested before the combined shop detail.
     */
    private String economySectionHeading() {
        String title = stripLegacy(definition.title()).toLowerCase(Locale.ROOT);
        String route = normalizedRoute();
        if (title.startsWith("fortune •")) {
            return "DÉTAIL ET COMPARAISON";
        }
        if (isCombinedShopTradeDetail()) {
            return "ACHETER OU VENDRE";
        }
        if (title.contains("rayon")) {
            return "ARTICLES DISPONIBLES";
        }
        if (title.contains("article")) {
            return "ACHETER OU VENDRE";
        }
        if (route.contains("shop")) {
            return "CHOISIS UN RAYON";
        }
        if (route.contains("market")) {
            return "ANNONCES DES JOUEURS";
        }
        if (route.contains("offers")) {
            return "TES OFFRES ET LIVRAISONS";
        }
        if (route.contains("bank")) {
            return "TON COFFRE PERSONNEL";
        }
        if (route.contains("jobs")) {
            return "CHOISIS TON MÉTIER";
        }
        if (route.contains("rankings")) {
            return "LES PLUS GRANDES FORTUNES";
        }
        if (route.contains("history")) {
            return "TES DERNIÈRES ÉCRITURES";
        }
        if (route.contains("activity")) {
            return "ACTIVITÉ DU RÉSEAU";
        }
        return "TES RACCOURCIS FINANCIERS";
    }

    /**
     * True on a shop route when any card label, stripped and lower-cased, starts with "acheter",
     * "vendre" or "revendre".
     */
    private boolean isCombinedShopTradeDetail() {
        if (!normalizedRoute().contains("shop")) {
            return false;
        }
        return genericCardControls.stream()
                .map(UiControl::label)
                .map(VelreLorScreen::stripLegacy)
                .map(label -> label.toLowerCase(Locale.ROOT))
                .anyMatch(label -> label.startsWith("acheter")
                        || label.startsWith("vendre")
                        || label.startsWith("revendre"));
    }

    /**
     * Heading colour: titles starting "achat" or "vente" take precedence over the route checks
     * that follow.
     */
    private int economySectionColor() {
        String route = normalizedRoute();
        String title = stripLegacy(definition.title()).toLowerCase(Locale.ROOT);
        if (title.startsWith("achat")) {
            return 0xFF63F27A;
        }
        if (title.startsWith("vente")) {
            return 0xFFFFD45B;
        }
        if (route.contains("market")) {
            return 0xFF42D9FF;
        }
        if (route.contains("offers") || route.contains("bank")) {
            return 0xFFD06BFF;
        }
        if (route.contains("dashboard")) {
            return 0xFF63F27A;
        }
        if (route.contains("history")) {
            return 0xFFF4F1E8;
        }
        return 0xFFFFA928;
    }

    /**
     * Chooses the card style name for the economy layout; the first matching rule wins, going from
     * label prefixes to title, ranking position and route, and ending with "blue". On a rankings
     * route positions 1 and 3 get "yellow" and 2 gets "white".
     */
    private String economyButtonStyle(UiControl control) {
        String route = normalizedRoute();
        String title = stripLegacy(definition.title()).toLowerCase(Locale.ROOT);
        String label = stripLegacy(control.label()).toLowerCase(Locale.ROOT).strip();
        if (label.startsWith("aucun ")) {
            return "red";
        }
        if (label.startsWith("gérer ma fortune") || label.startsWith("gerer ma fortune")) {
            return "green";
        }
        if (label.startsWith("acheter") || title.startsWith("achat")) {
            return "green";
        }
        if (label.startsWith("vendre") || label.startsWith("revendre") || title.startsWith("vente")) {
            return "yellow";
        }
        if (route.contains("rankings")) {
            int position = rankingPosition(control);
            if (position == 1 || position == 3) {
                return "yellow";
            }
            if (position == 2) {
                return "white";
            }
        }
        if (route.contains("bank")) {
            if (label.startsWith("déposer") || label.startsWith("deposer")) {
                return "green";
            }
            if (label.startsWith("retirer")) {
                return "yellow";
            }
        }
        if (route.contains("offers")) {
            return "purple";
        }
        if (route.contains("history")) {
            return "white";
        }
        return "blue";
    }

    /**
     * Returns the fill fraction of a ranking card's bar, or null when none applies. The card's
     * fortune is divided by the leader amount found in the content or, when none is found, by the
     * largest fortune among the cards. 250 against 1000 gives 0.25; 5 against 1000 gives 0.005,
     * raised to the 0.02 minimum.
     */
    private Float economyFortuneProgress(UiControl control) {
        if (!economyLayout || !normalizedRoute().contains("rankings") || rankingPosition(control) <= 0) {
            return null;
        }
        long value = parsedAmount(FORTUNE_VALUE, stripLegacy(control.description()));
        if (value < 0) {
            return null;
        }
        long leader = parsedAmount(LEADER_VALUE, stripLegacy(definition.content()));
        if (leader <= 0) {
            leader = genericCardControls.stream()
                    .mapToLong(candidate -> parsedAmount(FORTUNE_VALUE,
                            stripLegacy(candidate.description())))
                    .max()
                    .orElse(0);
        }
        if (leader <= 0) {
            return null;
        }
        return Math.max(0.02F, Math.min(1.0F, (float) value / leader));
    }

    /**
     * Ranks 1 to 3 get their own colours; any other rank, including -1 when none is found, shares
     * the default.
     */
    private int fortuneProgressColor(UiControl control) {
        return switch (rankingPosition(control)) {
            case 1 -> 0xFFF4B72B;
            case 2 -> 0xFFD8DDD9;
            case 3 -> 0xFFE48A52;
            default -> 0xFF42D9FF;
        };
    }

    /**
     * Returns the number after a leading "#" in the stripped label, or -1 when there is none or it
     * does not fit an int.
     */
    private int rankingPosition(UiControl control) {
        Matcher matcher = RANK_POSITION.matcher(stripLegacy(control.label()).strip());
        if (!matcher.find()) {
            return -1;
        }
        return parsedRank(matcher.group(1));
    }

    /**
     * Returns the first group of the pattern with spaces removed, parsed as a long, so "1 250"
     * gives 1250; -1 when nothing matches or the digits do not fit a long.
     */
    private static long parsedAmount(Pattern pattern, String value) {
        Matcher matcher = pattern.matcher(value == null ? "" : value);
        if (!matcher.find()) {
            return -1;
        }
        String digits = matcher.group(1).replace(" ", "");
        try {
            return Long.parseLong(digits);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static int parsedRank(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Draws the generic title centred over the main band, scaled between 0.68 and 1.16 to fit 260
     * units and cut with an ellipsis when still too wide. At the 0.68 floor and scale 1 the
     * logical width is 260 / 0.68 ≈ 382 font units. A thin accent rule runs from each side of the
     * title towards the frame edges.
     */
    private void renderGenericTitle(GuiGraphicsExtractor graphics, String title) {
        int centerX = px(MAIN_CONTENT_X) + sw(MAIN_CONTENT_WIDTH) / 2;
        int availableWidth = Math.max(1, sw(260));
        String renderedTitle = title;
        int naturalWidth = Math.max(1, font.width(renderedTitle));
        // Short titles grow up to 1.16; long ones shrink to fit.
        float titleScale = Math.max(0.68F, Math.min(1.16F, (float) availableWidth / naturalWidth));
        int logicalWidth = Math.max(1, (int) Math.floor(availableWidth / titleScale));
        if (font.width(renderedTitle) > logicalWidth) {
            int ellipsisWidth = font.width("…");
            renderedTitle = font.plainSubstrByWidth(renderedTitle, Math.max(1, logicalWidth - ellipsisWidth)).stripTrailing() + "…";
        }

        int renderedWidth = Math.round(font.width(renderedTitle) * titleScale);
        int lineY = py(99) + Math.max(1, Math.round(font.lineHeight * titleScale) / 2);
        int accent = parseColor(definition.accent(), 0xFF63F27A);
        int leftBoundary = px(88);
        int rightBoundary = px(352);
        int titleLeft = centerX - renderedWidth / 2;
        int titleRight = centerX + renderedWidth / 2;
        // Les filets décoratifs ne sont tracés que s'il reste assez de place de chaque côté du titre.
        if (titleLeft - leftBoundary > 18) {
            // The rules stop 8 pixels short of the title; withAlpha turns an accent of 0xFF63F27A
            // into 0xA063F27A.
            graphics.fill(leftBoundary, lineY, titleLeft - 8, lineY + 1, withAlpha(accent, 0xA0));
            graphics.fill(titleRight + 8, lineY, rightBoundary, lineY + 1, withAlpha(accent, 0xA0));
        }
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX - renderedWidth / 2, py(95));
        graphics.pose().scale(titleScale, titleScale);
        graphics.text(font, renderedTitle, 0, 0, accent, true);
        graphics.pose().popMatrix();
    }

    /**
     * Draws the left rail used when there is no navigation: a section icon and label chosen from
     * the route, the number of action cards, and the current page.
     */
    private void renderGenericRail(GuiGraphicsExtractor graphics) {
        Identifier icon = resolveIcon(sectionIconName());
        // The section icon is at least 17 pixels square and centred on design x 39.
        int iconSize = Math.max(17, sw(20));
        int railCenterX = px(39);
        if (icon != null) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, icon,
                    railCenterX - iconSize / 2, py(112), 0, 0, iconSize, iconSize, 16, 16, 16, 16);
        }
        renderCenteredText(graphics, sectionLabel(), 12, 66, 138,
                parseColor(definition.accent(), 0xFFF4B72B), true);
        int accent = parseColor(definition.accent(), 0xFFF4B72B);
        graphics.fill(px(23), py(153), px(55), py(154), withAlpha(accent, 0xA0));
        String actionCount = Integer.toString(genericCardControls.size());
        renderCenteredText(graphics, actionCount, 12, 66, 168, 0xFFF4F1E8, true);
        renderCenteredText(graphics, genericCardControls.size() == 1 ? "ACTION" : "ACTIONS",
                12, 66, 181, 0xFFAAB2AA, false);
        if (controlPageCount > 1 || contentPageCount > 1) {
            renderCenteredText(graphics, "PAGE", 12, 66, 211, 0xFFAAB2AA, false);
            // When both text and actions page, the action page is shown.
            int current = controlPageCount > 1 ? controlPage + 1 : contentPage + 1;
            int total = controlPageCount > 1 ? controlPageCount : contentPageCount;
            renderCenteredText(graphics, current + " / " + total, 12, 66, 224, 0xFFF4B72B, true);
        }
    }

    /**
     * Draws footer page labels: two labels side by side when both text and actions page, else one
     * "PAGE n / m" label centred between the pager buttons.
     */
    private void renderGenericPageLabels(GuiGraphicsExtractor graphics) {
        boolean textPager = contentPageCount > 1;
        boolean actionPager = controlPageCount > 1;
        if (!textPager && !actionPager) {
            return;
        }
        if (textPager && actionPager) {
            renderCenteredText(graphics, "TEXTE " + (contentPage + 1) + " / " + contentPageCount,
                    82, 154, 259, 0xFFB9C0CD, false);
            renderCenteredText(graphics, "ACTIONS " + (controlPage + 1) + " / " + controlPageCount,
                    188, 266, 259, 0xFFB9C0CD, false);
            return;
        }
        String label = textPager
                ? "PAGE " + (contentPage + 1) + " / " + contentPageCount
                : "PAGE " + (controlPage + 1) + " / " + controlPageCount;
        renderCenteredText(graphics, label, 118, 230, 259, 0xFFD8DDD9, false);
    }

    /**
     * Centres text horizontally in a design band and draws it at the scaled design y.
     */
    private void renderCenteredText(GuiGraphicsExtractor graphics, String text, int designLeft,
                                    int designRight, int designY, int color, boolean shadow) {
        int left = px(designLeft);
        int width = sw(designRight - designLeft);
        int naturalWidth = Math.max(1, font.width(text));
        // Centred labels only ever shrink, down to 0.68, never enlarge. Text that is still too
        // wide overflows its band.
        // Text only shrinks to fit its band, never below 0.68 and never above natural size. Below
        // the floor it overflows, starting at the left edge.
        float textScale = Math.max(0.68F, Math.min(1.0F, (float) width / naturalWidth));
        int renderedWidth = Math.round(naturalWidth * textScale);
        int x = left + Math.max(0, (width - renderedWidth) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, py(designY));
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    /**
     * Draws a scene asset at design coordinates; known button textures use three-slice drawing so
     * their ends keep their width, other textures are stretched to the rectangle, and unknown
     * assets draw nothing.
     */
    private void renderAsset(GuiGraphicsExtractor graphics, String asset,
                             int x, int y, int assetWidth, int assetHeight) {
        AssetTexture texture = assetTexture(asset);
        if (texture == null) {
            return;
        }
        if (asset != null && asset.matches("/assets/buttons/button_(blue|green|purple|red|white|yellow)\\.png")) {
            renderThreeSliceAsset(graphics, texture.identifier(), x, y, assetWidth, assetHeight);
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture.identifier(),
                px(x), py(y), 0, 0, sw(assetWidth), sh(assetHeight), texture.width(), texture.height(), texture.width(), texture.height());
    }

    // Draws the button texture with fixed-width end caps and a stretched middle section.
    private void renderThreeSliceAsset(GuiGraphicsExtractor graphics, Identifier texture,
                                       int designX, int designY, int designWidth, int designHeight) {
        // At scale 1.5 a 120-unit width is 180 pixels, with caps of min(18, 60) = 18 and a
        // 144-pixel middle drawn from the 96-pixel source middle.
        int x = px(designX);
        int y = py(designY);
        int width = sw(designWidth);
        int height = sh(designHeight);
        // Caps take at most a third of the destination width, so narrow buttons keep a middle
        // part.
        int destinationCap = Math.min(Math.max(1, sw(BUTTON_TEXTURE_CAP_WIDTH)),
                Math.max(1, width / 3));
        int destinationMiddle = Math.max(0, width - destinationCap * 2);
        int sourceMiddle = BUTTON_TEXTURE_WIDTH - BUTTON_TEXTURE_CAP_WIDTH * 2;

        graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                x, y, 0, 0, destinationCap, height,
                BUTTON_TEXTURE_CAP_WIDTH, BUTTON_TEXTURE_HEIGHT,
                BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
        if (destinationMiddle > 0) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                    x + destinationCap, y, BUTTON_TEXTURE_CAP_WIDTH, 0,
                    destinationMiddle, height,
                    sourceMiddle, BUTTON_TEXTURE_HEIGHT,
                    BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, texture,
                x + width - destinationCap, y,
                BUTTON_TEXTURE_WIDTH - BUTTON_TEXTURE_CAP_WIDTH, 0,
                destinationCap, height,
                BUTTON_TEXTURE_CAP_WIDTH, BUTTON_TEXTURE_HEIGHT,
                BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
    }

    /**
     * Draws a text widget whose fontSize is in design units: the draw scale is scale × fontSize
     * over the font line height, clamped to 0.35 through 3, so scale 1.5 with fontSize 12 and a
     * line height of 9 gives 2. Lines are wrapped to the widget width, cut to what fits in its
     * height, and the block is centred vertically.
     */
    private void renderAuthoredText(GuiGraphicsExtractor graphics, UiSceneWidget widget, String rawText) {
        float fontPixels = scale * widget.fontSize();
        float textScale = Math.max(0.35F, Math.min(3.0F, fontPixels / font.lineHeight));
        int screenWidth = sw(widget.width());
        int screenHeight = sh(widget.height());
        int logicalWidth = Math.max(1, Math.round(screenWidth / textScale));
        List<FormattedCharSequence> lines = font.split(Component.literal(stripLegacy(rawText)), logicalWidth);
        int lineHeight = Math.max(1, Math.round(font.lineHeight * textScale));
        // At least one line is drawn even when the widget is shorter than a line.
        int maxLines = Math.max(1, screenHeight / lineHeight);
        int visibleLines = Math.min(maxLines, lines.size());
        int baseY = py(widget.y()) + Math.max(0, (screenHeight - visibleLines * lineHeight) / 2);
        for (int index = 0; index < visibleLines; index++) {
            FormattedCharSequence line = lines.get(index);
            int renderedWidth = Math.round(font.width(line) * textScale);
            // "right" and "center" align as named; any other value aligns left.
            int screenX = switch (widget.align()) {
                case "right" -> px(widget.x()) + Math.max(0, screenWidth - renderedWidth);
                case "center" -> px(widget.x()) + Math.max(0, (screenWidth - renderedWidth) / 2);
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
     * Draws one footer line: the status when present, else the hovered or focused description,
     * shortened to fit 248 units and centred from design x 96.
     */
    private void renderResultOrTooltip(GuiGraphicsExtractor graphics, int designY) {
        Component visibleResult = visibleResultMessage();
        boolean hasResult = !visibleResult.getString().isBlank();
        Optional<Component> hovered = hasResult ? Optional.empty() : hoveredDescription();
        Component footer = hasResult ? visibleResult : hovered.orElse(Component.empty());
        // Hover text has its own colour; otherwise the last status colour is used.
        int footerColor = hovered.isPresent() ? 0xFFC8CDD8 : resultColor;
        if (!footer.getString().isBlank()) {
            // sw(248) is the band width in pixels.
            String text = ellipsize(footer.getString(), sw(248));
            int footerX = px(96) + Math.max(0, (sw(248) - font.width(text)) / 2);
            graphics.text(font, text, footerX, py(designY), footerColor, false);
        }
    }

    /**
     * True when the footer has a status or hover text to show, which hides the generic page
     * labels.
     */
    private boolean hasFooterMessage() {
        return hoveredDescription().isPresent() || !visibleResultMessage().getString().isBlank();
    }

    // A request still waiting after 15 seconds replaces the status with a timeout hint.
    private Component visibleResultMessage() {
        // A start time of 0 turns this hint off, which acceptResult uses for stale menus. The
        // method also sets resultColor, so callers read the colour after calling it.
        if (screenPending && pendingSinceMillis > 0L
                && System.currentTimeMillis() - pendingSinceMillis >= 15_000L) {
            resultColor = 0xFFFFC857;
            return Component.literal(pendingContext + " • EN ATTENTE SERVEUR • ÉCHAP POUR FERMER");
        }
        // A timed status is cleared once its time has passed; Long.MAX_VALUE marks one that never
        // expires.
        if (resultMessageExpiresAt > 0L
                && resultMessageExpiresAt != Long.MAX_VALUE
                && System.currentTimeMillis() >= resultMessageExpiresAt) {
            resultMessage = Component.empty();
            resultMessageExpiresAt = 0L;
        }
        return resultMessage;
    }

    /**
     * Shows a status that stays until another replaces it.
     */
    private void setPersistentStatus(String message, int color) {
        resultMessage = Component.literal(message);
        resultColor = color;
        resultMessageExpiresAt = Long.MAX_VALUE;
    }

    /**
     * Shows a status that visibleResultMessage clears 4.5 seconds later.
     */
    private void setTransientStatus(String message, int color) {
        resultMessage = Component.literal(message);
        resultColor = color;
        resultMessageExpiresAt = System.currentTimeMillis() + TRANSIENT_STATUS_MILLIS;
    }

    /**
     * Wheel up (a positive amount) goes to the previous page. While a request is pending the
     * scroll goes to the default handling instead of paging. When both text and actions page, the
     * pointer decides: from 4 units above the first action row downwards it pages actions, above
     * that it pages text. With no local paging, a server pager control is activated.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (screenPending && verticalAmount != 0.0) {
            return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        if (verticalAmount != 0.0) {
            // Only the sign counts: any positive amount moves one page back.
            int delta = verticalAmount > 0.0 ? -1 : 1;
            boolean overActions = mouseY >= py(genericActionY - 4);
            if (controlPageCount > 1 && (contentPageCount <= 1 || overActions)) {
                changeControlPage(delta);
                return true;
            }
            if (contentPageCount > 1) {
                changeContentPage(delta);
                return true;
            }
            if (activateServerPager(delta)) {
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * While pending, paging keys are consumed and do nothing. Text paging takes Page Up, Page
     * Down, Home and End; action paging only gets Page Up and Page Down, and only when text does
     * not page. Page keys then fall back to server pager controls, and Backspace activates the
     * RETURN control when nothing is pending.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (screenPending
                && (event.key() == GLFW.GLFW_KEY_PAGE_UP || event.key() == GLFW.GLFW_KEY_PAGE_DOWN
                || event.key() == GLFW.GLFW_KEY_HOME || event.key() == GLFW.GLFW_KEY_END)) {
            return true;
        }
        if (contentPageCount > 1) {
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
                changeContentPage(-1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
                changeContentPage(1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_HOME) {
                setContentPage(0);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_END) {
                setContentPage(contentPageCount - 1);
                return true;
            }
        } else if (controlPageCount > 1) {
            if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
                changeControlPage(-1);
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
                changeControlPage(1);
                return true;
            }
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP && activateServerPager(-1)) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN && activateServerPager(1)) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && !screenPending) {
            UiControl back = genericFooterControls.get(UiLayout.FooterControlRole.RETURN);
            if (back != null) {
                activate(back);
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Activates the PREVIOUS_PAGE control for a negative delta and NEXT_PAGE otherwise; returns
     * false when there is none or it cannot be sent now.
     */
    private boolean activateServerPager(int delta) {
        UiLayout.FooterControlRole role = delta < 0
                ? UiLayout.FooterControlRole.PREVIOUS_PAGE
                : UiLayout.FooterControlRole.NEXT_PAGE;
        UiControl control = genericFooterControls.get(role);
        // A pending screen or an outstanding request for this control blocks activation, and the
        // caller then falls through to its next case.
        if (control == null || screenPending || pendingRequests.containsKey(control.id())) {
            return false;
        }
        activate(control);
        return true;
    }

    /**
     * Economy text scales with the screen: at scale 2 it is 2 × 0.56 × 0.9 ≈ 1.01, clamped to 0.5
     * through 4.5.
     */
    private float genericContentScale() {
        if (economyLayout) {
            return Math.max(0.50F, Math.min(4.5F, scale * 0.56F * ECONOMY_TEXT_SCALE));
        }
        // Le texte suit l'échelle des boutons sans dépasser sa taille naturelle.
        return Math.max(0.35F, Math.min(1.0F, scale));
    }

    /**
     * Font size passed to footer and close buttons: 0.68 × 0.9 of the line height times the scale
     * in the economy layout, at least 4, and 0 elsewhere.
     */
    private int economyButtonFontSize() {
        return economyLayout
                ? Math.max(4, Math.round(font.lineHeight * 0.68F * scale * ECONOMY_TEXT_SCALE))
                : 0;
    }

    /**
     * Scaled line height, at least 1 pixel; the gap between lines is sh(2), also at least 1.
     */
    private int genericContentLineHeight(float contentScale) {
        return Math.max(1, Math.round(font.lineHeight * contentScale));
    }

    private int genericContentLineGap() {
        return Math.max(1, sh(2));
    }

    /**
     * Closes by clearing the current screen.
     */
    @Override
    public void onClose() {
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * On resize, a definition the shop screen can render is handed to a new VelreLorShopScreen
     * with the same definition and connection when the new window size suits it and nothing is
     * pending. Otherwise the default resize handling applies.
     */
    @Override
    public void resize(int width, int height) {
        if (!screenPending
                && ShopScreenContract.canRender(definition)
                && VelreLorShopScreen.supportsViewport(width, height)
                && minecraft != null) {
            minecraft.gui.setScreen(new VelreLorShopScreen(definition, connection));
            return;
        }
        super.resize(width, height);
    }

    /**
     * Applies the server's answer to a pending request; results whose request id matches no
     * pending control are ignored. "accepted" closes the screen; "stale" keeps it locked with a
     * persistent message, disables remote controls and focuses the close button; any other status
     * unlocks it and shows a transient message, counted as a success only for "ok" or "success".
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
        // The status is compared case-insensitively.
        String status = result.status().toLowerCase(Locale.ROOT);
        if (status.equals("accepted")) {
            onClose();
            return;
        }
        if (status.equals("stale")) {
            pendingRequests.remove(controlId);
            screenPending = true;
            // Zeroing the start time keeps the 15-second waiting hint from replacing the stale
            // message while screenPending stays set.
            pendingSinceMillis = 0L;
            String resultText = stripLegacy(result.message()).strip();
            setPersistentStatus(resultText.isBlank()
                    ? "CE MENU A EXPIRÉ • FERME ET ROUVRE L’INTERFACE"
                    : resultText, 0xFFFF667A);
            setRemoteControlsActive(false);
            if (closeButton != null) {
                setInitialFocus(closeButton);
            }
            announceStatus();
            return;
        }

        pendingRequests.remove(controlId);
        screenPending = false;
        pendingSinceMillis = 0L;
        boolean successful = status.equals("ok") || status.equals("success");
        String resultText = stripLegacy(result.message()).strip();
        setTransientStatus(resultText.isBlank()
                        ? successful ? "ACTION RÉUSSIE" : "ACTION NON EXÉCUTÉE • RÉESSAIE"
                        : resultText,
                successful ? 0xFF74F58C : 0xFFFF667A);
        setRemoteControlsActive(true);
        announceStatus();
    }

    /**
     * Sends the control through the connection unless a request is pending. An empty request id
     * means nothing was sent, and only a transient notice is shown. Otherwise the request id is
     * recorded, the screen locks, and a persistent status names the action: a buy control labelled
     * "Acheter\nx1" shows "ACHETER • TRANSACTION EN COURS…".
     */
    private void activate(UiControl control) {
        if (screenPending || pendingRequests.containsKey(control.id())) {
            return;
        }
        Optional<String> requestId = connection.activate(definition, control);
        if (requestId.isEmpty()) {
            setTransientStatus("Action indisponible : utilisation de l'interface serveur.", 0xFFFFC857);
            announceStatus();
            return;
        }
        pendingRequests.put(control.id(), requestId.get());
        screenPending = true;
        pendingSinceMillis = System.currentTimeMillis();
        // Only the first non-blank label line is used, upper-cased; the timeout hint reuses it.
        pendingContext = firstLine(stripLegacy(control.label())).toUpperCase(Locale.ROOT);
        setRemoteControlsActive(false);
        setPersistentStatus(pendingContext + (isShopTrade(control)
                ? " • TRANSACTION EN COURS…" : " • CHARGEMENT…"), 0xFF58D7FF);
        announceStatus();
    }

    /**
     * Applies the pending state to every action and navigation button; the close button stays
     * enabled either way, so the screen can always be closed.
     */
    private void setRemoteControlsActive(boolean active) {
        actionButtons.forEach((id, button) -> button.setScreenPending(!active, pendingRequests.containsKey(id)));
        navigationButtons.values().forEach(button -> button.active = active);
        if (closeButton != null) {
            closeButton.active = true;
        }
    }

    /**
     * Reads the current status aloud through the narrator when it is not blank.
     */
    private void announceStatus() {
        if (minecraft != null && !resultMessage.getString().isBlank()) {
            minecraft.getNarrator().saySystemNow(resultMessage);
        }
    }

    private static boolean isShopTrade(UiControl control) {
        return control.role().equals("buy") || control.role().equals("sell");
    }

    /**
     * Moves the action page by delta, clamped to the valid range; when it changes, rebuildWidgets
     * runs init again for the new page, focus returns to the first card and the page is announced.
     */
    private void changeControlPage(int delta) {
        if (screenPending) {
            return;
        }
        int next = Math.max(0, Math.min(controlPage + delta, controlPageCount - 1));
        if (next != controlPage) {
            controlPage = next;
            rebuildWidgets();
            setInitialFocus();
            announcePage();
        }
    }

    /**
     * Clamped like changeControlPage; setContentPage does the rest.
     */
    private void changeContentPage(int delta) {
        setContentPage(Math.max(0, Math.min(contentPage + delta, contentPageCount - 1)));
    }

    /**
     * Home and End call this directly with the first or last page.
     */
    private void setContentPage(int next) {
        if (screenPending) {
            return;
        }
        if (next != contentPage) {
            contentPage = next;
            rebuildWidgets();
            setInitialFocus();
            announcePage();
        }
    }

    private void announcePage() {
        if (minecraft != null) {
            minecraft.getNarrator().saySystemNow(getNarrationMessage());
        }
    }

    /**
     * Focuses the first content button when it is active, else the close button when active, else
     * the default choice.
     */
    @Override
    protected void setInitialFocus() {
        if (firstContentButton != null && firstContentButton.active) {
            setInitialFocus(firstContentButton);
        } else if (closeButton != null && closeButton.active) {
            setInitialFocus(closeButton);
        } else {
            super.setInitialFocus();
        }
    }

    /**
     * Narration is the title, then the action and text page positions when each has more than one
     * page, then the keyboard hints.
     */
    @Override
    public Component getNarrationMessage() {
        String pages = (controlPageCount > 1
                ? ". Actions, page " + (controlPage + 1) + " sur " + controlPageCount : "")
                + (contentPageCount > 1
                ? ". Texte, page " + (contentPage + 1) + " sur " + contentPageCount : "");
        return Component.literal(stripLegacy(definition.title()) + pages +
                ". Tabulation pour naviguer, Entrée pour choisir, Échap pour fermer.");
    }

    /**
     * Adds a progress summary and bar to controls that QuestCardPresentation recognises; a ready
     * quest gets the other bar colour.
     */
    private static void decorateQuestButton(VelreLorButton button, UiControl control) {
        QuestCardPresentation.from(control).ifPresent(progress -> button
                .withSecondaryText(progress.summary())
                .withProgress(progress.fraction(),
                        progress.ready() ? 0xFFF4B72B : 0xFF63D779));
    }

    /**
     * Looks up an icon by the control's visual key; icons found this way are treated as 128 by
     * 128.
     */
    private static AssetTexture semanticControlTexture(UiControl control) {
        Identifier icon = ShopIconRegistry.icon(control.visualKey());
        return icon == null ? null : new AssetTexture(icon, 128, 128);
    }

    /**
     * Finds the description for the footer in this order: hovered action button, hovered
     * navigation button, hovered close button, then the same three by keyboard focus. Blank
     * descriptions are skipped, except for the close button.
     */
    private Optional<Component> hoveredDescription() {
        Optional<Component> content = actionButtons.values().stream()
                .filter(AbstractWidget::isHovered).map(VelreLorButton::description)
                .filter(description -> !description.getString().isBlank()).findFirst();
        if (content.isPresent()) {
            return content;
        }
        Optional<Component> navigation = navigationButtons.values().stream()
                .filter(AbstractWidget::isHovered).map(VelreLorRailButton::description)
                .filter(description -> !description.getString().isBlank()).findFirst();
        if (navigation.isPresent()) {
            return navigation;
        }
        if (closeButton != null && closeButton.isHovered()) {
            return Optional.of(closeButton.description());
        }
        content = actionButtons.values().stream()
                .filter(AbstractWidget::isFocused).map(VelreLorButton::description)
                .filter(description -> !description.getString().isBlank()).findFirst();
        if (content.isPresent()) {
            return content;
        }
        navigation = navigationButtons.values().stream()
                .filter(AbstractWidget::isFocused).map(VelreLorRailButton::description)
                .filter(description -> !description.getString().isBlank()).findFirst();
        if (navigation.isPresent()) {
            return navigation;
        }
        return closeButton != null && closeButton.isFocused()
                ? Optional.of(closeButton.description()) : Optional.empty();
    }

    /**
     * Rail label from route words checked in order, so "quest_bank" gives "QUÊTES"; a route
     * matching none gets "BG LANDS".
     */
    private String sectionLabel() {
        String route = normalizedRoute();
        if (route.contains("quete") || route.contains("quest")) {
            return "QUÊTES";
        }
        if (route.contains("clan")) {
            return "CLAN";
        }
        if (route.contains("bank") || route.contains("banque") || route.contains("market")) {
            return "ÉCONOMIE";
        }
        if (route.contains("job") || route.contains("metier")) {
            return "MÉTIERS";
        }
        if (route.contains("rank") || route.contains("classement") || route.contains("fortune")) {
            return "CLASSEMENT";
        }
        if (route.contains("rule") || route.contains("regle")) {
            return "RÈGLEMENT";
        }
        if (route.contains("server")) {
            return "SERVEURS";
        }
        return "BG LANDS";
    }

    /**
     * Rail icon name from route words; each name it can return is one that resolveIcon accepts.
     */
    private String sectionIconName() {
        String route = normalizedRoute();
        if (route.contains("quete") || route.contains("quest") || route.contains("rule") || route.contains("regle")) {
            return "book";
        }
        if (route.contains("clan")) {
            return "friends";
        }
        if (route.contains("bank") || route.contains("banque") || route.contains("market")
                || route.contains("shop") || route.contains("offers")
                || route.contains("dashboard")) {
            return "chest";
        }
        if (route.contains("job") || route.contains("metier")) {
            return "minigames";
        }
        if (route.contains("rank") || route.contains("classement") || route.contains("fortune")) {
            return "leader";
        }
        return route.contains("server") || route.contains("home") || route.contains("main")
                ? "compass" : "information";
    }

    /**
     * Chooses the key of the economy panel icon from the route, first match wins, and treats the
     * icon as 128 by 128.
     */
    private AssetTexture economyHeroTexture() {
        String route = normalizedRoute();
        String key;
        if (route.contains("history")) {
            key = "navigation_15";
        } else if (route.contains("shop")) {
            key = "navigation_09";
        } else if (route.contains("market")) {
            key = "materials_06";
        } else if (route.contains("rankings")) {
            key = "utility_14";
        } else if (route.contains("bank")) {
            key = "navigation_08";
        } else if (route.contains("jobs")) {
            key = "equipment_04";
        } else if (route.contains("offers") || route.contains("activity")) {
            key = "navigation_10";
        } else {
            key = "navigation_07";
        }
        return new AssetTexture(ShopIconRegistry.icon(key), 128, 128);
    }

    /**
     * Item shown on an economy card: only ids in the "minecraft" namespace that exist in the item
     * registry; anything else, or any id outside the economy layout, yields an empty stack.
     */
    private ItemStack resolveItemStack(UiControl control) {
        if (!economyLayout || control.itemId().isBlank()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(control.itemId());
        if (id == null || !id.getNamespace().equals("minecraft")) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    /**
     * A widget whose id starts with "nav-" is decoration unless it is a navigation-region button
     * bound to a control; renderAuthored skips it.
     */
    private static boolean isDecorativeNavigationWidget(UiSceneWidget widget) {
        return widget.id().toLowerCase(Locale.ROOT).startsWith("nav-")
                && (!widget.kind().equals("button") || !widget.region().equals("navigation")
                || widget.controlId().isBlank());
    }

    /**
     * Picks the largest scale that fits the design space in the window with a 4-pixel margin per
     * side, clamped to at least 0.6 and at most 1.5 (8 in the economy layout), and centres the
     * panel. In an 854 by 480 window with a 400 by 300 design: 846 / 400 = 2.115 and 472 / 300 ≈
     * 1.573, so the generic scale is 1.5 with the panel at (127, 15), and the economy scale is
     * about 1.573 with the panel at (112, 4).
     */
    private void computeLayout() {
        float availableX = Math.max(1, width - 8) / (float) designWidth;
        float availableY = Math.max(1, height - 8) / (float) designHeight;
        float maximumScale = economyLayout ? 8.0F : 1.5F;
        scale = Math.max(0.60F, Math.min(maximumScale, Math.min(availableX, availableY)));
        panelX = (width - sw(designWidth)) / 2;
        panelY = (height - sh(designHeight)) / 2;
    }

    /**
     * Economy when UiLayout says so for the route, or when at least 6 navigation labels start with
     * a known destination prefix. Controls are counted, so two labels with the same prefix count
     * twice. It reads navigationControls, which init must set first.
     */
    private boolean isEconomyRoute() {
        if (UiLayout.isEconomyRoute(definition.route())) {
            return true;
        }
        long knownDestinations = navigationControls.stream()
                .map(UiControl::label)
                .map(VelreLorScreen::stripLegacy)
                .map(label -> label.toLowerCase(Locale.ROOT).strip())
                .filter(label -> label.startsWith("accueil")
                        || label.startsWith("boutiq")
                        || label.startsWith("march")
                        || label.startsWith("offres")
                        || label.startsWith("coffre")
                        || label.startsWith("métiers")
                        || label.startsWith("metiers")
                        || label.startsWith("fortunes")
                        || label.startsWith("historique"))
                .count();
        return knownDestinations >= 6;
    }

    /**
     * Lower-cases the route and drops a trailing "_r" plus digits, so "Economy_Shop_R12" becomes
     * "economy_shop".
     */
    private String normalizedRoute() {
        return definition.route().toLowerCase(Locale.ROOT).replaceAll("_r\\d+$", "");
    }

    /**
     * px and py add the panel origin to a scaled offset, while sw and sh only scale, rounding to
     * the nearest pixel. At scale 1.5 with panelX 127, px(82) is 127 + 123 = 250.
     */
    private int px(int x) {
        return panelX + sw(x);
    }

    private int py(int y) {
        return panelY + sh(y);
    }

    private int sw(int value) {
        return Math.round(value * scale);
    }

    private int sh(int value) {
        return Math.round(value * scale);
    }

    private static Identifier resolveBackground(String raw) {
        return DEFAULT_BACKGROUND;
    }

    /**
     * Maps a listed icon name, in any case, to a GUI icon texture path; blank or unlisted names
     * give null.
     */
    private static Identifier resolveIcon(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String value = raw.toLowerCase(Locale.ROOT);
        if (!value.matches("(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)")) {
            return null;
        }
        return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/" + value + ".png");
    }

    private Identifier resolveControlIcon(UiControl control) {
        return resolveIcon(control.icon());
    }

    /**
     * Maps a known asset path to a texture and its source size; any other path, or null, gives
     * null, and renderAsset then draws nothing.
     */
    private static AssetTexture assetTexture(String asset) {
        if (asset == null) {
            return null;
        }
        if (asset.equals("/assets/tutorial/dialogue_card.png")) {
            return new AssetTexture(Identifier.fromNamespaceAndPath("velrelor",
                    "textures/gui/tutorial/dialogue_card.png"), 300, 160);
        }
        if (asset.equals("/assets/frame-full.png")) {
            return new AssetTexture(DEFAULT_BACKGROUND, DEFAULT_DESIGN_WIDTH, DEFAULT_DESIGN_HEIGHT);
        }
        if (asset.equals("/assets/logo.png")) {
            return new AssetTexture(LOGO, 543, 181);
        }
        if (asset.matches("/assets/buttons/button_(blue|green|purple|red|white|yellow)\\.png")) {
            return new AssetTexture(Identifier.fromNamespaceAndPath("velrelor",
                    "textures/gui/" + asset.substring("/assets/".length())), BUTTON_TEXTURE_WIDTH, BUTTON_TEXTURE_HEIGHT);
        }
        if (asset.matches("/assets/icons/(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)\\.png")) {
            return new AssetTexture(Identifier.fromNamespaceAndPath("velrelor",
                    "textures/gui/" + asset.substring("/assets/".length())), 16, 16);
        }
        if (asset.matches("/assets/icons/minigames/64/(bedwars|cache_cache|creatif|pvp|sumo|survie)\\.png")) {
            return new AssetTexture(Identifier.fromNamespaceAndPath("velrelor",
                    "textures/gui/" + asset.substring("/assets/".length())), 64, 64);
        }
        return null;
    }

    /**
     * Accepts "#rrggbb" in any case and makes it fully opaque, so "#1A2B3C" gives 0xFF1A2B3C;
     * otherwise the first colour word tested that the value contains decides, so "bluegreen"
     * counts as blue and "gold" as yellow. Anything else returns the fallback.
     */
    private static int parseColor(String raw, int fallback) {
        String value = raw == null ? "" : raw.toLowerCase(Locale.ROOT);
        if (value.matches("#[0-9a-f]{6}")) {
            return 0xFF000000 | Integer.parseInt(value.substring(1), 16);
        }
        if (value.contains("blue") || value.contains("cyan")) {
            return 0xFF42D9FF;
        }
        if (value.contains("purple") || value.contains("violet")) {
            return 0xFFD06BFF;
        }
        if (value.contains("yellow") || value.contains("gold")) {
            return 0xFFFFCA28;
        }
        if (value.contains("red")) {
            return 0xFFFF556A;
        }
        if (value.contains("green")) {
            return 0xFF63F27A;
        }
        return fallback;
    }

    /**
     * Replaces the alpha byte: withAlpha(0xFF63F27A, 0xA0) gives 0xA063F27A.
     */
    private static int withAlpha(int color, int alpha) {
        return (alpha & 0xFF) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Collapses newlines and runs of whitespace, then cuts the text so that it plus an ellipsis
     * fits the width in pixels.
     */
    private String ellipsize(String raw, int width) {
        String normalized = raw == null ? "" : raw.replace('\n', ' ').replaceAll("\\s+", " ").strip();
        if (font.width(normalized) <= width) {
            return normalized;
        }
        int available = Math.max(1, width - font.width("…"));
        return font.plainSubstrByWidth(normalized, available).stripTrailing() + "…";
    }

    /**
     * Returns the first non-blank line, stripped; "\n  Acheter  \nx1" gives "Acheter".
     */
    private static String firstLine(String value) {
        return value == null || value.isBlank() ? ""
                : value.lines().map(String::strip).filter(line -> !line.isBlank())
                .findFirst().orElse("");
    }

    /** Vérifie que l'action a une géométrie complète qui tient dans le cadre par défaut. */
    private static boolean hasGeometry(UiControl control) {
        // A control at x 350 with width 60 ends at 410 and fails; any null field fails too.
        return control.x() != null && control.y() != null && control.width() != null
                && control.height() != null
                && control.x() <= DEFAULT_DESIGN_WIDTH && control.y() <= DEFAULT_DESIGN_HEIGHT
                && control.width() <= DEFAULT_DESIGN_WIDTH && control.height() <= DEFAULT_DESIGN_HEIGHT
                && control.x() + control.width() <= DEFAULT_DESIGN_WIDTH
                && control.y() + control.height() <= DEFAULT_DESIGN_HEIGHT;
    }

    /**
     * A non-blank binding takes precedence over the label; a null label gives an empty string.
     */
    private static String bindingOrLabel(String label, String binding) {
        if (binding != null && !binding.isBlank()) {
            return binding;
        }
        return label == null ? "" : label;
    }

    // Removes legacy section-sign formatting codes.
    private static String stripLegacy(String value) {
        // "§aVente§r" becomes "Vente"; null becomes an empty string.
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    /**
     * A texture and its pixel size, passed as the source size when blitting.
     */
    private record AssetTexture(Identifier identifier, int width, int height) {
    }

    /**
     * Zero-based page index and page count for the economy scroll bar.
     */
    private record PagePosition(int index, int total) {
    }
}
