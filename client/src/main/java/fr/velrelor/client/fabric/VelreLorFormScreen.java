/*
 * Shows a server-defined form as a Minecraft screen and sends the typed values back through the
 * connection. The screen is scaled from a fixed design panel. init rebuilds every widget from the
 * definition on each call and keeps typed values by field id. Before that, computeLayout fixes the
 * scale and computeFormLayout fixes the vertical positions, and fields are split into pages sized
 * to the space between the instructions and the footer. Submission and rail navigation each ask
 * the connection for a request id, and while any id is outstanding, or after a stale result,
 * isBusy locks the widgets. acceptResult matches incoming results to those ids, and
 * handleTerminalResult then either closes the screen or shows and narrates a status message.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.FormField;
import fr.velrelor.client.protocol.OpenForm;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiLayout;
import fr.velrelor.client.protocol.UiResult;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Écran de formulaire : champs paginés, boutons de validation et de fermeture,
 * et rail de navigation lorsque la définition en fournit une.
 * Form screen laid out on a 400x300 design panel. All design coordinates go through px/py/sw/sh so
 * the layout follows the current scale. Text scales with the panel only on economy routes.
 */
final class VelreLorFormScreen extends Screen {
	private static final int DESIGN_WIDTH = 400;
	private static final int DESIGN_HEIGHT = 300;
	/**
	 * Used two ways: as the text and icon scale of economy rail buttons, and as the panel-scale
	 * threshold below which only one instruction line is shown.
	 */
	private static final float ECONOMY_TEXT_SCALE = 0.90f;
	/**
	 * The panel texture is drawn from a 400x300 source and stretched to the scaled panel size, so
	 * its source size matches the design size.
	 */
	private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/frame_main.png");
	private static final Identifier LOGO = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/logo.png");

	private final OpenForm definition;
	private final VelreLorConnection connection;
	/**
	 * Edit boxes keyed by field id in insertion order; updatePageState and submit rely on this
	 * order matching the definition's field order.
	 */
	private final Map<String, EditBox> inputs = new java.util.LinkedHashMap<>();
	private final Map<String, VelreLorRailButton> navigationButtons = new java.util.LinkedHashMap<>();
	/**
	 * Maps a navigation control id to the request id returned by the connection; any entry here
	 * makes the screen busy until its result arrives.
	 */
	private final Map<String, String> navigationRequests = new java.util.LinkedHashMap<>();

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
	/**
	 * Starts at 1 so fieldPlacement and the page arithmetic never divide by zero before
	 * computeFormLayout runs.
	 */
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
	private VelreLorButton closeButton;
	/**
	 * Request id of the outstanding form submission, or null; only a result with this id clears
	 * it.
	 */
	private String pendingRequest;
	/**
	 * Set by a "stale" result and never reset, so the form stays locked until it is closed.
	 */
	private boolean expired;
	/**
	 * Status text shown above the footer; when non-blank it takes priority over the hovered rail
	 * description.
	 */
	private Component resultMessage = Component.empty();
	private int resultColor = 0xffffffff;

	VelreLorFormScreen(OpenForm definition, VelreLorConnection connection) {
		super(Component.literal(stripLegacy(definition.title())));
		this.definition = definition;
		this.connection = connection;
	}

	@Override
	protected void init() {
		// Typed values are read out of the old boxes before clearWidgets, so a resize or re-init
		// does not lose what the player entered.
		var previousValues = new java.util.LinkedHashMap<String, String>();
		this.inputs.forEach((id, input) -> previousValues.put(id, input.getValue()));
		this.clearWidgets();
		this.inputs.clear();
		this.navigationButtons.clear();
		// computeLayout must run first because px, sw and sh depend on the scale and panel origin
		// it sets.
		this.computeLayout();

		this.contentLeft = this.px(78);
		this.contentWidth = Math.max(120, this.sw(280));
		// Lines are drawn under the typography scale, so the wrap width is in unscaled font units.
		this.instructionLines = this.font.split(
			Component.literal(stripLegacy(this.definition.instruction())),
			Math.max(40, Math.round((this.contentWidth - 8) / this.typographyScale()))
		);
		// Runs after instructionLines is split, because the number of visible instruction lines
		// decides where the fields start.
		this.computeFormLayout();
		this.initNavigation();

		// Every field gets a box, including fields on other pages; updatePageState then hides the
		// ones outside the current page.
		int fieldCount = this.definition.fields().size();
		for (int index = 0; index < fieldCount; index++) {
			FormField field = this.definition.fields().get(index);
			FieldPlacement placement = this.fieldPlacement(index);
			EditBox input = new EditBox(
				this.font,
				placement.x(),
				placement.inputY(),
				placement.width(),
				this.fieldHeight,
				Component.literal(stripLegacy(field.label()))
			);
			input.setMaxLength(field.maxLength());
			input.setHint(Component.literal(stripLegacy(field.placeholder())));
			// Restores a value by field id, so a field keeps its text across re-init and a new
			// field starts empty.
			input.setValue(previousValues.getOrDefault(field.id(), ""));
			this.inputs.put(field.id(), this.addRenderableWidget(input));
		}

		// Page arrows exist only when fields overflow one page; otherwise the references are
		// nulled so updatePageState skips them.
		if (this.pageCount > 1) {
			int pageButtonWidth = Math.max(28, this.sw(42));
			this.previousPageButton = this.addRenderableWidget(new VelreLorButton(
				this.contentLeft,
				this.navigationY,
				pageButtonWidth,
				this.navigationHeight,
				Component.literal("‹"),
				Component.literal("Page précédente"),
				"white",
				null,
				null,
				16,
				16,
				0xffffffff,
				this.scaledButtonFontSize(),
				"center",
				() -> this.setFieldPage(this.fieldPage - 1)
			));
			this.nextPageButton = this.addRenderableWidget(new VelreLorButton(
				this.contentLeft + this.contentWidth - pageButtonWidth,
				this.navigationY,
				pageButtonWidth,
				this.navigationHeight,
				Component.literal("›"),
				Component.literal("Page suivante"),
				"white",
				null,
				null,
				16,
				16,
				0xffffffff,
				this.scaledButtonFontSize(),
				"center",
				() -> this.setFieldPage(this.fieldPage + 1)
			));
		} else {
			this.previousPageButton = null;
			this.nextPageButton = null;
		}

		int footerGap = Math.max(6, this.sw(8));
		// The close button takes about 38% of the content width, limited to 58 px at least and
		// sw(94) at most, and submit takes the rest. For example, with contentWidth 420 at scale
		// 1.5, close is min(141, 160) = 141 and submit is 420 - 141 - 12 = 267.
		int closeWidth = Math.max(58, Math.min(this.sw(94), Math.round(this.contentWidth * 0.38f)));
		int submitWidth = Math.max(72, this.contentWidth - closeWidth - footerGap);
		this.submitButton = this.addRenderableWidget(new VelreLorButton(
			this.contentLeft,
			this.footerY,
			submitWidth,
			this.footerHeight,
			Component.literal("Valider"),
			Component.literal("Envoyer ce formulaire"),
			"green",
			null,
			Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/game.png"),
			16,
			16,
			0xffffffff,
			this.scaledButtonFontSize(),
			"center",
			this::submit
		));
		this.closeButton = this.addRenderableWidget(new VelreLorButton(
			this.contentLeft + submitWidth + footerGap,
			this.footerY,
			closeWidth,
			this.footerHeight,
			Component.literal("Fermer"),
			Component.literal("Annuler"),
			"red",
			null,
			Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/cancel.png"),
			16,
			16,
			0xffffffff,
			this.scaledButtonFontSize(),
			"center",
			this::onClose
		));
		// The page is clamped again because a resize can shrink pageCount; for example, page 2 of
		// 3 becomes page 1 when only 2 pages remain.
		this.fieldPage = Math.max(0, Math.min(this.fieldPage, this.pageCount - 1));
		this.updatePageState();
		// Focus goes to the first visible, active box, or to the close button when there are no
		// fields or the screen is busy.
		this.inputs.values().stream()
			.filter(input -> input.visible && input.active)
			.findFirst()
			.ifPresentOrElse(
				this::setInitialFocus,
				() -> this.setInitialFocus(this.closeButton)
			);
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// Enter submits only while a visible edit box has focus, so pressing it on a button or an
		// empty form falls through to normal handling.
		if ((event.key() == GLFW.GLFW_KEY_ENTER || event.key() == GLFW.GLFW_KEY_KP_ENTER)
			&& !this.isBusy()
			&& this.inputs.values().stream().anyMatch(input -> input.visible && input.isFocused())) {
			this.submit();
			return true;
		}
		// Page Up and Page Down are captured only when there are several pages and nothing is
		// pending.
		if (this.pageCount > 1 && !this.isBusy()) {
			if (event.key() == GLFW.GLFW_KEY_PAGE_UP) {
				this.setFieldPage(this.fieldPage - 1);
				return true;
			}
			if (event.key() == GLFW.GLFW_KEY_PAGE_DOWN) {
				this.setFieldPage(this.fieldPage + 1);
				return true;
			}
		}
		return super.keyPressed(event);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float deltaPartialTick) {
		// Draws a translucent dark overlay over the whole screen before the panel.
		graphics.fill(0, 0, this.width, this.height, 0xb5000000);
		graphics.blit(
			RenderPipelines.GUI_TEXTURED,
			BACKGROUND,
			this.panelX,
			this.panelY,
			0f,
			0f,
			this.sw(DESIGN_WIDTH),
			this.sh(DESIGN_HEIGHT),
			DESIGN_WIDTH,
			DESIGN_HEIGHT,
			DESIGN_WIDTH,
			DESIGN_HEIGHT
		);
		// The logo source is 543x181 and is drawn into a 180x60 design area, keeping roughly the
		// same 3:1 ratio.
		graphics.blit(RenderPipelines.GUI_TEXTURED, LOGO, this.px(136), this.py(20), 0f, 0f, this.sw(180), this.sh(60), 543, 181, 543, 181);
		// The static field-count rail is drawn only when the definition has no navigation
		// controls, because otherwise rail buttons occupy that strip.
		if (this.definition.navigation().isEmpty()) {
			this.renderRail(graphics);
		}
		// Widgets are drawn before the labels and status text so that text stays on top of them.
		super.extractRenderState(graphics, mouseX, mouseY, deltaPartialTick);

		this.renderFittedLine(graphics, stripLegacy(this.definition.title()), this.contentLeft, this.titleY, this.contentWidth, 1.08f, 0.72f, 0xff63f27a, true, true);
		// With room for one line but several wrapped lines, the whole instruction is drawn as one
		// shrunk line instead of showing only the first wrapped line.
		if (this.visibleInstructionLines == 1 && this.instructionLines.size() > 1) {
			// Une seule ligne disponible : l'instruction complète est réduite, puis tronquée si besoin.
			this.renderFittedLine(graphics, normalizeWhitespace(this.definition.instruction()), this.contentLeft + 4, this.instructionY, this.contentWidth - 8, 1.00f, 0.72f, 0xfff4f1e8, false, true);
		} else {
			int textY = this.instructionY;
			float typographyScale = this.typographyScale();
			int lineHeight = Math.max(1, Math.round(this.font.lineHeight * typographyScale));
			for (int index = 0; index < this.visibleInstructionLines; index++) {
				FormattedCharSequence line = this.instructionLines.get(index);
				// Line width is measured in font units and multiplied by the typography scale, so
				// each line can be centred in scaled pixels.
				int rendered = Math.round(this.font.width(line) * typographyScale);
				int textX = this.contentLeft + Math.max(0, (this.contentWidth - rendered) / 2);
				graphics.pose().pushMatrix();
				graphics.pose().translate(textX, textY);
				graphics.pose().scale(typographyScale, typographyScale);
				// The first instruction line is drawn brighter than the following ones.
				graphics.text(this.font, line, 0, 0, index == 0 ? 0xfff4f1e8 : 0xffaab2aa, false);
				graphics.pose().popMatrix();
				textY += lineHeight + Math.max(1, this.sh(2));
			}
		}

		// Labels are drawn only for the current page; for example, with 4 fields per page on page
		// 1, indices 4 up to 7 are drawn.
		int firstIndex = this.fieldPage * this.fieldsPerPage;
		int lastExclusive = Math.min(this.definition.fields().size(), firstIndex + this.fieldsPerPage);
		for (int index = firstIndex; index < lastExclusive; index++) {
			FormField field = this.definition.fields().get(index);
			FieldPlacement placement = this.fieldPlacement(index);
			this.renderFittedLine(graphics, stripLegacy(field.label()), placement.x(), placement.labelY(), placement.width(), 1.0f, 0.68f, 0xffc8cdd8, false, false);
		}
		if (this.pageCount > 1) {
			// Builds a range such as "1–4 / 5" on page 0 or "5–5 / 5" on page 1 when 5 fields are
			// split 4 per page.
			String indicator = (firstIndex + 1) + "–" + lastExclusive + " / " + this.definition.fields().size();
			this.renderFittedLine(
				graphics,
				indicator,
				this.contentLeft + Math.max(30, this.sw(46)),
				this.navigationY + Math.max(0, (this.navigationHeight - this.scaledLineHeight()) / 2),
				Math.max(30, this.contentWidth - Math.max(60, this.sw(92))),
				0.88f,
				0.68f,
				0xffd6dbd7,
				false,
				true
			);
		}

		// A non-blank result message replaces any rail hover description; the description uses the
		// gray colour and results use resultColor.
		boolean resultActive = !this.resultMessage.getString().isBlank();
		Optional<Component> navigationDescription = resultActive ? Optional.empty() : this.hoveredNavigationDescription();
		Component status = resultActive ? this.resultMessage : navigationDescription.orElse(Component.empty());
		if (!status.getString().isBlank()) {
			this.renderFittedLine(graphics, normalizeWhitespace(status.getString()), this.contentLeft, this.statusY, this.contentWidth, 1.0f, 0.68f, navigationDescription.isPresent() ? 0xffaab2aa : this.resultColor, false, true);
		}
	}

	/**
	 * The fields are laid out top-down from the title, and the footer, status and page-navigation
	 * rows bottom-up from the panel's lower edge; chooseFieldsPerPage then uses both ends.
	 */
	private void computeFormLayout() {
		this.titleY = this.py(94);
		int titleLineHeight = Math.max(1, (int) Math.ceil(this.font.lineHeight * 1.08f * this.typographyScale()));
		this.instructionY = this.titleY + titleLineHeight + Math.max(1, this.sh(2));
		// The check uses the raw panel scale and does not depend on the route.
		int maxInstructionLines = this.scale < ECONOMY_TEXT_SCALE ? 1 : 3;
		this.visibleInstructionLines = Math.min(maxInstructionLines, this.instructionLines.size());
		int instructionLineHeight = this.scaledLineHeight() + Math.max(1, this.sh(2));
		// Fields begin one small gap below the last visible instruction line, so more visible
		// lines push every field down.
		this.fieldsTop = this.instructionY + this.visibleInstructionLines * instructionLineHeight + Math.max(1, this.sh(2));

		this.footerHeight = Math.max(22, this.sh(26));
		int panelBottomMargin = Math.max(8, this.sh(18));
		// The footer sits panelBottomMargin above the bottom of the scaled panel.
		this.footerY = this.panelY + this.sh(DESIGN_HEIGHT) - panelBottomMargin - this.footerHeight;
		this.statusY = this.footerY - this.scaledLineHeight() - Math.max(2, this.sh(3));
		this.navigationHeight = Math.max(18, this.sh(20));
		this.navigationY = this.statusY - this.navigationHeight - Math.max(2, this.sh(3));

		this.fieldHeight = Math.max(18, this.sh(20));
		this.fieldColumnGap = Math.max(6, this.sw(10));
		int labelToInputGap = Math.max(1, this.sh(2));
		int rowGap = Math.max(2, this.sh(4));
		// One row holds a label line, a gap, the input and a row gap; chooseFieldsPerPage and
		// fieldPlacement step rows by this height.
		this.fieldRowHeight = this.scaledLineHeight() + labelToInputGap + this.fieldHeight + rowGap;
		// Needs navigationY, statusY, fieldsTop and fieldRowHeight already set above, since
		// chooseFieldsPerPage reads them.
		this.fieldsPerPage = this.chooseFieldsPerPage();
		// Ceiling division; for example, 5 fields at 4 per page gives (5 + 3) / 4 = 2 pages, and
		// an empty form still has 1 page.
		this.pageCount = Math.max(1, (this.definition.fields().size() + this.fieldsPerPage - 1) / this.fieldsPerPage);
	}

	private int chooseFieldsPerPage() {
		int fieldCount = this.definition.fields().size();
		if (fieldCount <= 1) {
			return 1;
		}
		// Tries 8, 4, 2 and 1 fields per page and keeps the largest that fits. Pages of two or
		// more use two columns, so 5 fields on an 8-field page make 3 rows. When a candidate
		// leaves fields for other pages, the page arrows must fit too, so the fields must end
		// above navigationY instead of statusY. A candidate that fits nothing falls back to 1.
		for (int candidate : new int[] {8, 4, 2, 1}) {
			int visible = Math.min(fieldCount, candidate);
			int columns = visible == 1 ? 1 : 2;
			int rows = (visible + columns - 1) / columns;
			boolean pageButtonsVisible = fieldCount > candidate;
			int maximumContentBottom = (pageButtonsVisible ? this.navigationY : this.statusY) - 4;
			int contentBottom = this.fieldsTop + rows * this.fieldRowHeight - 4;
			if (contentBottom <= maximumContentBottom) {
				return candidate;
			}
		}
		return 1;
	}

	/**
	 * Placement depends on how many fields the field's own page holds. For example, with 5 fields
	 * at 4 per page, index 4 is alone on page 1 and so gets a single centred column. Index 2 is on
	 * page 0 with 4 fields, at column 0, row 1.
	 */
	private FieldPlacement fieldPlacement(int absoluteIndex) {
		int pageIndex = absoluteIndex / this.fieldsPerPage;
		int firstIndex = pageIndex * this.fieldsPerPage;
		int visibleCount = Math.min(this.definition.fields().size() - firstIndex, this.fieldsPerPage);
		int columns = visibleCount == 1 ? 1 : 2;
		int localIndex = absoluteIndex - firstIndex;
		int column = localIndex % columns;
		int row = localIndex / columns;
		// A single field is narrower and centred, at most the content width; two columns split the
		// width less the gap.
		int inputWidth = columns == 1
			? Math.min(this.contentWidth, Math.max(96, this.sw(236)))
			: Math.max(52, (this.contentWidth - this.fieldColumnGap) / 2);
		int x = columns == 1
			? this.contentLeft + Math.max(0, (this.contentWidth - inputWidth) / 2)
			: this.contentLeft + column * (inputWidth + this.fieldColumnGap);
		int labelY = this.fieldsTop + row * this.fieldRowHeight;
		return new FieldPlacement(x, labelY, labelY + this.scaledLineHeight() + Math.max(1, this.sh(2)), inputWidth);
	}

	/**
	 * Clamped to the valid range; a request for the current page, or any request while busy,
	 * changes nothing.
	 */
	private void setFieldPage(int requestedPage) {
		if (this.isBusy()) {
			return;
		}
		int boundedPage = Math.max(0, Math.min(requestedPage, this.pageCount - 1));
		if (boundedPage == this.fieldPage) {
			return;
		}
		this.fieldPage = boundedPage;
		this.updatePageState();
		// After a page change, focus moves to the first box on the new page.
		this.inputs.values().stream()
			.filter(input -> input.visible && input.active)
			.findFirst()
			.ifPresent(this::setInitialFocus);
	}

	private void updatePageState() {
		int firstVisible = this.fieldPage * this.fieldsPerPage;
		int endExclusive = Math.min(this.definition.fields().size(), firstVisible + this.fieldsPerPage);
		int index = 0;
		for (EditBox input : this.inputs.values()) {
			// Position in the map stands for the field index, which holds because boxes are
			// inserted in field order.
			boolean visible = index >= firstVisible && index < endExclusive;
			input.visible = visible;
			input.active = visible && !this.isBusy();
			// Boxes become read-only while busy, so typed values cannot change between submission
			// and result.
			input.setEditable(!this.isBusy());
			if (!visible) {
				// Hidden boxes drop focus so keystrokes do not go to a field on another page.
				input.setFocused(false);
			}
			index++;
		}
		if (this.previousPageButton != null) {
			this.previousPageButton.active = !this.isBusy() && this.fieldPage > 0;
		}
		if (this.nextPageButton != null) {
			this.nextPageButton.active = !this.isBusy() && this.fieldPage + 1 < this.pageCount;
		}
		if (this.submitButton != null) {
			// Passes both the general busy state and whether a form submission is the pending
			// request.
			this.submitButton.setScreenPending(this.isBusy(), this.pendingRequest != null);
		}
		this.navigationButtons.values().forEach(button -> button.active = !this.isBusy());
	}

	/**
	 * True after a stale result, during a form submission, or while any navigation request is
	 * outstanding.
	 */
	private boolean isBusy() {
		return this.expired || this.pendingRequest != null || !this.navigationRequests.isEmpty();
	}

	private void renderFittedLine(GuiGraphicsExtractor graphics, String value, int x, int y, int width, float preferredScale, float minimumScale, int color, boolean shadow, boolean centered) {
		float typographyScale = this.typographyScale();
		// Both scale bounds are multiplied by the typography scale, so economy routes shrink and
		// grow text with the panel.
		FittedLine line = this.fitLine(value, width, preferredScale * typographyScale, minimumScale * typographyScale);
		if (line.text().isBlank()) {
			return;
		}
		int drawX = centered
			? x + Math.max(0, (width - line.renderedWidth()) / 2)
			: x;
		graphics.pose().pushMatrix();
		graphics.pose().translate(drawX, y);
		graphics.pose().scale(line.scale(), line.scale());
		graphics.text(this.font, line.text(), 0, 0, color, shadow);
		graphics.pose().popMatrix();
	}

	private FittedLine fitLine(String value, int maxWidth, float preferredScale, float minimumScale) {
		String clean = normalizeWhitespace(value);
		if (clean.isBlank()) {
			// Blank text yields an empty line, which renderFittedLine skips.
			return new FittedLine("", 1f, 0);
		}
		int natural = Math.max(1, this.font.width(clean));
		float scaleForWidth = Math.min(preferredScale, (float) maxWidth / natural);
		// The scale shrinks to fit but never below the minimum, and the floor never goes above the
		// preferred scale. For example, with natural width 200, maxWidth 100, preferred 1.0 and
		// minimum 0.72, scaleForWidth is 0.5, so the scale becomes 0.72.
		float scale = Math.max(Math.min(preferredScale, minimumScale), scaleForWidth);
		// Available width in unscaled font units; in the example, floor(100 / 0.72) = 138, so text
		// of width 200 is cut to 138 minus the ellipsis and the ellipsis is added.
		int clipWidth = Math.max(1, (int) Math.floor(maxWidth / scale));
		if (this.font.width(clean) > clipWidth) {
			String ellipsis = "…";
			int ellipsisWidth = this.font.width(ellipsis);
			String clipped = this.font.plainSubstrByWidth(clean, Math.max(1, clipWidth - ellipsisWidth)).stripTrailing();
			clean = clipped + ellipsis;
		}
		// The width is measured again after truncation so that centring uses the width actually
		// drawn.
		int renderedWidth = Math.round(this.font.width(clean) * scale);
		return new FittedLine(clean, scale, renderedWidth);
	}

	private record FieldPlacement(int x, int labelY, int inputY, int width) {
	}

	private void renderRail(GuiGraphicsExtractor graphics) {
		Identifier icon = Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/information.png");
		int iconSize = Math.max(16, this.sw(18));
		graphics.blit(RenderPipelines.GUI_TEXTURED, icon, this.px(39) - iconSize / 2, this.py(112), 0f, 0f, iconSize, iconSize, 16, 16, 16, 16);
		this.renderCenteredRailText(graphics, "FORMULAIRE", 138, 0xff63f27a, true);
		// Thin separator line under the "FORMULAIRE" label in the rail.
		graphics.fill(this.px(23), this.py(153), this.px(55), this.py(154), 0xa063f27a);
		this.renderCenteredRailText(graphics, Integer.toString(this.definition.fields().size()), 168, 0xfff4f1e8, true);
		this.renderCenteredRailText(graphics, this.definition.fields().size() == 1 ? "CHAMP" : "CHAMPS", 181, 0xffaab2aa, false);
	}

	private void initNavigation() {
		List<UiControl> controls = this.definition.navigation();
		if (controls.isEmpty()) {
			return;
		}
		int count = controls.size();
		// Economy routes are recognised by ":eco_" in the lower-cased route; they use a shorter
		// rail span and their own icon and text sizes.
		boolean economy = this.definition.route().toLowerCase(java.util.Locale.ROOT).contains(":eco_");
		int topY = economy ? 62 : 24;
		int bottomY = economy ? 282 : 270;
		for (int index = 0; index < count; index++) {
			UiControl control = controls.get(index);
			// Rail slots are computed in design units between topY and bottomY and then scaled
			// through py and sh.
			var placement = UiLayout.verticalRailPlacement(index, count, topY, bottomY, economy ? 24 : 16, economy ? 26 : 42);
			Identifier fallbackIcon = economy ? economyNavigationIcon(control.label()) : null;
			Identifier semanticIcon = ShopIconRegistry.icon(control.visualKey());
			// Icon priority: an icon found in the shop registry for the control's visual key, then
			// an economy label icon, then the control's own icon key. The texture size follows the
			// chosen source: 128, 64 or 16.
			Identifier railIcon = semanticIcon != null ? semanticIcon
				: fallbackIcon == null ? resolveIcon(control.icon()) : fallbackIcon;
			int iconTextureSize = semanticIcon != null ? 128 : fallbackIcon == null ? 16 : 64;
			VelreLorRailButton button = new VelreLorRailButton(
				this.px(20), this.py(placement.y()), this.sw(40), this.sh(placement.height()),
				Component.literal(stripLegacy(control.label())), Component.literal(stripLegacy(control.description())),
				railIcon, iconTextureSize, iconTextureSize, control.selected(), parseColor(control.color(), 0xfff4b72b),
				economy ? ECONOMY_TEXT_SCALE : 1.0f, () -> activateNavigation(control)
			);
			// Buttons created during a re-init while a request is pending start inactive.
			button.active = !isBusy();
			this.navigationButtons.put(control.id(), this.addRenderableWidget(button));
		}
	}

	private void renderCenteredRailText(GuiGraphicsExtractor graphics, String text, int y, int color, boolean shadow) {
		int left = this.px(12);
		int width = this.sw(54);
		int natural = Math.max(1, this.font.width(text));
		// Rail text shrinks to fit the 54-unit rail width but not below 0.68 and never grows above
		// 1.0.
		float textScale = Math.max(0.68f, Math.min(1.0f, (float) width / natural));
		int drawnWidth = Math.round(natural * textScale);
		graphics.pose().pushMatrix();
		graphics.pose().translate(left + Math.max(0, (width - drawnWidth) / 2), this.py(y));
		graphics.pose().scale(textScale, textScale);
		graphics.text(this.font, text, 0, 0, color, shadow);
		graphics.pose().popMatrix();
	}

	@Override
	public void onClose() {
		if (this.minecraft != null) {
			// Closing sets no screen, which returns the player to the game view.
			this.minecraft.gui.setScreen(null);
		}
	}

	void acceptResult(UiResult result) {
		// Navigation requests are checked first. A result matching neither a navigation request
		// nor the pending submission is ignored, so late or unrelated results leave the screen
		// unchanged.
		String navigationId = this.navigationRequests.entrySet().stream()
			.filter(entry -> entry.getValue().equals(result.requestId()))
			.map(java.util.Map.Entry::getKey)
			.findFirst()
			.orElse(null);
		if (navigationId != null) {
			this.navigationRequests.remove(navigationId);
			this.handleTerminalResult(result);
			return;
		}
		if (this.pendingRequest == null || !this.pendingRequest.equals(result.requestId())) {
			return;
		}
		this.pendingRequest = null;
		this.handleTerminalResult(result);
	}

	private void handleTerminalResult(UiResult result) {
		// Status is compared case-insensitively. "accepted" closes at once, "stale" locks the
		// form, "ok" and "success" count as success, and any other value is shown as a failure.
		String status = result.status().toLowerCase(java.util.Locale.ROOT);
		if (status.equals("accepted")) {
			this.onClose();
			return;
		}
		this.expired = status.equals("stale");
		boolean success = status.equals("ok") || status.equals("success");
		String serverMessage = stripLegacy(result.message()).strip();
		// A non-blank server message wins; otherwise a default text is chosen, and the expiry text
		// takes precedence over success or failure.
		this.resultMessage = Component.literal(!serverMessage.isBlank()
			? serverMessage
			: this.expired
				? "Ce formulaire a expiré. Ferme et rouvre l’interface."
				: success ? "Action réussie." : "Action non exécutée. Réessaie.");
		this.resultColor = success ? 0xff74f58c : 0xffff667a;
		// Refreshes the widget states, since the request that made the screen busy has just been
		// cleared or expiry has just been set.
		this.updatePageState();
		if (this.expired && this.closeButton != null) {
			this.setInitialFocus(this.closeButton);
		}
		this.announceStatus();
	}

	private void submit() {
		if (this.isBusy()) {
			return;
		}
		var values = new java.util.LinkedHashMap<String, String>();
		// Values from every page are sent, not just the visible one.
		// Values are keyed by field id in field order, including fields on hidden pages.
		this.inputs.forEach((id, input) -> values.put(id, input.getValue()));
		// The connection returns the request id to wait for; an empty result means it could not
		// send, and the form stays editable.
		Optional<String> request = this.connection.submit(this.definition, values);
		if (request.isEmpty()) {
			this.resultMessage = Component.literal("Formulaire indisponible : utilise l'interface serveur.");
			this.resultColor = 0xffffc857;
			this.announceStatus();
			return;
		}
		// Setting pendingRequest before updatePageState is what locks the inputs and buttons.
		this.pendingRequest = request.get();
		this.updatePageState();
		this.resultMessage = Component.literal("Envoi…");
		this.resultColor = 0xffb9c0cd;
		this.announceStatus();
	}

	private void activateNavigation(UiControl control) {
		if (this.isBusy()) {
			return;
		}
		Optional<String> request = this.connection.activate(this.definition, control);
		if (request.isEmpty()) {
			this.resultMessage = Component.literal("Navigation indisponible : utilise l'interface serveur.");
			this.resultColor = 0xffffc857;
			this.announceStatus();
			return;
		}
		// Keyed by control id, so acceptResult can find and remove this entry when its result
		// arrives.
		this.navigationRequests.put(control.id(), request.get());
		this.updatePageState();
		this.resultMessage = Component.literal(stripLegacy(control.label()) + " • Chargement…");
		this.resultColor = 0xffb9c0cd;
		this.announceStatus();
	}

	private void announceStatus() {
		if (this.minecraft != null && !this.resultMessage.getString().isBlank()) {
			// Each status change is spoken at once by the narrator; blank messages are skipped.
			this.minecraft.getNarrator().saySystemNow(this.resultMessage);
		}
	}

	private Optional<Component> hoveredNavigationDescription() {
		// Returns the description of the first hovered or focused rail button in insertion order,
		// ignoring blank descriptions.
		return this.navigationButtons.values().stream()
			.filter(button -> button.isHovered() || button.isFocused())
			.map(VelreLorRailButton::description)
			.filter(description -> !description.getString().isBlank())
			.findFirst();
	}

	private void computeLayout() {
		// A 4-pixel margin is kept on each side. For example, an 854x480 window gives scaleX 2.115
		// and scaleY 1.573; the non-economy cap of 1.5 wins, so the panel is 600x450 at (127, 15).
		float scaleX = Math.max(1, this.width - 8) / (float) DESIGN_WIDTH;
		float scaleY = Math.max(1, this.height - 8) / (float) DESIGN_HEIGHT;
		boolean economyForm = this.definition.route().toLowerCase(java.util.Locale.ROOT).contains(":eco_");
		float maximumScale = economyForm ? 4.0f : 1.5f;
		// The scale is clamped between 0.60 and a cap: 4.0 on economy routes, 1.5 otherwise.
		this.scale = Math.max(0.60f, Math.min(maximumScale, Math.min(scaleX, scaleY)));
		this.panelX = (this.width - this.sw(DESIGN_WIDTH)) / 2;
		this.panelY = (this.height - this.sh(DESIGN_HEIGHT)) / 2;
	}

	private boolean economyLayout() {
		return this.definition.route().toLowerCase(java.util.Locale.ROOT).contains(":eco_");
	}

	private float typographyScale() {
		// Only economy routes scale text with the panel; other routes keep font size 1.0 at every
		// panel size.
		return this.economyLayout() ? this.scale : 1.0f;
	}

	private int scaledLineHeight() {
		return Math.max(1, Math.round(this.font.lineHeight * this.typographyScale()));
	}

	private int scaledButtonFontSize() {
		// Button text is 72% of a line; for example, a 9-unit line at scale 1.0 gives round(6.48)
		// = 6, and never less than 4.
		return Math.max(4, Math.round(this.font.lineHeight * 0.72f * this.typographyScale()));
	}
	private int px(int designX) {
		return this.panelX + this.sw(designX);
	}

	private int py(int designY) {
		return this.panelY + this.sh(designY);
	}

	private int sw(int designWidth) {
		// Width and height share one uniform scale, so the panel keeps its 4:3 design ratio.
		return Math.round(designWidth * this.scale);
	}

	private int sh(int designHeight) {
		return Math.round(designHeight * this.scale);
	}

	private static String normalizeWhitespace(String source) {
		// Removes formatting codes, then collapses every run of whitespace, line breaks included,
		// to one space.
		return stripLegacy(source).replace('\n', ' ').replace('\r', ' ').replaceAll("\\s+", " ").strip();
	}

	private static String stripLegacy(String source) {
		// Removes a section sign followed by one formatting-code character, case-insensitively;
		// null becomes an empty string.
		return source == null ? "" : source.replaceAll("(?i)§[0-9A-FK-ORX]", "");
	}

	private static Identifier resolveIcon(String key) {
		// Only the listed icon names are accepted, case-insensitively; a null or unknown key gets
		// the information icon.
		if (key != null && key.toLowerCase(java.util.Locale.ROOT).matches("(book|cancel|chest|compass|friends|game|information|leader|minigames|settings)")) {
			return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/" + key.toLowerCase(java.util.Locale.ROOT) + ".png");
		}
		return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/information.png");
	}

	// Associe les libellés des contrôles économiques aux icônes de minigames en 64 px.
	private static Identifier economyNavigationIcon(String rawLabel) {
		String label = stripLegacy(rawLabel).toLowerCase(java.util.Locale.ROOT);
		String minigame = null;
		// The first matching substring wins, so a label containing both "boutique" and "march"
		// maps to "creatif".
		if (label.contains("accueil")) minigame = "survie";
		else if (label.contains("boutique")) minigame = "creatif";
		else if (label.contains("march")) minigame = "pvp";
		else if (label.contains("offre")) minigame = "cache_cache";
		else if (label.contains("coffre") || label.contains("banque")) minigame = "bedwars";
		else if (label.contains("métier") || label.contains("metier")) minigame = "sumo";
		if (minigame == null) {
			return null;
		}
		return Identifier.fromNamespaceAndPath("velrelor", "textures/gui/icons/minigames/64/" + minigame + ".png");
	}

	private static int parseColor(String value, int fallback) {
		// Only "#" followed by exactly six hex digits is parsed; the colour is made fully opaque,
		// so "#1a2b3c" becomes 0xff1a2b3c.
		if (value == null || !value.matches("#[0-9A-Fa-f]{6}")) {
			return fallback;
		}
		try {
			return 0xff000000 | Integer.parseInt(value.substring(1), 16);
		} catch (NumberFormatException ignored) {
			return fallback;
		}
	}

	private record FittedLine(String text, float scale, int renderedWidth) {
	}

}
