/*
 * Renders a server-defined shop menu as a fixed 400 by 300 design panel scaled to the window, and
 * sends button presses to the server as requests. On each init the definition's controls are
 * sorted by role into departments, articles, buy and sell offers and navigation, and one of three
 * grids is built from the presentation kind; every position is given in design units and mapped
 * through px, py, sw and sh. Activating a control sends it through the connection, records the
 * returned request id and locks the other action and rail buttons until acceptResult receives a
 * matching result. The bottom status line shows, in order of priority, that result (escalated by a
 * watchdog when the reply is slow), the hovered or focused button's description, or a summary of
 * the current view.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.ShopLayout;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiLayout;
import fr.velrelor.client.protocol.UiPresentation;
import fr.velrelor.client.protocol.UiResult;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * All layout is written in design coordinates of a 400 by 300 panel; scale, panelX and panelY,
 * recomputed in init, turn them into screen pixels.
 */
final class VelreLorShopScreen extends Screen {
    /**
     * Lowest scale the panel may use even when the window is smaller; supportsViewport derives the
     * minimum window size from it.
     */
    private static final float MIN_RENDER_SCALE = 0.70f;
    /**
     * Multiplier applied on top of every text's own scale, in drawText, in ellipsize widths and in
     * the balance metric fitting.
     */
    private static final float TEXT_SCALE = .9f;
    /**
     * How long a transient status stays visible after setTransientStatus: 4.5 seconds.
     */
    private static final long TRANSIENT_STATUS_MILLIS = 4_500L;

    /**
     * Colors are ARGB with full alpha; several render paths keep only the RGB bits and put their
     * own alpha on top.
     */
    private static final int GOLD = 0xFFF4B72B;
    private static final int GREEN = 0xFF63D779;
    private static final int CYAN = 0xFF58D7FF;
    private static final int RED = 0xFFFF6B78;
    private static final int PURPLE = 0xFFC878FF;
    private static final int TEXT = 0xFFF4F1E8;
    private static final int MUTED = 0xFFAAB6C4;

    /**
     * Background texture of the whole panel, drawn as a 400 by 300 source stretched to the scaled
     * panel size.
     */
    private static final Identifier FRAME = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/frame_main.png");
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/logo.png");

    private final OpenScreen definition;
    private final VelreLorConnection connection;
    private final UiPresentation presentation;
    /**
     * Buttons tied to a server control, keyed by control id in creation order; activate and
     * acceptResult walk this map to lock and unlock them. Local placeholders and the close button
     * are not in it.
     */
    private final Map<String, VelreLorShopButton> actionButtons = new LinkedHashMap<>();
    /**
     * Rail buttons keyed by control id; they are locked and unlocked only through their active
     * flag.
     */
    private final Map<String, VelreLorRailButton> navigationButtons = new LinkedHashMap<>();
    /**
     * Control id to the request id the connection returned for it. init does not clear it, so a
     * pending request survives a resize and the rebuilt buttons still show it.
     */
    private final Map<String, String> pendingRequests = new LinkedHashMap<>();
    /**
     * Every shop button whose description can appear in the status line, disabled placeholders
     * included, in creation order; hoveredDescription scans it before the rail.
     */
    private final List<VelreLorShopButton> describedButtons = new ArrayList<>();

    private float scale;
    private int panelX;
    private int panelY;
    /**
     * True from a successful activate until a result other than accepted arrives; a stale result
     * leaves it true for the rest of the screen's life.
     */
    private boolean screenPending;
    /**
     * Close button plus the first active tab and first active content button, picked in creation
     * order and used by setInitialFocus.
     */
    private VelreLorShopButton closeButton;
    private VelreLorShopButton firstContentButton;
    private VelreLorShopButton firstTabButton;
    /**
     * Filled by partitionControls; for the back and page roles a later control of the same role
     * replaces an earlier one.
     */
    private UiControl backControl;
    private UiControl previousControl;
    private UiControl nextControl;
    private List<UiControl> departmentControls = List.of();
    private List<UiControl> articleControls = List.of();
    private List<UiControl> buyControls = List.of();
    private List<UiControl> sellControls = List.of();
    /**
     * Text shown instead of the status summary. resultMessageExpiresAt of 0 means none,
     * Long.MAX_VALUE means it stays until replaced, and any other value is its expiry time in
     * milliseconds.
     */
    private Component resultMessage = Component.empty();
    private int resultColor = TEXT;
    private long resultMessageExpiresAt;
    /**
     * Start time of the pending request for the watchdog; 0 turns the watchdog off.
     */
    private long pendingSinceMillis;
    /**
     * Short label of the pending action, such as "ACHAT x16 • 320 Ém.", reused in every status
     * message until the result arrives.
     */
    private String pendingContext = "";

    VelreLorShopScreen(OpenScreen definition, VelreLorConnection connection) {
        // Legacy § formatting codes are removed so the screen title is plain text.
        super(Component.literal(stripLegacy(definition.title())));
        this.definition = definition;
        this.connection = connection;
        this.presentation = definition.presentation();
    }

    @Override
    protected void init() {
        // init runs again on every resize, so widgets and the button maps are cleared before being
        // rebuilt; pendingRequests and screenPending are kept on purpose.
        clearWidgets();
        actionButtons.clear();
        navigationButtons.clear();
        describedButtons.clear();
        closeButton = null;
        firstContentButton = null;
        firstTabButton = null;
        // Layout must come before any button is built, since px, py, sw and sh read scale and the
        // panel origin.
        computeLayout();
        // Roles must be split before the grids, pager and footer, which read these lists and the
        // back and page controls.
        partitionControls();
        initEconomyRail();
        initViewTabs();
        // Unknown kinds fall back to the article grid; the trade grid is built only for a single
        // article.
        switch (presentation.kind()) {
            case "shop_departments" -> initDepartmentGrid();
            case "shop_category", "shop_owned" -> initArticleGrid();
            case "shop_article" -> initTradeGrid();
            default -> initArticleGrid();
        }
        initPager();
        initFooterControls();
    }

    /**
     * Puts each control into one list or slot by role; roles such as catalog_view and owned_view
     * are skipped here and looked up later by firstRole.
     */
    private void partitionControls() {
        List<UiControl> departments = new ArrayList<>();
        List<UiControl> articles = new ArrayList<>();
        List<UiControl> buys = new ArrayList<>();
        List<UiControl> sells = new ArrayList<>();
        backControl = null;
        previousControl = null;
        nextControl = null;
        for (UiControl control : definition.controls()) {
            switch (control.role()) {
                case "department" -> departments.add(control);
                case "article" -> articles.add(control);
                case "buy" -> buys.add(control);
                case "sell" -> sells.add(control);
                case "back" -> backControl = control;
                case "page_previous" -> previousControl = control;
                case "page_next" -> nextControl = control;
                default -> {
                }
            }
        }
        departmentControls = List.copyOf(departments);
        articleControls = List.copyOf(articles);
        // Buy and sell offers are sorted by ascending quantity; a null quantity maps to
        // Integer.MAX_VALUE, so those offers come last.
        buyControls = buys.stream()
                .sorted(Comparator.comparingInt(VelreLorShopScreen::quantity))
                .toList();
        sellControls = sells.stream()
                .sorted(Comparator.comparingInt(VelreLorShopScreen::quantity))
                .toList();
    }

    private void initFooterControls() {
        // Back goes through addControlButton, so it is sent to the server and locked together with
        // the other actions.
        if (backControl != null) {
            addControlButton(backControl, 132, 264, 92, 24,
                    "RETOUR", "Retour à l’écran précédent", VelreLorShopButton.Kind.ICON,
                    ShopUiTextures.Tone.INFO, "navigation_05", ItemStack.EMPTY, CYAN,
                    false, true);
        }
        if (definition.showExitAction()) {
            // Close acts locally through onClose, sends nothing, and stays out of actionButtons,
            // so activate does not lock it while a request is pending.
            closeButton = new VelreLorShopButton(px(274), py(264), sw(90), sh(24),
                    Component.literal("FERMER"), Component.literal("Fermer la boutique"), "", "",
                    VelreLorShopButton.Kind.ICON, VelreLorShopButton.DetailStyle.MUTED,
                    ShopUiTextures.Tone.DANGER, ShopIconRegistry.icon("loot_status_16"), ItemStack.EMPTY, scale,
                    RED, false, this::onClose);
            addRenderableWidget(closeButton);
            describedButtons.add(closeButton);
        }
    }

    private void initViewTabs() {
        UiControl catalog = firstRole("catalog_view");
        UiControl owned = firstRole("owned_view");
        // && binds tighter than ||: the owned view applies to shop_owned, or to an article page
        // that offers a catalog_view control but no owned_view control.
        boolean ownedView = presentation.kind().equals("shop_owned")
                || presentation.kind().equals("shop_article") && catalog != null && owned == null;
        if (catalog != null) {
            // The tab for the current view is drawn selected and disabled; only the other view's
            // tab can be pressed.
            addControlButton(catalog, 90, 122, 129, 20, "CATALOGUE", catalogueTabDetail(),
                    VelreLorShopButton.Kind.TAB, ShopUiTextures.Tone.PRIMARY,
                    "navigation_11", ItemStack.EMPTY, CYAN, !ownedView, ownedView);
        } else {
            // With no server control for this view a local tab is drawn that can never be pressed,
            // selected only when it names the current view.
            addLocalTab(90, "CATALOGUE", catalogueTabDetail(), "navigation_11", !ownedView);
        }
        if (owned != null) {
            addControlButton(owned, 229, 122, 129, 20, "MES OBJETS", ownedTabDetail(),
                    VelreLorShopButton.Kind.TAB, ShopUiTextures.Tone.INVENTORY,
                    "navigation_09", ItemStack.EMPTY, GOLD, ownedView, !ownedView);
        } else {
            addLocalTab(229, "MES OBJETS", ownedTabDetail(), "navigation_09", ownedView);
        }
    }

    /**
     * Placeholder tab without an action; setAvailable(false) keeps it inert while it still shows
     * its detail and narrates its label.
     */
    private void addLocalTab(int x, String label, String detail, String icon, boolean selected) {
        VelreLorShopButton button = new VelreLorShopButton(px(x), py(122), sw(129), sh(20),
                Component.literal(label), Component.literal(label), detail, "",
                VelreLorShopButton.Kind.TAB, VelreLorShopButton.DetailStyle.MUTED,
                selected ? ShopUiTextures.Tone.PRIMARY : ShopUiTextures.Tone.NEUTRAL,
                ShopIconRegistry.icon(icon), ItemStack.EMPTY, scale,
                selected ? CYAN : MUTED, selected, null);
        button.setAvailable(false);
        addRenderableWidget(button);
        describedButtons.add(button);
    }

    /**
     * Departments are laid out in server order, two columns by four rows.
     */
    private void initDepartmentGrid() {
        for (int index = 0; index < departmentControls.size(); index++) {
            UiControl control = departmentControls.get(index);
            // gridCard receives the card index, the total count and 4 as its last argument, and
            // returns design-unit bounds.
            var bounds = ShopLayout.gridCard(index, departmentControls.size(), 4);
            addControlButton(control, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                    control.label(), control.description(), VelreLorShopButton.Kind.CARD,
                    departmentTone(control.visualKey()),
                    visualKey(control, "navigation_13"), ItemStack.EMPTY,
                    accentFor(control.visualKey()), false, true);
        }
    }

    private void initArticleGrid() {
        // Shows at most six article cards, two columns by three rows; controls past the sixth get
        // no button.
        int count = Math.min(6, articleControls.size());
        for (int index = 0; index < count; index++) {
            UiControl control = articleControls.get(index);
            var bounds = ShopLayout.gridCard(index, count, 3);
            // Badge shows the owned count, e.g. "x12", and stays empty when owned is null or zero.
            String badge = stockBadge(control.owned());
            // The owned list uses the inventory tone for every card; catalog cards take their tone
            // from the page's visual key, not the card's.
            ShopUiTextures.Tone tone = presentation.kind().equals("shop_owned")
                    ? ShopUiTextures.Tone.INVENTORY : articleTone(presentation.visualKey());
            // item(control) adds an item stack only for ids in the minecraft namespace; other
            // cards show the icon alone.
            addControlButton(control, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                    control.label(), control.description(), badge, VelreLorShopButton.Kind.PRODUCT,
                    tone, visualKey(control, presentation.visualKey()),
                    item(control), accentFor(control.visualKey()), false, true);
        }
    }

    private void initTradeGrid() {
        // Keeps up to three distinct positive quantities in ascending order; e.g. presentation
        // quantities 64, 1, 16, 1, 0 give rows 1, 16 and 64.
        List<Integer> quantities = presentation.quantities().stream()
                .filter(value -> value != null && value > 0)
                .distinct()
                .sorted()
                .limit(3)
                .toList();
        // Without usable quantities in the presentation, the rows come from the offers themselves,
        // buy and sell pooled.
        if (quantities.isEmpty()) {
            quantities = Stream.concat(buyControls.stream(), sellControls.stream())
                    .map(UiControl::quantity)
                    .filter(value -> value != null && value > 0)
                    .distinct()
                    .sorted()
                    .limit(3)
                    .toList();
        }
        // Always three rows, with a buy slot on the left and a sell slot on the right; rows
        // without a quantity become disabled placeholders.
        for (int row = 0; row < 3; row++) {
            Integer amount = row < quantities.size() ? quantities.get(row) : null;
            // findTrade picks the first offer of exactly that quantity, or null when there is none
            // or the amount is null.
            addTradeSlot(0, row, amount, findTrade(buyControls, amount), true);
            addTradeSlot(1, row, amount, findTrade(sellControls, amount), false);
        }
    }

    private void addTradeSlot(int side, int row, Integer amount, UiControl control, boolean buying) {
        var bounds = ShopLayout.tradeCard(side, row);
        String verb = buying ? "ACHETER" : "VENDRE";
        ShopUiTextures.Tone tone = buying ? ShopUiTextures.Tone.BUY : ShopUiTextures.Tone.SELL;
        String icon = buying ? "loot_status_15" : "materials_06";
        int accent = buying ? GREEN : GOLD;
        // No quantity for this row: a disabled slot shows a dash instead of an amount.
        if (amount == null) {
            addDisabledSlot(bounds, verb + " —", "QUANTITÉ INDISPONIBLE", icon, tone, accent);
            return;
        }
        // A quantity exists but this side has no offer for it; the sell placeholder compares
        // current stock with the amount, e.g. "STOCK 3/16".
        if (control == null) {
            String detail = buying ? "OPTION INDISPONIBLE"
                    : "STOCK " + safeInt(presentation.owned()) + "/" + amount;
            addDisabledSlot(bounds, verb + " x" + amount, detail,
                    buying ? "utility_08" : "loot_status_14", tone, accent);
            return;
        }
        // A missing total price counts as 0 here, so such an offer can still be enabled.
        long total = control.totalPrice() == null ? 0L : control.totalPrice();
        // An unknown purse or stock never disables a slot. Example: purse 100 and total 150
        // disable a buy; owned 3 and amount 16 disable a sell.
        boolean enabled = buying
                ? presentation.purse() == null || total <= presentation.purse()
                : presentation.owned() == null || amount <= presentation.owned();
        String detail;
        // A disabled buy with a known purse shows the shortfall: total 150 against purse 100 gives
        // "MANQUE 50 Ém.".
        if (!enabled && buying && presentation.purse() != null) {
            detail = "MANQUE " + amount(Math.max(0L, total - presentation.purse())) + " Ém.";
        } else if (!enabled) {
            detail = "STOCK " + safeInt(presentation.owned()) + "/" + amount;
        } else {
            detail = (buying ? "COÛT " : "GAIN +") + amount(total) + " Ém.";
        }
        addControlButton(control, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
                verb + " x" + amount, detail, VelreLorShopButton.Kind.TRADE, tone, icon,
                ItemStack.EMPTY, accent, false, enabled);
    }

    /**
     * Trade card without an action, styled like a live trade on the same side but kept out of
     * actionButtons so no request can start from it.
     */
    private void addDisabledSlot(
            ShopLayout.Bounds bounds,
            String label,
            String detail,
            String icon,
            ShopUiTextures.Tone tone,
            int accent) {
        VelreLorShopButton button = new VelreLorShopButton(
                px(bounds.x()), py(bounds.y()), sw(bounds.width()), sh(bounds.height()),
                Component.literal(label), Component.literal(label), detail, "", VelreLorShopButton.Kind.TRADE,
                tone == ShopUiTextures.Tone.BUY
                        ? VelreLorShopButton.DetailStyle.BUY : VelreLorShopButton.DetailStyle.SELL,
                tone, ShopIconRegistry.icon(icon), ItemStack.EMPTY, scale, accent, false, null);
        button.setAvailable(false);
        addRenderableWidget(button);
        describedButtons.add(button);
    }

    private void initPager() {
        // Pager buttons exist only on the two paged views.
        if (!presentation.kind().equals("shop_category")
                && !presentation.kind().equals("shop_owned")) {
            return;
        }
        if (previousControl != null) {
            addControlButton(previousControl, 84, 264, 32, 24,
                    "", "Page précédente", VelreLorShopButton.Kind.ICON,
                    ShopUiTextures.Tone.INFO, "navigation_05", ItemStack.EMPTY, CYAN, false, true);
        } else {
            // On the first or last page a disabled arrow keeps the spot and narrates which end was
            // reached.
            addDisabledPager(84, "navigation_05", "Première page");
        }
        if (nextControl != null) {
            addControlButton(nextControl, 232, 264, 32, 24,
                    "", "Page suivante", VelreLorShopButton.Kind.ICON,
                    ShopUiTextures.Tone.INFO, "navigation_04", ItemStack.EMPTY, CYAN, false, true);
        } else {
            addDisabledPager(232, "navigation_04", "Dernière page");
        }
    }

    /**
     * The arrow has no visible label, so its narration is the only text it carries.
     */
    private void addDisabledPager(int x, String icon, String narration) {
        VelreLorShopButton button = new VelreLorShopButton(
                px(x), py(264), sw(32), sh(24), Component.empty(), Component.literal(narration), "", "", VelreLorShopButton.Kind.ICON,
                VelreLorShopButton.DetailStyle.MUTED, ShopUiTextures.Tone.NEUTRAL,
                ShopIconRegistry.icon(icon), ItemStack.EMPTY, scale, MUTED, false, null);
        button.setAvailable(false);
        addRenderableWidget(button);
        describedButtons.add(button);
    }

    private void initEconomyRail() {
        // The left rail is built from the definition's navigation controls, whatever the
        // presentation kind.
        List<UiControl> controls = definition.navigation();
        if (controls.isEmpty()) {
            return;
        }
        for (int index = 0; index < controls.size(); index++) {
            UiControl control = controls.get(index);
            var placement = UiLayout.verticalRailPlacement(index, controls.size(), 24, 270, 16, 42);
            // A blank visual key picks an icon from the control's label through ShopIconRegistry.
            String key = control.visualKey().isBlank()
                    ? ShopIconRegistry.navigationFallback(control.label()) : control.visualKey();
            var button = new VelreLorRailButton(
                    px(20), py(placement.y()), sw(40), sh(placement.height()),
                    Component.literal(stripLegacy(control.label())),
                    Component.literal(stripLegacy(control.description())),
                    ShopIconRegistry.icon(key), 128, 128, control.selected(),
                    control.selected() ? GOLD : CYAN, TEXT_SCALE, scale, () -> activate(control));
            // Rail buttons built during a pending request, for example after a resize, start
            // inactive.
            button.active = !screenPending;
            navigationButtons.put(control.id(), addRenderableWidget(button));
        }
    }

    /**
     * Same as the full overload with an empty badge.
     */
    private VelreLorShopButton addControlButton(
            UiControl control,
            int x,
            int y,
            int width,
            int height,
            String label,
            String secondary,
            VelreLorShopButton.Kind kind,
            ShopUiTextures.Tone tone,
            String iconKey,
            ItemStack item,
            int accent,
            boolean selected,
            boolean enabled) {
        return addControlButton(control, x, y, width, height, label, secondary, "",
                kind, tone, iconKey, item, accent, selected, enabled);
    }

    private VelreLorShopButton addControlButton(
            UiControl control,
            int x,
            int y,
            int width,
            int height,
            String label,
            String secondary,
            String badge,
            VelreLorShopButton.Kind kind,
            ShopUiTextures.Tone tone,
            String iconKey,
            ItemStack item,
            int accent,
            boolean selected,
            boolean enabled) {
        // Narration uses the visible label, or the control's own label when the visible one is
        // blank, as for the label-less pager arrows.
        String narration = stripLegacy(control.label());
        String visibleLabel = stripLegacy(label);
        if (!visibleLabel.isBlank()) {
            narration = visibleLabel;
        }
        // Detail style follows the kind: product cards switch between inventory and market styles
        // by view, trade cards by buy or sell tone.
        VelreLorShopButton.DetailStyle style = switch (kind) {
            case PRODUCT -> presentation.kind().equals("shop_owned")
                    ? VelreLorShopButton.DetailStyle.INVENTORY
                    : VelreLorShopButton.DetailStyle.MARKET;
            case TRADE -> tone == ShopUiTextures.Tone.BUY
                    ? VelreLorShopButton.DetailStyle.BUY : VelreLorShopButton.DetailStyle.SELL;
            default -> VelreLorShopButton.DetailStyle.MUTED;
        };
        var button = new VelreLorShopButton(
                px(x), py(y), sw(width), sh(height), Component.literal(stripLegacy(label)),
                Component.literal(narration), stripLegacy(secondary), badge, kind, style, tone,
                ShopIconRegistry.icon(iconKey), item, scale, accent, selected,
                () -> activate(control));
        button.setAvailable(enabled);
        // Re-applies the pending state so that buttons rebuilt by init while a request is open
        // stay locked, with the requesting button marked.
        button.setScreenPending(screenPending, pendingRequests.containsKey(control.id()));
        // Only buttons still active after setAvailable and setScreenPending are considered, so
        // disabled tabs or cards are not picked as focus targets.
        if (firstTabButton == null && kind == VelreLorShopButton.Kind.TAB && button.active) {
            firstTabButton = button;
        }
        if (firstContentButton == null && (kind == VelreLorShopButton.Kind.CARD
                || kind == VelreLorShopButton.Kind.PRODUCT
                || kind == VelreLorShopButton.Kind.TRADE)
                && button.active) {
            firstContentButton = button;
        }
        // Registers both as a widget and under the control id, so activate and acceptResult can
        // reach it.
        actionButtons.put(control.id(), addRenderableWidget(button));
        describedButtons.add(button);
        return button;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Draw order matters: backdrop, frame, logo and chrome first, then the article hero or
        // empty state, then the widgets through super, and the status line last so it sits on top.
        graphics.fill(0, 0, width, height, 0xB5000000);
        // Maps the full 400 by 300 texture onto the scaled panel size.
        graphics.blit(RenderPipelines.GUI_TEXTURED, FRAME, panelX, panelY, 0, 0, sw(400), sh(300), 400, 300, 400, 300);
        // The logo source is 543 by 181 pixels, shown at 180 by 60 design units.
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, px(136), py(20), 0, 0, sw(180), sh(60), 543, 181, 543, 181);
        renderChrome(graphics);
        if (presentation.kind().equals("shop_article")) {
            renderArticleHero(graphics);
        }
        if (presentation.kind().equals("shop_owned") && articleControls.isEmpty()) {
            renderOwnedEmptyState(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        renderStatus(graphics);
    }

    private void renderChrome(GuiGraphicsExtractor graphics) {
        // Accent color comes from the page's visual key prefix; see accentFor.
        int accent = accentFor(presentation.visualKey());
        ShopUiTextures.panel(graphics, ShopUiTextures.PANEL_500, px(82), py(84), sw(284), sh(180));
        graphics.fill(px(86), py(122), px(224), py(253), 0x220A1119);
        graphics.fill(px(226), py(122), px(362), py(253), 0x190A1119);
        ShopUiTextures.premiumButton(graphics, ShopUiTextures.Tone.NEUTRAL, false, false,
                false, px(88), py(88), sw(274), sh(32));
        // Thin accent line using the accent's RGB with alpha 0x90.
        graphics.fill(px(94), py(90), px(356), py(91), (accent & 0x00FFFFFF) | 0x90000000);
        graphics.fill(px(88), py(143), px(362), py(145), 0x70434B56);
        graphics.fill(px(88), py(253), px(362), py(254), 0x70434B56);
        // Article pages draw their own header in renderArticleHero, so title, breadcrumb and
        // balances are skipped here.
        if (!presentation.kind().equals("shop_article")) {
            renderIcon(graphics, presentation.visualKey().isBlank()
                    ? "navigation_09" : presentation.visualKey(), 95, 94, 20);
            drawText(graphics, screenTitle(), 122, 92, 232, .78f, accent, true);
            drawText(graphics, breadcrumb(), 122, 103, 232, .40f, MUTED, false);
            renderBalanceMetrics(graphics, 122, 356, 112, .36f);
        }
    }

    private void renderOwnedEmptyState(GuiGraphicsExtractor graphics) {
        // Two fixed cards shown only when the owned view has no articles: one says nothing is
        // resellable, the other points to the catalogue.
        var empty = ShopLayout.emptyStateCard(0);
        var catalogue = ShopLayout.emptyStateCard(1);
        ShopUiTextures.premiumButton(graphics, ShopUiTextures.Tone.INVENTORY, false, false,
                false, px(empty.x()), py(empty.y()), sw(empty.width()), sh(empty.height()));
        ShopUiTextures.premiumButton(graphics, ShopUiTextures.Tone.PRIMARY, false, false,
                false, px(catalogue.x()), py(catalogue.y()), sw(catalogue.width()), sh(catalogue.height()));
        // Icons and text sit at fixed offsets from each card's design bounds.
        renderIcon(graphics, "loot_status_14", empty.x() + 8, empty.y() + 10, 28);
        drawText(graphics, "AUCUN OBJET", empty.x() + 41, empty.y() + 9, 80, .59f, TEXT, true);
        drawText(graphics, "REVENDABLE", empty.x() + 41, empty.y() + 21, 80, .52f, PURPLE, true);
        drawText(graphics, "STOCK COMPATIBLE VIDE", empty.x() + 41, empty.y() + 33, 80, .35f, MUTED, false);
        renderIcon(graphics, "navigation_11", catalogue.x() + 8, catalogue.y() + 10, 28);
        drawText(graphics, "OUVRE LE", catalogue.x() + 41, catalogue.y() + 9, 80, .59f, TEXT, true);
        drawText(graphics, "CATALOGUE", catalogue.x() + 41, catalogue.y() + 21, 80, .52f, CYAN, true);
        drawText(graphics, "ACHÈTE PUIS REVENDS", catalogue.x() + 41, catalogue.y() + 33, 80, .35f, MUTED, false);
    }

    private void renderArticleHero(GuiGraphicsExtractor graphics) {
        // Icon choice: the visual key's icon when the registry has one, else the item of the first
        // offer with a vanilla item id, else nothing.
        String visualKey = presentation.visualKey().isBlank()
                ? "navigation_16" : presentation.visualKey();
        ItemStack exact = articleItem();
        if (ShopIconRegistry.icon(visualKey) != null) {
            renderIcon(graphics, visualKey, 95, 93, 23);
        } else if (!exact.isEmpty()) {
            renderItem(graphics, exact, 95, 93, 23);
        }
        drawText(graphics, stripLegacy(definition.title()).toUpperCase(Locale.ROOT),
                122, 91, 232, .76f, accentFor(presentation.visualKey()), true);
        // Arguments after the label are x, width and then y: this chip sits at x 122, is 70 units
        // wide, at y 102.
        renderMetricChip(graphics, "loot_status_14",
                "x" + safeInt(presentation.owned()) + " STOCK", 122, 70, 102, CYAN);
        renderMetricChip(graphics, "loot_status_15",
                presentation.buyPrice() == null ? "ACHAT —"
                        : amount(presentation.buyPrice()) + " Ém./u", 194, 79, 102, GREEN);
        renderMetricChip(graphics, "materials_06",
                presentation.sellPrice() == null ? "RACHAT —"
                        : "+" + amount(presentation.sellPrice()) + " Ém./u", 275, 81, 102, GOLD);
        renderBalanceMetrics(graphics, 122, 356, 113, .34f);
        // Lane headers count offers that are affordable or in stock, out of the three slots.
        renderTradeLaneHeader(graphics, 0, "ACHETER", availableTradeCount(buyControls, true), GREEN);
        renderTradeLaneHeader(graphics, 1, "VENDRE", availableTradeCount(sellControls, false), GOLD);
    }

    /**
     * Draws a 9-unit-high dark strip with a 1-unit colored top edge, an icon and text; note the x,
     * width, y parameter order.
     */
    private void renderMetricChip(GuiGraphicsExtractor graphics, String icon,
            String label, int x, int width, int y, int color) {
        graphics.fill(px(x), py(y), px(x + width), py(y + 9), 0xB0070B10);
        graphics.fill(px(x), py(y), px(x + width), py(y + 1), 0xB0000000 | (color & 0x00FFFFFF));
        renderIcon(graphics, icon, x + 2, y + 1, 7);
        drawText(graphics, label, x + 11, y + 2, width - 13, .34f, color, true);
    }

    private void renderTradeLaneHeader(GuiGraphicsExtractor graphics, int side, String label,
            int available, int color) {
        // Lanes line up with the trade columns and tabs: side 0 spans 90 to 219, side 1 spans 229
        // to 358.
        int left = 90 + side * 139;
        int right = left + 129;
        graphics.fill(px(left), py(145), px(right), py(147), 0xA0000000 | (color & 0x00FFFFFF));
        // Reads e.g. "ACHETER • 2/3 DISPO".
        drawCenteredText(graphics, label + " • " + available + "/3 DISPO",
                left, right, 149, .40f, color);
    }

    /**
     * Status priority: a result message first, else the hovered or focused description, else the
     * view's default summary.
     */
    private void renderStatus(GuiGraphicsExtractor graphics) {
        boolean paged = isPagedView();
        if (paged) {
            renderPageProgress(graphics);
        }
        Component visibleResult = visibleResultMessage();
        final String text;
        final int color;
        if (!visibleResult.getString().isBlank()) {
            // A pending message is replaced by the watchdog text once the request has waited 8 or
            // 30 seconds.
            text = pendingWatchdogText(visibleResult.getString());
            color = pendingWatchdogColor(resultColor);
        } else {
            Optional<Component> hovered = hoveredDescription();
            if (hovered.isPresent()) {
                text = hovered.get().getString();
                color = TEXT;
            } else {
                text = defaultStatus();
                color = MUTED;
            }
        }
        // Paged views without a result split the line into the page label in 90–148 and the text
        // in 154–358; otherwise the text spans 90–358.
        if (visibleResult.getString().isBlank() && paged) {
            drawCenteredText(graphics, pageLabel(), 90, 148, 258, .43f, accentFor(presentation.visualKey()));
            drawCenteredText(graphics, text, 154, 358, 258, .42f, color);
        } else {
            drawCenteredText(graphics, text, 90, 358, 258, .45f, color);
        }
    }

    private void renderPageProgress(GuiGraphicsExtractor graphics) {
        // The page is kept between 1 and pageCount before the progress width is computed.
        int pageCount = safePage(presentation.pageCount());
        int page = Math.min(safePage(presentation.page()), pageCount);
        int progress = ShopLayout.pageProgressWidth(page, pageCount);
        // Track runs from 90 to 148 and is filled from the left with the width pageProgressWidth
        // returns.
        graphics.fill(px(90), py(254), px(148), py(256), 0xC329313A);
        graphics.fill(px(90), py(254), px(90 + progress), py(256), accentFor(presentation.visualKey()));
    }

    private String pageLabel() {
        return "PAGE " + safePage(presentation.page()) + "/" + safePage(presentation.pageCount());
    }

    private boolean isPagedView() {
        return presentation.kind().equals("shop_category")
                || presentation.kind().equals("shop_owned");
    }

    /**
     * Summary shown when nothing else fills the status line; counts go through safeInt, so a
     * missing count reads 0.
     */
    private String defaultStatus() {
        return switch (presentation.kind()) {
            // "8 RAYONS" is fixed text and is not counted from the department controls.
            case "shop_departments" -> safeInt(presentation.itemCount())
                    + " ARTICLES • 8 RAYONS • PRIX FIXES";
            case "shop_category" -> safeInt(presentation.itemCount())
                    + " ARTICLES • ACHAT + VENTE";
            case "shop_owned" -> safeInt(presentation.ownedTypes())
                    + " TYPES • VALEUR +" + amount(presentation.ownedValue() == null ? 0L
                    : presentation.ownedValue()) + " Ém.";
            case "shop_article" -> "CHOISIS UNE QUANTITÉ • PRIX ET STOCK VÉRIFIÉS";
            default -> "BOUTIQUE DU SERVEUR";
        };
    }

    private Component visibleResultMessage() {
        // Expiry is checked lazily while rendering; 0 and Long.MAX_VALUE never expire.
        if (resultMessageExpiresAt > 0L && resultMessageExpiresAt != Long.MAX_VALUE
                && System.currentTimeMillis() >= resultMessageExpiresAt) {
            resultMessage = Component.empty();
            resultMessageExpiresAt = 0L;
        }
        return resultMessage;
    }

    private String pendingWatchdogText(String current) {
        // Applies only while a request is pending with a start time set; a stale result sets the
        // start to 0, which stops the escalation.
        if (!screenPending || pendingSinceMillis <= 0L) {
            return current;
        }
        long elapsed = System.currentTimeMillis() - pendingSinceMillis;
        // After 30 seconds the text asks the player to close and reopen, after 8 it says the check
        // is still running; both keep the pending action label.
        if (elapsed >= 30_000L) {
            return pendingContext + " • ÉTAT À REVÉRIFIER • FERME ET ROUVRE";
        }
        if (elapsed >= 8_000L) {
            return pendingContext + " • TOUJOURS EN VÉRIFICATION • NE RELANCE PAS";
        }
        return current;
    }

    /**
     * Color for the same stages: red after 30 seconds, gold after 8, otherwise unchanged.
     */
    private int pendingWatchdogColor(int current) {
        if (!screenPending || pendingSinceMillis <= 0L) {
            return current;
        }
        long elapsed = System.currentTimeMillis() - pendingSinceMillis;
        if (elapsed >= 30_000L) {
            return RED;
        }
        if (elapsed >= 8_000L) {
            return GOLD;
        }
        return current;
    }

    /**
     * Stays visible until another status replaces it.
     */
    private void setPersistentStatus(String message, int color) {
        resultMessage = Component.literal(message);
        resultColor = color;
        resultMessageExpiresAt = Long.MAX_VALUE;
    }

    /**
     * Cleared by visibleResultMessage 4.5 seconds later.
     */
    private void setTransientStatus(String message, int color) {
        resultMessage = Component.literal(message);
        resultColor = color;
        resultMessageExpiresAt = System.currentTimeMillis() + TRANSIENT_STATUS_MILLIS;
    }

    /**
     * Header title: fixed for the departments and owned views, otherwise the uppercased definition
     * title.
     */
    private String screenTitle() {
        return switch (presentation.kind()) {
            case "shop_departments" -> "COMPTOIR OBSIDIEN";
            case "shop_owned" -> "MES OBJETS REVENDABLES";
            default -> stripLegacy(definition.title()).toUpperCase(Locale.ROOT);
        };
    }

    private String breadcrumb() {
        return switch (presentation.kind()) {
            case "shop_departments" -> "BOUTIQUE • CATALOGUE SERVEUR";
            case "shop_category" -> "BOUTIQUE › RAYON • " + safeInt(presentation.itemCount())
                    + " ARTICLES";
            case "shop_owned" -> "BOUTIQUE › INVENTAIRE • RACHAT IMMÉDIAT";
            case "shop_article" -> "BOUTIQUE › ARTICLE › ACHAT + VENTE";
            default -> "BOUTIQUE DU SERVEUR";
        };
    }

    /**
     * Detail under the catalogue tab, e.g. "rayon • 42 articles" inside a department or article
     * page.
     */
    private String catalogueTabDetail() {
        if (presentation.kind().equals("shop_category") || presentation.kind().equals("shop_article")) {
            return "rayon • " + safeInt(presentation.itemCount()) + " articles";
        }
        return safeInt(presentation.itemCount()) + " articles";
    }

    private String ownedTabDetail() {
        return safeInt(presentation.ownedTypes()) + " revendables";
    }

    /**
     * Splits the span into three segments with 2-unit gaps; for 122 to 356, segmentWidth = (234 -
     * 4) / 3 = 76, giving 122–198, 200–276 and 278–356, the last taking any remainder.
     */
    private void renderBalanceMetrics(GuiGraphicsExtractor graphics, int left, int right,
            int y, float preferredScale) {
        int gap = 2;
        int segmentWidth = Math.max(1, (right - left - gap * 2) / 3);
        // Fortune is purse plus bank, clamped at Long.MAX_VALUE, and shows a dash when either one
        // is unknown.
        Long fortune = presentation.purse() == null || presentation.bank() == null ? null
                : saturatingAdd(presentation.purse(), presentation.bank());
        drawBalanceMetric(graphics, left, left + segmentWidth, y, preferredScale,
                "materials_06", "BOURSE", presentation.purse(), GREEN);
        int bankLeft = left + segmentWidth + gap;
        drawBalanceMetric(graphics, bankLeft, bankLeft + segmentWidth, y, preferredScale,
                "navigation_08", "COFFRE", presentation.bank(), CYAN);
        int fortuneLeft = bankLeft + segmentWidth + gap;
        drawBalanceMetric(graphics, fortuneLeft, right, y, preferredScale,
                "utility_14", "FORTUNE", fortune, GOLD);
    }

    private void drawBalanceMetric(
            GuiGraphicsExtractor graphics,
            int left,
            int right,
            int y,
            float preferredScale,
            String icon,
            String label,
            Long value,
            int valueColor) {
        // Values use the compact form, e.g. 1 250 000 shows as "1,3M Ém.".
        String valueText = value == null ? "—" : compactAmount(value) + " Ém.";
        int iconSize = 7;
        int iconGap = 2;
        int textGap = 2;
        // Natural width of label and value in font pixels; fittedScale shrinks the text to fit the
        // segment, never below 0.28 and never above the preferred scale.
        int textNaturalWidth = font.width(label) + font.width(valueText) + textGap;
        int availableTextWidth = Math.max(1, right - left - iconSize - iconGap);
        float fittedScale = Math.max(0.28f, Math.min(preferredScale,
                (float) availableTextWidth / Math.max(1, Math.round(textNaturalWidth * TEXT_SCALE))));
        int labelWidth = Math.round(font.width(label) * fittedScale * TEXT_SCALE);
        int valueWidth = Math.round(font.width(valueText) * fittedScale * TEXT_SCALE);
        int groupWidth = iconSize + iconGap + labelWidth + textGap + valueWidth;
        // Icon, label and value are centred as one group; when they overflow, the group starts at
        // the left edge and drawText shortens each part.
        int groupX = left + Math.max(0, (right - left - groupWidth) / 2);
        renderIcon(graphics, icon, groupX, y - 1, iconSize);
        int textX = groupX + iconSize + iconGap;
        drawText(graphics, label, textX, y, Math.max(1, right - textX),
                fittedScale, MUTED, false);
        drawText(graphics, valueText, textX + labelWidth + textGap, y,
                Math.max(1, right - textX - labelWidth - textGap),
                fittedScale, valueColor, true);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // Scrolling up goes to the previous page and down to the next; with no such control or a
        // pending request, the event passes to the superclass.
        if (verticalAmount > 0 && activatePager(previousControl)) {
            return true;
        }
        if (verticalAmount < 0 && activatePager(nextControl)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Page Up, Page Down and Backspace trigger the previous, next and back controls, with the
        // same fallthrough when nothing is sent.
        if (event.key() == GLFW.GLFW_KEY_PAGE_UP && activatePager(previousControl)) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN && activatePager(nextControl)) {
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE && activatePager(backControl)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closes by setting no screen on the client gui.
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * Below the minimum viewport the panel no longer fits at MIN_RENDER_SCALE, so the definition
     * is reopened in VelreLorScreen. While a request is pending the swap is skipped, because a new
     * screen would start without this screen's pendingRequests.
     */
    @Override
    public void resize(int width, int height) {
        if (!screenPending && !supportsViewport(width, height) && minecraft != null) {
            minecraft.gui.setScreen(new VelreLorScreen(definition, connection));
            return;
        }
        super.resize(width, height);
    }

    /**
     * Results are matched by request id against pendingRequests values; a result for no open
     * request is ignored.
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
        String status = result.status().toLowerCase(Locale.ROOT);
        // "accepted" keeps the request open and only changes the status, still without expiry.
        if (status.equals("accepted")) {
            setPersistentStatus(pendingContext + " • TRAITEMENT SERVEUR…", CYAN);
            announceStatus();
            return;
        }
        // "stale" ends the request but keeps screenPending true, so every action and rail button
        // stays locked and only close remains; the watchdog start is reset so its warnings do not
        // override this message.
        if (status.equals("stale")) {
            pendingRequests.remove(controlId);
            screenPending = true;
            pendingSinceMillis = 0L;
            String resultText = stripLegacy(result.message()).strip();
            setPersistentStatus(resultText.isBlank()
                    ? "CE MENU A EXPIRÉ • FERME ET ROUVRE LA BOUTIQUE"
                    : resultText, RED);
            actionButtons.values().forEach(button -> button.setScreenPending(true, false));
            navigationButtons.values().forEach(button -> button.active = false);
            if (closeButton != null) {
                setInitialFocus(closeButton);
            }
            announceStatus();
            return;
        }
        // Any other status ends the request and unlocks the screen; only "ok" and "success" count
        // as success, in any letter case since status was lowercased.
        pendingRequests.remove(controlId);
        screenPending = false;
        pendingSinceMillis = 0L;
        boolean successful = status.equals("ok") || status.equals("success");
        String resultText = stripLegacy(result.message()).strip();
        // An empty server message falls back to a built text, e.g. a confirmed buy reads "ACHAT
        // x16 • 320 Ém. • CONFIRMÉE".
        setTransientStatus(resultText.isBlank()
                ? successful
                        ? (pendingContext.isBlank() ? "ACTION RÉUSSIE"
                                : pendingContext + " • CONFIRMÉE")
                        : "ACTION NON EXÉCUTÉE • RÉESSAIE"
                : resultText, successful ? GREEN : RED);
        // Cleared only after the message is built, because the fallback text above still reads it.
        pendingContext = "";
        actionButtons.values().forEach(button -> button.setScreenPending(false, false));
        navigationButtons.values().forEach(button -> button.active = true);
        // The close button is not in actionButtons, so it is reset on its own.
        if (closeButton != null) {
            closeButton.setScreenPending(false, false);
        }
        announceStatus();
    }

    /**
     * Returns false without sending when any request is pending or this control already has one.
     */
    private boolean activate(UiControl control) {
        if (screenPending || pendingRequests.containsKey(control.id())) {
            return false;
        }
        // The connection returns a request id when it sent the request and empty otherwise; an
        // empty result leaves the screen unlocked.
        Optional<String> requestId = connection.activate(definition, control);
        if (requestId.isEmpty()) {
            setTransientStatus("ACTION INDISPONIBLE • UTILISE L’INTERFACE SERVEUR", RED);
            announceStatus();
            return false;
        }
        // Recorded before locking so acceptResult can match the reply to this control.
        pendingRequests.put(control.id(), requestId.get());
        screenPending = true;
        pendingContext = actionContext(control);
        pendingSinceMillis = System.currentTimeMillis();
        setPersistentStatus(pendingContext + (isTrade(control)
                ? " • VALIDATION SÉCURISÉE…" : " • CHARGEMENT…"), CYAN);
        // Every action button is locked, with only the activated one marked as the requester.
        actionButtons.forEach((currentId, button) ->
                button.setScreenPending(true, currentId.equals(control.id())));
        navigationButtons.values().forEach(button -> button.active = false);
        announceStatus();
        return true;
    }

    /**
     * Builds the pending label: a buy of 16 costing 320 gives "ACHAT x16 • 320 Ém."; other roles
     * use the uppercased first line of the control label, e.g. "OUVERTURE OUTILS".
     */
    private String actionContext(UiControl control) {
        if (control.role().equals("buy")) {
            return "ACHAT x" + safeInt(control.quantity()) + (control.totalPrice() == null
                    ? "" : " • " + amount(control.totalPrice()) + " Ém.");
        }
        if (control.role().equals("sell")) {
            return "VENTE x" + safeInt(control.quantity()) + (control.totalPrice() == null
                    ? "" : " • +" + amount(control.totalPrice()) + " Ém.");
        }
        String label = firstLine(stripLegacy(control.label())).toUpperCase(Locale.ROOT);
        return label.isBlank() ? "OUVERTURE" : "OUVERTURE " + label;
    }

    /**
     * Shared by the scroll and key shortcuts; a null control or pending screen returns false so
     * the input falls through.
     */
    private boolean activatePager(UiControl control) {
        return control != null && !screenPending && activate(control);
    }

    /**
     * Speaks the current status through the narrator at once; blank messages are not spoken.
     */
    private void announceStatus() {
        if (minecraft != null && !resultMessage.getString().isBlank()) {
            minecraft.getNarrator().saySystemNow(resultMessage);
        }
    }

    @Override
    protected void setInitialFocus() {
        if (firstContentButton != null && firstContentButton.active) {
            setInitialFocus(firstContentButton);
        } else if (firstTabButton != null && firstTabButton.active) {
            setInitialFocus(firstTabButton);
        } else if (closeButton != null && closeButton.active) {
            setInitialFocus(closeButton);
        } else {
            super.setInitialFocus();
        }
    }

    @Override
    public Component getNarrationMessage() {
        // Same owned-view rule as initViewTabs, recomputed from the controls.
        String view = isOwnedView() ? "Vue Mes objets sélectionnée" : "Vue Catalogue sélectionnée";
        String context = switch (presentation.kind()) {
            case "shop_departments" -> ". 8 rayons disponibles";
            // Reads e.g. ". Page 2 sur 5. 6 articles affichés", counting the article controls
            // received.
            case "shop_category" -> ". Page " + safePage(presentation.page()) + " sur "
                    + safePage(presentation.pageCount()) + ". "
                    + articleControls.size() + " articles affichés";
            case "shop_owned" -> ". Page " + safePage(presentation.page()) + " sur "
                    + safePage(presentation.pageCount())
                    + (articleControls.isEmpty()
                    ? ". Aucun objet revendable. Le catalogue reste disponible"
                    : ". " + articleControls.size() + " objets revendables affichés");
            case "shop_article" -> ". Possédé " + safeInt(presentation.owned())
                    + ". " + availableTradeCount(buyControls, true)
                    + " options d’achat disponibles et "
                    + availableTradeCount(sellControls, false)
                    + " options de vente disponibles";
            default -> "";
        };
        return Component.literal(screenTitle() + ". " + view + context);
    }

    /**
     * Four passes in priority order: hovered shop button, hovered rail button, focused shop
     * button, focused rail button; blank descriptions are skipped so the next source can show.
     */
    private Optional<Component> hoveredDescription() {
        Optional<Component> hoveredAction = describedButtons.stream()
                .filter(AbstractWidget::isHovered)
                .map(VelreLorShopButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
        if (hoveredAction.isPresent()) {
            return hoveredAction;
        }
        Optional<Component> hoveredNavigation = navigationButtons.values().stream()
                .filter(AbstractWidget::isHovered)
                .map(VelreLorRailButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
        if (hoveredNavigation.isPresent()) {
            return hoveredNavigation;
        }
        Optional<Component> focusedAction = describedButtons.stream()
                .filter(AbstractWidget::isFocused)
                .map(VelreLorShopButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
        if (focusedAction.isPresent()) {
            return focusedAction;
        }
        return navigationButtons.values().stream()
                .filter(AbstractWidget::isFocused)
                .map(VelreLorRailButton::description)
                .filter(description -> !description.getString().isBlank())
                .findFirst();
    }

    /**
     * Counts offers with both price and quantity set that the player can afford when buying or
     * stocks when selling; an unknown purse or stock counts as enough. Example: purse 100 and buy
     * totals 50, 200 and 400 give 1.
     */
    private int availableTradeCount(List<UiControl> controls, boolean buying) {
        int count = 0;
        for (UiControl control : controls) {
            if (control.totalPrice() != null && control.quantity() != null
                    && (!buying || presentation.purse() == null
                    || control.totalPrice() <= presentation.purse())
                    && (buying || presentation.owned() == null
                    || control.quantity() <= presentation.owned())) {
                count++;
            }
        }
        return count;
    }

    /**
     * First control with the role in server order, or null.
     */
    private UiControl firstRole(String role) {
        return definition.controls().stream()
                .filter(control -> control.role().equals(role))
                .findFirst()
                .orElse(null);
    }

    private boolean isOwnedView() {
        UiControl catalog = firstRole("catalog_view");
        UiControl owned = firstRole("owned_view");
        return presentation.kind().equals("shop_owned")
                || presentation.kind().equals("shop_article")
                && catalog != null && owned == null;
    }

    /**
     * A null quantity means the row has no amount, so there is no offer to find.
     */
    private static UiControl findTrade(List<UiControl> controls, Integer quantity) {
        if (quantity == null) {
            return null;
        }
        return controls.stream()
                .filter(control -> quantity.equals(control.quantity()))
                .findFirst()
                .orElse(null);
    }

    /**
     * First non-empty item among buy offers then sell offers, used for the hero icon.
     */
    private ItemStack articleItem() {
        return Stream.concat(buyControls.stream(), sellControls.stream())
                .map(this::item)
                .filter(stack -> !stack.isEmpty())
                .findFirst()
                .orElse(ItemStack.EMPTY);
    }

    /**
     * Only ids in the minecraft namespace are looked up; blank, unparsable, other-namespace or
     * unregistered ids give an empty stack.
     */
    private ItemStack item(UiControl control) {
        if (control.itemId().isBlank()) {
            return ItemStack.EMPTY;
        }
        Identifier id = Identifier.tryParse(control.itemId());
        if (id == null || !id.getNamespace().equals("minecraft")) {
            return ItemStack.EMPTY;
        }
        return BuiltInRegistries.ITEM.getOptional(id)
                .map(ItemStack::new)
                .orElse(ItemStack.EMPTY);
    }

    private void renderItem(GuiGraphicsExtractor graphics, ItemStack stack, int x, int y, int size) {
        // Items render at 16 pixels, so the pose is scaled: size 23 at scale 1.5 gives sw 35 (34.5
        // rounded), divided by 16 ≈ 2.19.
        float itemScale = sw(size) / 16.0f;
        graphics.pose().pushMatrix();
        graphics.pose().translate(px(x), py(y));
        graphics.pose().scale(itemScale, itemScale);
        graphics.item(stack, 0, 0);
        graphics.pose().popMatrix();
    }

    private void renderIcon(GuiGraphicsExtractor graphics, String key, int x, int y, int size) {
        // Unknown keys draw nothing; icon textures are read as 128 by 128.
        Identifier icon = ShopIconRegistry.icon(key);
        if (icon == null) {
            return;
        }
        graphics.blit(RenderPipelines.GUI_TEXTURED, icon, px(x), py(y), 0, 0,
                sw(size), sh(size), 128, 128, 128, 128);
    }

    private void drawText(
            GuiGraphicsExtractor graphics,
            String raw,
            int x,
            int y,
            int maxWidth,
            float preferredScale,
            int color,
            boolean shadow) {
        // maxWidth is in design units; the font is drawn at screen scale times preferred scale
        // times TEXT_SCALE.
        float effectiveTextScale = preferredScale * TEXT_SCALE;
        // Shortened with the text scale alone, since the screen scale applies equally to the width
        // and the text.
        String text = ellipsize(raw, maxWidth, effectiveTextScale);
        float textScale = scale * effectiveTextScale;
        graphics.pose().pushMatrix();
        graphics.pose().translate(px(x), py(y));
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    private void drawCenteredText(GuiGraphicsExtractor graphics, String raw, int left, int right,
            int y, float preferredScale, int color) {
        float effectiveTextScale = preferredScale * TEXT_SCALE;
        // Shortened first so centering uses the width actually drawn; logicalWidth converts font
        // pixels back to design units.
        String text = ellipsize(raw, right - left, effectiveTextScale);
        float logicalWidth = font.width(text) * effectiveTextScale;
        drawText(graphics, text, left + Math.max(0, Math.round((right - left - logicalWidth) / 2.0f)),
                y, right - left, preferredScale, color, false);
    }

    private String ellipsize(String raw, int designWidth, float textScale) {
        // Strips formatting codes and collapses all whitespace, newlines included, into single
        // spaces.
        String text = stripLegacy(raw).replace('\n', ' ').replaceAll("\\s+", " ").strip();
        // Converts design width to font pixels: 232 units at .78 × .9 = .702 allow floor(330.48) =
        // 330 pixels.
        int logicalWidth = Math.max(1, (int) Math.floor(designWidth / textScale));
        if (font.width(text) <= logicalWidth) {
            return text;
        }
        // Cuts to fit with room left for the ellipsis and drops trailing spaces before appending
        // it.
        return font.plainSubstrByWidth(text,
                Math.max(1, logicalWidth - font.width("…"))).stripTrailing() + "…";
    }

    /**
     * Fits 400 by 300 in the window with a 4-pixel margin per side, clamped between
     * MIN_RENDER_SCALE and 8; e.g. 854 by 480 gives min(846/400, 472/300) ≈ 1.573, a 629 by 472
     * panel at (112, 4).
     */
    private void computeLayout() {
        float availableX = Math.max(1, width - 8) / 400.0f;
        float availableY = Math.max(1, height - 8) / 300.0f;
        scale = Math.max(MIN_RENDER_SCALE, Math.min(8.0f, Math.min(availableX, availableY)));
        // Centred; below the minimum scale the panel can be larger than the window and the offset
        // negative.
        panelX = (width - sw(400)) / 2;
        panelY = (height - sh(300)) / 2;
    }

    /**
     * Design x to screen x; lengths are rounded separately by sw and sh.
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

    /**
     * With MIN_RENDER_SCALE 0.70 the window needs at least 288 by 218; resize swaps to
     * VelreLorScreen below that.
     */
    static boolean supportsViewport(int width, int height) {
        return width >= Math.ceil(400.0 * MIN_RENDER_SCALE) + 8.0
                && height >= Math.ceil(300.0 * MIN_RENDER_SCALE) + 8.0;
    }

    /**
     * Accent by visual key prefix; null, blank or unmatched keys give gold, and redstone and
     * alchemy share one orange.
     */
    private static int accentFor(String key) {
        String value = key == null ? "" : key;
        if (value.startsWith("food_")) {
            return GREEN;
        }
        if (value.startsWith("equipment_")) {
            return CYAN;
        }
        if (value.startsWith("redstone_")) {
            return 0xFFFF9C45;
        }
        if (value.startsWith("alchemy_")) {
            return 0xFFFF9C45;
        }
        if (value.startsWith("effects_")) {
            return PURPLE;
        }
        if (value.startsWith("blocks_")) {
            return 0xFFD78C52;
        }
        return GOLD;
    }

    /**
     * Department card tone by the same prefixes; unmatched keys use the sell tone.
     */
    private static ShopUiTextures.Tone departmentTone(String key) {
        String value = key == null ? "" : key;
        if (value.startsWith("food_")) {
            return ShopUiTextures.Tone.BUY;
        }
        if (value.startsWith("equipment_")) {
            return ShopUiTextures.Tone.INFO;
        }
        if (value.startsWith("redstone_")) {
            return ShopUiTextures.Tone.SELL;
        }
        if (value.startsWith("alchemy_") || value.startsWith("effects_")) {
            return ShopUiTextures.Tone.RARE;
        }
        return ShopUiTextures.Tone.SELL;
    }

    /**
     * Article card tone by prefix; unmatched keys use the primary tone.
     */
    private static ShopUiTextures.Tone articleTone(String key) {
        String value = key == null ? "" : key;
        if (value.startsWith("food_")) {
            return ShopUiTextures.Tone.BUY;
        }
        if (value.startsWith("equipment_")) {
            return ShopUiTextures.Tone.INFO;
        }
        if (value.startsWith("redstone_")) {
            return ShopUiTextures.Tone.PRIMARY;
        }
        if (value.startsWith("alchemy_") || value.startsWith("effects_")) {
            return ShopUiTextures.Tone.RARE;
        }
        return ShopUiTextures.Tone.PRIMARY;
    }

    /**
     * Order of choice: the control's own key, then the given fallback, then a key for the
     * control's role.
     */
    private static String visualKey(UiControl control, String fallback) {
        if (control != null && !control.visualKey().isBlank()) {
            return control.visualKey();
        }
        return fallback == null || fallback.isBlank()
                ? ShopIconRegistry.roleFallback(control == null ? "" : control.role()) : fallback;
    }

    private static boolean isTrade(UiControl control) {
        return control.role().equals("buy") || control.role().equals("sell");
    }

    /**
     * Sort key for offers; a missing quantity sorts last.
     */
    private static int quantity(UiControl control) {
        return control.quantity() == null ? Integer.MAX_VALUE : control.quantity();
    }

    /**
     * Null and negative values become 0.
     */
    private static int safeInt(Integer value) {
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Pages are 1-based; null or anything below 1 becomes 1.
     */
    private static int safePage(Integer value) {
        return value == null ? 1 : Math.max(1, value);
    }

    // Groups digits by thousands with spaces (e.g. 1234567 -> "1 234 567").
    private static String amount(long value) {
        // Negative values show as 0; grouping works from the right by reversing, inserting a space
        // after every three characters that are not the last, and reversing back.
        String digits = Long.toString(Math.max(0L, value));
        return new StringBuilder(digits)
                .reverse()
                .toString()
                .replaceAll("(.{3})(?=.)", "$1 ")
                .transform(valueWithSpaces -> new StringBuilder(valueWithSpaces)
                        .reverse()
                        .toString());
    }

    /**
     * Picks the largest unit that fits, up to trillions, with one rounded decimal; below 1 000 the
     * plain number is returned.
     */
    private static String compactAmount(long value) {
        long safe = Math.max(0L, value);
        if (safe >= 1_000_000_000_000L) {
            return compactUnit(safe, 1_000_000_000_000L, "B");
        }
        if (safe >= 1_000_000_000L) {
            return compactUnit(safe, 1_000_000_000L, "Md");
        }
        if (safe >= 1_000_000L) {
            return compactUnit(safe, 1_000_000L, "M");
        }
        if (safe >= 1_000L) {
            return compactUnit(safe, 1_000L, "k");
        }
        return Long.toString(safe);
    }

    private static String compactUnit(long value, long unit, String suffix) {
        long whole = value / unit;
        // Rounded tenths: 1 250 000 in millions gives (250 000 × 10 + 500 000) / 1 000 000 = 3, so
        // "1,3M".
        long tenth = ((value % unit) * 10L + unit / 2L) / unit;
        // Rounding can reach a whole unit: 1 960 000 gives tenth 10, carried into "2M".
        if (tenth == 10L) {
            whole++;
            tenth = 0L;
        }
        return whole + (tenth == 0L ? "" : "," + tenth) + suffix;
    }

    /**
     * Negatives count as 0; an overflowing sum is clamped to Long.MAX_VALUE.
     */
    private static long saturatingAdd(long left, long right) {
        try {
            return Math.addExact(Math.max(0L, left), Math.max(0L, right));
        } catch (ArithmeticException ignored) {
            return Long.MAX_VALUE;
        }
    }

    private static String stockBadge(Integer owned) {
        return owned == null || owned <= 0 ? "" : "x" + owned;
    }

    /**
     * First non-blank line, stripped; empty for null or blank input.
     */
    private static String firstLine(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.lines().map(String::strip).filter(line -> !line.isBlank())
                .findFirst().orElse("");
    }

    private static String stripLegacy(String value) {
        // Removes § codes for colors 0–9 and a–f, styles k–o, r and x, in either case; null
        // becomes empty.
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }
}
