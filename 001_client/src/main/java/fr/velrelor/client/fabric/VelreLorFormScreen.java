package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.FormField;
import fr.velrelor.client.protocol.OpenForm;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiLayout;
import fr.velrelor.client.protocol.UiResult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * Écran de formulaire : champs paginés, boutons de validation et de fermeture,
 * et rail de navigation lorsque la définition en fournit une.
 */
final class VelreLorFormScreen extends Screen {
    private static final int DESIGN_WIDTH = 400;
    private static final int DESIGN_HEIGHT = 300;
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/frame_main.png");
    private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/logo.png");

    private final OpenForm definition;
    private final VelreLorConnection connection;
    private final Map<String, EditBox> inputs = new LinkedHashMap<>();
    private final Map<String, VelreLorRailButton> navigationButtons = new LinkedHashMap<>();
    private final Map<String, String> navigationRequests = new LinkedHashMap<>();

    private float scale;
    private int panelX;
    private int panelY;
    private int contentLeft;
    private int contentWidth;
    private int titleY;
    private int instructionY;
    private int visibleInstructionLines;
    private int fieldsTop;
    private int fieldHeight;
    private int fieldRowHeight;
    private int fieldColumnGap;
    private int fieldsPerPage = 1;
    private int fieldPage;
    private int pageCount = 1;
    private int navigationY;
    private int navigationHeight;
    private int statusY;
    private int footerY;
    private int footerHeight;
    private List<FormattedCharSequence> instructionLines = List.of();
    private VelreLorButton submitButton;
    private VelreLorButton previousPageButton;
    private VelreLorButton nextPageButton;
    private String pendingRequest;
    private Component resultMessage = Component.empty();
    private int resultColor = -1;

    VelreLorFormScreen(OpenForm definition, VelreLorConnection connection) {
        super(Component.literal(stripLegacy(definition.title())));
        this.definition = definition;
        this.connection = connection;
    }

    @Override
    protected void init() {
        // init runs again on every resize, so typed values are copied out by field id before the
        // widgets are cleared and restored below.
        Map<String, String> retainedValues = new LinkedHashMap<>();
        inputs.forEach((id, input) -> retainedValues.put(id, input.getValue()));
        clearWidgets();
        inputs.clear();
        navigationButtons.clear();

        // computeLayout must run first because px/sw/py/sh read scale and the panel origin it
        // sets.
        computeLayout();
        contentLeft = px(78);
        contentWidth = Math.max(120, sw(280));
        // The instruction is wrapped before computeFormLayout, which sizes the instruction block
        // from instructionLines.size(). The wrap width keeps the same 4-pixel inset used when it
        // is drawn as a single fitted line.
        instructionLines = font.split(Component.literal(stripLegacy(definition.instruction())), Math.max(40, contentWidth - 8));
        computeFormLayout();
        initNavigation();

        int fieldCount = definition.fields().size();
        for (int index = 0; index < fieldCount; index++) {
            FormField field = definition.fields().get(index);
            FieldPlacement placement = fieldPlacement(index);
            EditBox input = new EditBox(
                font,
                placement.x(),
                placement.inputY(),
                placement.width(),
                fieldHeight,
                Component.literal(stripLegacy(field.label()))
            );
            input.setMaxLength(field.maxLength());
            input.setHint(Component.literal(stripLegacy(field.placeholder())));
            input.setValue(retainedValues.getOrDefault(field.id(), ""));
            inputs.put(field.id(), addRenderableWidget(input));
        }

        if (pageCount > 1) {
            int pageButtonWidth = Math.max(28, sw(42));
            previousPageButton = addRenderableWidget(new VelreLorButton(
                contentLeft,
                navigationY,
                pageButtonWidth,
                navigationHeight,
                Component.literal("‹"),
                Component.literal("Page précédente"),
                "white",
                null,
                () -> setFieldPage(fieldPage - 1)
            ));
            nextPageButton = addRenderableWidget(new VelreLorButton(
                contentLeft + contentWidth - pageButtonWidth,
                navigationY,
                pageButtonWidth,
                navigationHeight,
                Component.literal("›"),
                Component.literal("Page suivante"),
                "white",
                null,
                () -> setFieldPage(fieldPage + 1)
            ));
        } else {
            previousPageButton = null;
            nextPageButton = null;
        }

        // "Fermer" reçoit une largeur bornée ; "Valider" occupe le reste de la ligne.
        int footerGap = Math.max(6, sw(8));
        // Example at scale 1 with contentWidth 280: close = max(58, min(94, 106)) = 94, and submit
        // = 280 - 94 - 8 = 178.
        int closeWidth = Math.max(58, Math.min(sw(94), Math.round(contentWidth * 0.38F)));
        int submitWidth = Math.max(72, contentWidth - closeWidth - footerGap);
        submitButton = addRenderableWidget(new VelreLorButton(
            contentLeft, footerY, submitWidth, footerHeight,
            Component.literal("Valider"), Component.literal("Envoyer ce formulaire"), "green",
            Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/game.png"),
            this::submit
        ));
        addRenderableWidget(new VelreLorButton(
            contentLeft + submitWidth + footerGap,
            footerY,
            closeWidth,
            footerHeight,
            Component.literal("Fermer"),
            Component.literal("Annuler"),
            "red",
            Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/cancel.png"),
            this::onClose
        ));
        // A resize can change fieldsPerPage and pageCount, so the kept page is clamped back into
        // range. For example, page 2 with 2 fields per page becomes page 0 once 8 fit on one page.
        fieldPage = Math.max(0, Math.min(fieldPage, pageCount - 1));
        // Every field's input was created above, and the ones on other pages sit at the same
        // positions as the current page's. This call hides and deactivates them.
        updatePageState();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        graphics.fill(0, 0, width, height, 0xB5000000);
        graphics.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, panelX, panelY, 0, 0, sw(DESIGN_WIDTH), sh(DESIGN_HEIGHT), DESIGN_WIDTH, DESIGN_HEIGHT, DESIGN_WIDTH, DESIGN_HEIGHT);
        graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, px(136), py(20), 0, 0, sw(180), sh(60), 543, 181, 543, 181);

        // The decorative form rail is drawn only when there are no navigation rail buttons to
        // occupy that column.
        if (definition.navigation().isEmpty()) {
            renderRail(graphics);
        }
        super.extractRenderState(graphics, mouseX, mouseY, delta);

        renderFittedLine(
            graphics,
            stripLegacy(definition.title()),
            contentLeft,
            titleY,
            contentWidth,
            1.08F,
            0.72F,
            -10227078,
            true,
            true
        );
        // When only one instruction line is allowed but the text wrapped to several, the whole
        // instruction is shrunk and ellipsized onto one line rather than showing only its first
        // wrapped line.
        if (visibleInstructionLines == 1 && instructionLines.size() > 1) {
            renderFittedLine(
                graphics,
                normalizeWhitespace(definition.instruction()),
                contentLeft + 4,
                instructionY,
                contentWidth - 8,
                1.00F,
                0.72F,
                -724504,
                false,
                true
            );
        } else {
            int lineY = instructionY;
            for (int index = 0; index < visibleInstructionLines; index++) {
                FormattedCharSequence line = instructionLines.get(index);
                int lineX = contentLeft + Math.max(0, (contentWidth - font.width(line)) / 2);
                graphics.text(
                    font,
                    line,
                    lineX,
                    lineY,
                    index == 0 ? -724504 : -5590358,
                    false
                );
                lineY += font.lineHeight + 2;
            }
        }

        int pageStart = fieldPage * fieldsPerPage;
        int pageEnd = Math.min(definition.fields().size(), pageStart + fieldsPerPage);
        for (int index = pageStart; index < pageEnd; index++) {
            FormField field = definition.fields().get(index);
            FieldPlacement placement = fieldPlacement(index);
            renderFittedLine(
                graphics,
                stripLegacy(field.label()),
                placement.x(),
                placement.labelY(),
                placement.width(),
                1.00F,
                0.68F,
                -3617320,
                false,
                false
            );
        }

        if (pageCount > 1) {
            int firstField = pageStart + 1;
            int lastField = Math.min(definition.fields().size(), pageEnd);
            String s = firstField + "–" + lastField + " / " + definition.fields().size();
            // The page label starts past the "previous" button and is centred in the space between
            // the two page buttons.
            int i = contentLeft + Math.max(30, sw(46));
            int navigationY = this.navigationY;
            int navigationHeight = this.navigationHeight;
            renderFittedLine(
                graphics,
                s,
                i,
                navigationY + Math.max(0, (navigationHeight - font.lineHeight) / 2),
                Math.max(30, contentWidth - Math.max(60, sw(92))),
                0.88F,
                0.68F,
                -2696233,
                false,
                true
            );
        }

        // A result message takes priority over the hovered rail description. The grey hover colour
        // is used only when no result is shown.
        boolean hasResult = !resultMessage.getString().isBlank();
        Optional<Component> hoveredNavigation = hasResult
            ? Optional.empty()
            : hoveredNavigationDescription();
        Component status = hasResult ? resultMessage : hoveredNavigation.orElse(Component.empty());
        if (!status.getString().isBlank()) {
            renderFittedLine(
                graphics,
                normalizeWhitespace(status.getString()),
                contentLeft,
                statusY,
                contentWidth,
                1.00F,
                0.68F,
                hoveredNavigation.isPresent() ? -5590358 : resultColor,
                false,
                true
            );
        }
    }

    private void computeFormLayout() {
        titleY = py(94);
        int titleHeight = Math.max(1, (int) Math.ceil(font.lineHeight * 1.08F));
        instructionY = titleY + titleHeight + 2;
        // Below 0.90 scale the instruction is limited to one line to leave room for fields.
        int instructionLimit = scale < 0.90F ? 1 : 3;
        visibleInstructionLines = Math.min(instructionLimit, instructionLines.size());
        fieldsTop = instructionY + visibleInstructionLines * (font.lineHeight + 2) + 2;

        footerHeight = Math.max(22, sh(26));
        int footerBottomInset = Math.max(8, sh(18));
        footerY = panelY + sh(DESIGN_HEIGHT) - footerBottomInset - footerHeight;

        // The bottom area is stacked upward from the footer: status line, then page navigation.
        statusY = footerY - font.lineHeight - 3;
        navigationHeight = Math.max(18, sh(20));
        navigationY = statusY - navigationHeight - 3;

        fieldHeight = Math.max(18, sh(20));
        fieldColumnGap = Math.max(6, sw(10));
        int labelGap = 2;
        int rowGap = 4;
        fieldRowHeight = font.lineHeight + labelGap + fieldHeight + rowGap;
        fieldsPerPage = chooseFieldsPerPage();
        // Ceiling division, e.g. 10 fields at 4 per page gives 3 pages. A form with no fields
        // still has one page.
        pageCount = Math.max(1, (definition.fields().size() + fieldsPerPage - 1) / fieldsPerPage);
    }

    /**
     * Tries 8, 4, 2, then 1 fields per page and keeps the first that fits. Two or more visible
     * fields use two columns, so 8 fields take 4 rows.
     */
    private int chooseFieldsPerPage() {
        int fieldCount = definition.fields().size();
        if (fieldCount <= 1) {
            return 1;
        }
        // Le plus grand nombre de champs par page qui tient au-dessus de la
        // navigation de pages (ou de la barre de statut s'il n'y en a pas).
        int[] candidates = {8, 4, 2, 1};
        for (int candidate : candidates) {
            int visibleFields = Math.min(fieldCount, candidate);
            int columns = visibleFields == 1 ? 1 : 2;
            int rows = (visibleFields + columns - 1) / columns;
            boolean needsNavigation = fieldCount > candidate;
            // The page navigation row is reserved only when the fields will not all fit on one
            // page. Otherwise the fields may extend down to the status line.
            int bottomLimit = (needsNavigation ? navigationY : statusY) - 4;
            // The trailing row gap of the last row is not counted.
            int fieldsBottom = fieldsTop + rows * fieldRowHeight - 4;
            if (fieldsBottom <= bottomLimit) {
                return candidate;
            }
        }
        return 1;
    }

    /**
     * Columns are decided per page. A last page holding a single field switches to one centred
     * column, as with 5 fields at 4 per page, where the fifth is alone.
     */
    private FieldPlacement fieldPlacement(int fieldIndex) {
        int page = fieldIndex / fieldsPerPage;
        int pageStart = page * fieldsPerPage;
        int visibleOnPage = Math.min(definition.fields().size() - pageStart, fieldsPerPage);
        int columns = visibleOnPage == 1 ? 1 : 2;
        int localIndex = fieldIndex - pageStart;
        int column = localIndex % columns;
        int row = localIndex / columns;
        int width = columns == 1
            ? Math.min(contentWidth, Math.max(96, sw(236)))
            : Math.max(52, (contentWidth - fieldColumnGap) / 2);
        int x = columns == 1
            ? contentLeft + Math.max(0, (contentWidth - width) / 2)
            : contentLeft + column * (width + fieldColumnGap);
        int labelY = fieldsTop + row * fieldRowHeight;
        return new FieldPlacement(x, labelY, labelY + font.lineHeight + 2, width);
    }

    private void setFieldPage(int nextPage) {
        int boundedPage = Math.max(0, Math.min(nextPage, pageCount - 1));
        if (boundedPage == fieldPage) {
            return;
        }
        fieldPage = boundedPage;
        updatePageState();
    }

    /**
     * Field indices are matched to inputs by iteration order. This relies on inputs being filled
     * in definition.fields() order with one entry per field, so duplicate field ids would shift
     * every later index.
     */
    private void updatePageState() {
        int pageStart = fieldPage * fieldsPerPage;
        int pageEnd = Math.min(definition.fields().size(), pageStart + fieldsPerPage);
        int index = 0;
        for (EditBox input : inputs.values()) {
            boolean visible = index >= pageStart && index < pageEnd;
            input.visible = visible;
            input.active = visible;
            if (!visible) {
                // A hidden input loses focus so keystrokes cannot reach a field on another page.
                input.setFocused(false);
            }
            index++;
        }
        if (previousPageButton != null) {
            previousPageButton.active = fieldPage > 0;
        }
        if (nextPageButton != null) {
            nextPageButton.active = fieldPage + 1 < pageCount;
        }
    }

    private void renderFittedLine(
        GuiGraphicsExtractor graphics,
        String raw,
        int left,
        int y,
        int availableWidth,
        float preferredScale,
        float minimumScale,
        int color,
        boolean shadow,
        boolean centered
    ) {
        FittedLine line = fitLine(raw, availableWidth, preferredScale, minimumScale);
        if (line.text().isBlank()) {
            return;
        }
        int x = centered ? left + Math.max(0, (availableWidth - line.renderedWidth()) / 2) : left;
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(line.scale(), line.scale());
        graphics.text(font, line.text(), 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    /**
     * The scale is the preferred scale reduced to fit the width, but never below minimumScale, or
     * below preferredScale if that is smaller. Text still too wide at that scale is cut and given
     * "…". Example: width 100, natural 200, scale range 0.72 to 1.0. 100/200 = 0.5 is raised to
     * 0.72, so the text is cut to about floor(100 / 0.72) = 138 logical pixels.
     */
    private FittedLine fitLine(String raw, int availableWidth, float preferredScale, float minimumScale) {
        String value = normalizeWhitespace(raw);
        if (value.isBlank()) {
            // A blank result makes renderFittedLine draw nothing.
            return new FittedLine("", 1.0F, 0);
        }
        int naturalWidth = Math.max(1, font.width(value));
        float textScale = Math.min(preferredScale, (float) availableWidth / (float) naturalWidth);
        textScale = Math.max(Math.min(preferredScale, minimumScale), textScale);
        int logicalWidth = Math.max(1, (int) Math.floor(availableWidth / textScale));
        if (font.width(value) > logicalWidth) {
            int ellipsisWidth = font.width("…");
            value = font.plainSubstrByWidth(value, Math.max(1, logicalWidth - ellipsisWidth)).stripTrailing() + "…";
        }
        return new FittedLine(value, textScale, Math.round(font.width(value) * textScale));
    }

    private void renderRail(GuiGraphicsExtractor graphics) {
        Identifier icon = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/information.png");
        int iconSize = Math.max(16, sw(18));
        graphics.blit(RenderPipelines.GUI_TEXTURED, icon, px(39) - iconSize / 2, py(112), 0, 0, iconSize, iconSize, 16, 16, 16, 16);
        renderCenteredRailText(graphics, "FORMULAIRE", 138, -10227078, true);
        graphics.fill(px(23), py(153), px(55), py(154), 0xA063F27A);
        renderCenteredRailText(graphics, Integer.toString(definition.fields().size()), 168, -724504, true);
        renderCenteredRailText(graphics, definition.fields().size() == 1 ? "CHAMP" : "CHAMPS", 181, -5590358, false);
    }

    private void initNavigation() {
        List<UiControl> navigation = definition.navigation();
        if (navigation.isEmpty()) {
            return;
        }
        int count = navigation.size();
        int railTop = 24;
        int railBottom = 270;
        for (int index = 0; index < count; index++) {
            UiControl control = navigation.get(index);
            UiLayout.RailPlacement placement = UiLayout.verticalRailPlacement(index, count, railTop, railBottom, 16, 42);
            VelreLorRailButton button = new VelreLorRailButton(
                px(20),
                py(placement.y()),
                sw(40),
                sh(placement.height()),
                Component.literal(stripLegacy(control.label())),
                Component.literal(stripLegacy(control.description())),
                resolveIcon(control.icon()),
                control.selected(),
                parseColor(control.color(), 0xFFF4B72B),
                () -> activateNavigation(control)
            );
            // navigationRequests survives init, so a rail button whose request is still in flight
            // stays disabled after a resize.
            button.active = !navigationRequests.containsKey(control.id());
            navigationButtons.put(control.id(), addRenderableWidget(button));
        }
    }

    /**
     * The scale stays between 0.68 and 1.0. The text is never truncated, so long text can exceed
     * the rail width.
     */
    private void renderCenteredRailText(GuiGraphicsExtractor graphics, String text, int designY, int color, boolean shadow) {
        int left = px(12);
        int width = sw(54);
        int naturalWidth = Math.max(1, font.width(text));
        float textScale = Math.max(0.68F, Math.min(1.0F, (float) width / (float) naturalWidth));
        int renderedWidth = Math.round(naturalWidth * textScale);
        graphics.pose().pushMatrix();
        graphics.pose().translate(left + Math.max(0, (width - renderedWidth) / 2), py(designY));
        graphics.pose().scale(textScale, textScale);
        graphics.text(font, text, 0, 0, color, shadow);
        graphics.pose().popMatrix();
    }

    @Override
    public void onClose() {
        // minecraft is set only once the screen has been initialised, so closing before that does
        // nothing.
        if (minecraft != null) {
            minecraft.gui.setScreen(null);
        }
    }

    /**
     * Results are matched by request id, first against rail requests and then against the pending
     * submit. Any other id is ignored.
     */
    void acceptResult(UiResult result) {
        String navigationId = navigationRequests.entrySet().stream()
            .filter(entry -> entry.getValue().equals(result.requestId()))
            .map(Map.Entry::getKey)
            .findFirst()
            .orElse(null);
        if (navigationId != null) {
            navigationRequests.remove(navigationId);
            VelreLorRailButton button = navigationButtons.get(navigationId);
            if (button != null) {
                button.active = true;
            }
            resultMessage = Component.literal(stripLegacy(result.message()));
            // For a rail request, anything other than "accepted" is shown in the error colour,
            // including "ok".
            if (result.status().equalsIgnoreCase("accepted")) {
                onClose();
            } else {
                resultColor = -39302;
            }
            return;
        }
        if ((pendingRequest == null || !pendingRequest.equals(result.requestId()))) {
            return;
        }
        pendingRequest = null;
        submitButton.active = true;
        resultMessage = Component.literal(stripLegacy(result.message()));
        // The submit status is compared case-insensitively. "accepted" closes the screen, "ok" or
        // "success" shows green, and anything else shows red.
        String status = result.status().toLowerCase(Locale.ROOT);
        if (status.equals("accepted")) {
            onClose();
            return;
        }
        resultColor = status.equals("ok") || status.equals("success")
            ? -9112180
            : -39302;
    }

    /**
     * Only one submit may be in flight. The button stays disabled until acceptResult sees its
     * request id.
     */
    private void submit() {
        if (pendingRequest != null) {
            return;
        }
        Map<String, String> values = new LinkedHashMap<>();
        // Values are keyed by field id in field order, including fields on hidden pages.
        inputs.forEach((id, input) -> values.put(id, input.getValue()));
        Optional<String> requestId = connection.submit(definition, values);
        // No request id means nothing was sent, so the submit button stays enabled.
        if (requestId.isEmpty()) {
            resultMessage = Component.literal("Formulaire indisponible : utilise l'interface serveur.");
            resultColor = -14249;
            return;
        }
        pendingRequest = requestId.get();
        submitButton.active = false;
        resultMessage = Component.literal("Envoi…");
        resultColor = -4603699;
    }

    private void activateNavigation(UiControl control) {
        // Rail navigation is blocked while a submit is pending, or while the same control already
        // has a request in flight.
        if (navigationRequests.containsKey(control.id()) || pendingRequest != null) {
            return;
        }
        Optional<String> requestId = connection.activate(definition, control);
        if (requestId.isEmpty()) {
            resultMessage = Component.literal("Navigation indisponible : utilise l'interface serveur.");
            resultColor = -14249;
            return;
        }
        navigationRequests.put(control.id(), requestId.get());
        VelreLorRailButton button = navigationButtons.get(control.id());
        if (button != null) {
            button.active = false;
        }
        resultMessage = Component.literal("Chargement…");
        resultColor = -4603699;
    }

    private Optional<Component> hoveredNavigationDescription() {
        return navigationButtons.values().stream()
            .filter(button -> button.isHovered() || button.isFocused())
            .map(VelreLorRailButton::description)
            .filter(description -> !description.getString().isBlank())
            .findFirst();
    }

    private void computeLayout() {
        // Six pixels of margin are kept on each side. The scale is clamped to 0.60 to 1.50, so on
        // very small windows panelX and panelY can be negative. Example: 854×480 gives min(2.105,
        // 1.56), clamped to 1.50.
        float availableX = Math.max(1, width - 12) / (float) DESIGN_WIDTH;
        float availableY = Math.max(1, height - 12) / (float) DESIGN_HEIGHT;
        scale = Math.max(0.60F, Math.min(1.50F, Math.min(availableX, availableY)));
        panelX = (width - sw(DESIGN_WIDTH)) / 2;
        panelY = (height - sh(DESIGN_HEIGHT)) / 2;
    }

    private int px(int designX) { return panelX + sw(designX); }
    private int py(int designY) { return panelY + sh(designY); }
    private int sw(int value) { return Math.round(value * scale); }
    private int sh(int value) { return Math.round(value * scale); }

    private static String normalizeWhitespace(String value) {
        // Formatting codes are removed before whitespace is collapsed, so text with codes between
        // words still joins with single spaces.
        return stripLegacy(value).replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").strip();
    }

    private static String stripLegacy(String value) {
        // A null value becomes "". Removes section-sign formatting codes for colours, styles,
        // reset and x, in either case.
        return value == null ? "" : value.replaceAll("(?i)§[0-9A-FK-ORX]", "");
    }

    private static Identifier resolveIcon(String raw) {
        // Only the listed names are accepted, matched as the whole string, ignoring case. Null or
        // any other value falls back to the information icon.
        if (raw != null && raw.toLowerCase(Locale.ROOT).matches("(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)")) {
            return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/" + raw.toLowerCase(Locale.ROOT) + ".png");
        }
        return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/information.png");
    }

    private static int parseColor(String raw, int fallback) {
        // Only "#RRGGBB" is accepted, and alpha is forced opaque, e.g. "#63F27A" becomes
        // 0xFF63F27A. Anything else returns the fallback.
        if (raw == null || !raw.matches("#[0-9A-Fa-f]{6}")) {
            return fallback;
        }
        try {
            return 0xFF000000 | Integer.parseInt(raw.substring(1), 16);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    private record FieldPlacement(int x, int labelY, int inputY, int width) {}

    private record FittedLine(String text, float scale, int renderedWidth) {}
}
