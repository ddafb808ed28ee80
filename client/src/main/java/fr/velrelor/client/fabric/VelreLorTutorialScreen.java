/*
 * A non-pausing dialogue screen built from an OpenScreen definition. init lays out a scaled card
 * from TutorialScreenContract.layout, indexes the text widgets by id and creates a DialogueButton
 * for each button widget whose control has a non-blank label. Each frame draws the card, an
 * optional character image, the speaker, title and body text, the buttons and a status line; the
 * body is revealed over time. Activating a control sends it through VelreLorConnection and locks
 * every button except c5 until acceptResult gets a result with the matching request id, and a
 * watchdog warns if none arrives within 15 seconds. Closing sends the c5 control once before
 * leaving the screen.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.TutorialScreenContract;
import fr.velrelor.client.protocol.TutorialTextReveal;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiResult;
import fr.velrelor.client.protocol.UiSceneWidget;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class VelreLorTutorialScreen extends Screen {
  private static final Identifier CARD = Identifier.fromNamespaceAndPath(
          "velrelor",
          "textures/gui/tutorial/dialogue_card.png");
  private static final Identifier WOZU = Identifier.fromNamespaceAndPath(
          "velrelor",
          TutorialScreenContract.WOZU_TEXTURE);
  /**
   * The negative design offset places the image left of the panel edge, since x() adds the scaled
   * value to panelX.
   */
  private static final int WOZU_X = -TutorialScreenContract.WOZU_OVERHANG;
  private static final int WOZU_Y = 20;
  private static final int WOZU_DRAW_SIZE = 76;
  private static final int STATUS_Y = 118;
  private static final int TEXT = 0xFFF4F1E8;
  private static final int MUTED = 0xFFAAB2AA;
  private static final int GOLD = 0xFFFFD466;
  private static final int SURFACE = 0xE6141B17;
  private static final int SURFACE_HOVER = 0xF01D2721;
  private static final int BORDER = 0xFF2B352E;

  private final OpenScreen definition;
  private final VelreLorConnection connection;
  private final Map<String, DialogueButton> buttons = new LinkedHashMap<>();
  private final Map<String, UiSceneWidget> textWidgets = new HashMap<>();
  /**
   * Start of the body reveal clock. It is set once at construction, so init running again on
   * resize does not restart the reveal.
   */
  private final long openedAt = System.currentTimeMillis();
  /**
   * Body text wrapped in init; bodyCharacterCount is the total code points across these lines,
   * which is the length the reveal runs up to.
   */
  private List<String> bodyLines = List.of();
  private int bodyCharacterCount;
  private float scale;
  private int panelX;
  private int panelY;
  private boolean showWozu;
  /**
   * Passed to TutorialTextReveal so a click or the c0 control can show the whole body at once.
   */
  private boolean revealed;
  /**
   * Guards onClose so the close control is sent at most once.
   */
  private boolean closing;
  /**
   * Id of the request awaiting a result. While it is non-null, activate ignores every control
   * except c5.
   */
  private String pendingRequest;
  private long pendingSince;
  private String status = "";
  private int statusColor = 0xFFD5DBE5;
  /**
   * Set by a "stale" result. It keeps all buttons except c5 disabled for the rest of this screen.
   */
  private boolean expired;
  /**
   * Makes the watchdog warning fire once per pending request.
   */
  private boolean delayAnnounced;

  VelreLorTutorialScreen(OpenScreen definition, VelreLorConnection connection) {
    super(Component.literal(clean(definition.title())));
    this.definition = definition;
    this.connection = connection;
  }

  @Override
  protected void init() {
    // Everything is rebuilt because init runs again whenever the window is resized, and scale and
    // panel position depend on the current width and height.
    clearWidgets();
    buttons.clear();
    textWidgets.clear();
    TutorialScreenContract.Layout layout =
            TutorialScreenContract.layout(width, height);
    scale = layout.scale();
    panelX = layout.panelX();
    panelY = layout.panelY();
    showWozu = layout.showWozu();

    // Controls are indexed by id so each button widget can find its control through controlId. A
    // widget whose control is missing or has a blank label gets no button.
    Map<String, UiControl> controls = new HashMap<>();
    definition.controls().forEach(control -> controls.put(control.id(), control));
    for (UiSceneWidget widget : definition.scene().widgets()) {
      if (widget.kind().equals("text")) {
        textWidgets.put(widget.id(), widget);
      } else if (widget.kind().equals("button")) {
        UiControl control = controls.get(widget.controlId());
        if (control != null && !clean(control.label()).isBlank()) {
          DialogueButton button = new DialogueButton(widget, control);
          // Active state is recomputed from expired and pendingRequest, so a resize during a
          // pending request or after a stale result keeps the buttons locked. c5 stays usable.
          button.active = control.id().equals("c5")
                  || (!expired && pendingRequest == null);
          buttons.put(control.id(), addRenderableWidget(button));
        }
      }
    }

    UiSceneWidget body = textWidgets.get("body");
    float textScale = textScale(body);
    // The wrap width is in unscaled font units, so the lines still fit once drawn scaled. For
    // example, width 200 at layout scale 1.5 gives 300 pixels; with text scale 0.75, lines wrap at
    // 400 font units.
    int logicalWidth = Math.max(1, (int) Math.floor(size(body.width()) / textScale));
    bodyLines = font.split(
            Component.literal(clean(TutorialScreenContract.text(body))),
            logicalWidth)
            .stream()
            .map(VelreLorTutorialScreen::plain)
            .toList();
    bodyCharacterCount = bodyLines.stream()
            .mapToInt(line -> line.codePointCount(0, line.length()))
            .sum();
  }

  @Override
  public void extractRenderState(
          GuiGraphicsExtractor graphics,
          int mouseX,
          int mouseY,
          float delta) {
    // The watchdog is checked every frame, so the delay warning appears without any input.
    updateWatchdog();
    // Dims the area above the hotbar, then draws a translucent shadow offset 4 and 5 design units
    // behind the card.
    graphics.fill(0, 0, width, TutorialScreenContract.hotbarTop(height), 0x18000000);
    graphics.fill(
            panelX + size(4), panelY + size(5),
            panelX + size(304), panelY + size(165),
            0x52000000);
    // The card's 300 by 160 design size is scaled on screen, and the whole 300 by 160 texture is
    // sampled.
    graphics.blit(
            RenderPipelines.GUI_TEXTURED,
            CARD,
            panelX,
            panelY,
            0,
            0,
            size(300),
            size(160),
            300,
            160,
            300,
            160);
    if (showWozu) {
      graphics.blit(
              RenderPipelines.GUI_TEXTURED,
              WOZU,
              x(WOZU_X),
              y(WOZU_Y),
              0,
              0,
              size(WOZU_DRAW_SIZE),
              size(WOZU_DRAW_SIZE),
              TutorialScreenContract.WOZU_TEXTURE_SIZE,
              TutorialScreenContract.WOZU_TEXTURE_SIZE,
              TutorialScreenContract.WOZU_TEXTURE_SIZE,
              TutorialScreenContract.WOZU_TEXTURE_SIZE);
    }
    // Speaker and title are drawn as single lines. The body uses the lines wrapped in init so that
    // the reveal can count characters per line.
    drawText(graphics, textWidgets.get("speaker"), null);
    drawText(graphics, textWidgets.get("title"), null);
    drawText(graphics, textWidgets.get("body"), bodyLines);
    // The superclass draws the buttons after the text, and the status strip is drawn last so it
    // sits on top.
    super.extractRenderState(graphics, mouseX, mouseY, delta);
    drawStatus(graphics);
  }

  private void drawText(GuiGraphicsExtractor graphics, UiSceneWidget widget, List<String> fixedLines) {
    float textScale = textScale(widget);
    List<String> lines = fixedLines;
    // A null fixedLines means a single-line widget. Newlines are flattened, and the scale shrinks
    // so the whole line fits the widget width, with a floor of 0.1. For example, a 100-pixel
    // widget and a 250-unit line give min(1.0, 0.4) = 0.4.
    if (lines == null) {
      String line = clean(TutorialScreenContract.text(widget)).replace('\n', ' ');
      textScale = Math.max(
              0.1F,
              Math.min(textScale, (float) size(widget.width()) / Math.max(1, font.width(line))));
      lines = List.of(line);
    }
    // Reveal budget in code points. Only body lines consume it below; speaker and title lines
    // ignore it.
    int remaining = TutorialTextReveal.visibleCharacters(
            System.currentTimeMillis() - openedAt,
            bodyCharacterCount,
            revealed);
    int lineHeight = Math.max(1, Math.round(font.lineHeight * textScale));
    // Limits the lines to what fits in the widget height; the scissor also clips anything outside.
    // For example, a height of 40 pixels with a line height of 9 gives 4 lines.
    int maxLines = Math.max(1, size(widget.height()) / lineHeight);
    int color = color(widget.color(), widget.id().equals("speaker") ? GOLD : TEXT);
    graphics.enableScissor(
            x(widget.x()), y(widget.y()), x(widget.x() + widget.width()),
            y(widget.y() + widget.height()));
    for (int i = 0; i < Math.min(maxLines, lines.size()); i++) {
      String line = lines.get(i);
      // Each body line shows the part that fits the remaining budget, then its full length is
      // subtracted. With a budget of 12 and lines of 10 and 8 characters, the first shows fully
      // and the second shows 2.
      if (fixedLines != null) {
        int count = line.codePointCount(0, line.length());
        line = TutorialTextReveal.prefix(line, remaining);
        remaining -= count;
      }
      int naturalWidth = font.width(line);
      // Alignment offsets use the scaled width. A negative offset from an overwide line is clamped
      // to 0, so the line starts at the left edge.
      int offset = widget.align().equals("center")
              ? (size(widget.width()) - Math.round(naturalWidth * textScale)) / 2
              : widget.align().equals("right")
                      ? size(widget.width()) - Math.round(naturalWidth * textScale)
                      : 0;
      graphics.pose().pushMatrix();
      graphics.pose().translate(
              x(widget.x()) + Math.max(0, offset),
              y(widget.y()) + i * lineHeight);
      graphics.pose().scale(textScale, textScale);
      graphics.text(font, line, 0, 0, color, false);
      graphics.pose().popMatrix();
    }
    graphics.disableScissor();
  }

  private void drawStatus(GuiGraphicsExtractor graphics) {
    // Status text in priority order: the explicit status, the reveal hint while the body is still
    // revealing, the hovered or focused button's description, then the key help.
    String visibleStatus = status;
    if (visibleStatus.isBlank() && revealing()) {
      visibleStatus = "Clique ou valide pour afficher toute la réplique";
    }
    if (visibleStatus.isBlank()) {
      visibleStatus = focusedHint();
    }
    if (visibleStatus.isBlank()) {
      visibleStatus = "Tab/flèches : choisir · Entrée : valider · Échap : fermer";
    }
    int left = x(22);
    int right = x(278);
    int top = y(STATUS_Y);
    int bottom = y(127);
    graphics.fill(left, top, right, bottom, 0xB80D1210);
    // Aims for text 6 design units tall, then shrinks it to fit the strip width minus 8 units of
    // padding.
    float preferredScale = (scale * 6.0F) / font.lineHeight;
    float fittedScale = Math.max(
            0.1F,
            Math.min(
                    preferredScale,
                    (float) Math.max(1, right - left - size(8))
                            / Math.max(1, font.width(visibleStatus))));
    int textWidth = Math.round(font.width(visibleStatus) * fittedScale);
    int textHeight = Math.round(font.lineHeight * fittedScale);
    graphics.pose().pushMatrix();
    graphics.pose().translate(
            left + Math.max(1, (right - left - textWidth) / 2),
            top + Math.max(0, (bottom - top - textHeight) / 2));
    graphics.pose().scale(fittedScale, fittedScale);
    graphics.text(
            font,
            visibleStatus,
            0,
            0,
            status.isBlank() ? MUTED : statusColor,
            false);
    graphics.pose().popMatrix();
  }

  private String focusedHint() {
    // Takes the first hovered or focused button with a non-blank description, in scene order,
    // because the map keeps insertion order.
    return buttons.values().stream()
            .filter(button -> button.isHovered() || button.isFocused())
            .map(button -> clean(button.control.description()).strip())
            .filter(description -> !description.isBlank())
            .findFirst()
            .orElse("");
  }

  private void updateWatchdog() {
    // Fires only when a request has been pending longer than 15000 ms. It does not clear the
    // request, so the buttons stay locked and only c5 works.
    if (pendingRequest == null || delayAnnounced
            || System.currentTimeMillis() - pendingSince <= 15_000) {
      return;
    }
    status = "Réponse retardée · Échap puis /tutoriel reprendre";
    statusColor = GOLD;
    delayAnnounced = true;
    announce(status);
  }

  /**
   * True while fewer than all body code points are visible.
   */
  private boolean revealing() {
    return TutorialTextReveal.visibleCharacters(
            System.currentTimeMillis() - openedAt,
            bodyCharacterCount,
            revealed) < bodyCharacterCount;
  }

  @Override
  public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    UiSceneWidget body = textWidgets.get("body");
    // A click inside the body area during the reveal only completes the reveal and consumes the
    // click. Any other click goes to normal handling, which reaches the buttons.
    if (revealing()
            && body != null
            && event.x() >= x(body.x())
            && event.x() < x(body.x() + body.width())
            && event.y() >= y(body.y())
            && event.y() < y(body.y() + body.height())) {
      revealed = true;
      return true;
    }
    return super.mouseClicked(event, doubleClick);
  }

  private void activate(UiControl control) {
    // c5 is the close control.
    if (control.id().equals("c5")) {
      onClose();
      return;
    }
    // Everything after this point needs a live page with no request in flight.
    if (expired || pendingRequest != null) {
      return;
    }
    // While the body is still revealing, the c0 control finishes the reveal instead of sending.
    if (control.id().equals("c0") && revealing()) {
      revealed = true;
      return;
    }
    Optional<String> requestId = connection.activate(definition, control);
    // An empty result means nothing was sent. The error is shown and the buttons stay active so
    // the player can retry or close.
    if (requestId.isEmpty()) {
      status = "Interface indisponible. Ferme puis /tutoriel reprendre.";
      statusColor = 0xFFFFCB6D;
      announce(status);
      return;
    }
    pendingRequest = requestId.get();
    pendingSince = System.currentTimeMillis();
    status = "Un instant…";
    statusColor = 0xFFD5DBE5;
    delayAnnounced = false;
    // Locks every button except c5 and moves focus to the first active button, which is c5 when it
    // exists.
    buttons.forEach((id, button) -> button.active = id.equals("c5"));
    focusPreferredButton();
    announce(status);
  }

  void acceptResult(UiResult result) {
    // Results for other requests, or results arriving when nothing is pending, are ignored.
    if (pendingRequest == null || !pendingRequest.equals(result.requestId())) {
      return;
    }
    String resultStatus = result.status().toLowerCase(Locale.ROOT);
    // "accepted" is intermediate: the request stays pending and the buttons stay locked.
    if (resultStatus.equals("accepted")) {
      return;
    }
    pendingRequest = null;
    delayAnnounced = false;
    // Any other status ends the wait. "stale" marks the page expired, "ok" or "success" counts as
    // success, and everything else is a failure.
    expired = resultStatus.equals("stale");
    boolean success = resultStatus.equals("ok") || resultStatus.equals("success");
    status = clean(result.message()).strip();
    // A message from the result takes priority. With no message, a success leaves the status blank
    // so the hints come back.
    if (status.isBlank()) {
      status = expired
              ? "Page expirée. Ferme puis /tutoriel reprendre."
              : success ? "" : "Cette action n’est pas disponible pour le moment.";
    }
    statusColor = success ? 0xFF8EE78C : 0xFFFFCB6D;
    // Buttons are unlocked again unless the page expired; c5 is always kept active.
    buttons.forEach((id, button) -> button.active = id.equals("c5") || !expired);
    focusPreferredButton();
    if (!status.isBlank()) {
      announce(status);
    }
  }

  @Override
  public void onClose() {
    if (closing) {
      return;
    }
    closing = true;
    // Sends the c5 control, if the definition has one, even while another request is pending; its
    // request id is not tracked.
    definition.controls().stream()
            .filter(control -> control.id().equals("c5"))
            .findFirst()
            .ifPresent(control -> connection.activate(definition, control));
    if (minecraft != null) {
      minecraft.gui.setScreen(null);
    }
  }

  @Override
  public boolean isPauseScreen() {
    return false;
  }

  @Override
  protected void setInitialFocus() {
    focusPreferredButton();
  }

  private void focusPreferredButton() {
    // Focuses the first active button in this fixed id order. If none is active, the default focus
    // handling applies.
    for (String id : List.of("c0", "c1", "c2", "c3", "c4", "c5")) {
      DialogueButton button = buttons.get(id);
      if (button != null && button.active) {
        setInitialFocus(button);
        return;
      }
    }
    super.setInitialFocus();
  }

  @Override
  public Component getNarrationMessage() {
    UiSceneWidget speaker = textWidgets.get("speaker");
    UiSceneWidget heading = textWidgets.get("title");
    UiSceneWidget body = textWidgets.get("body");
    // When there is no body widget, the definition's content is narrated instead.
    return Component.literal(
            clean(definition.title())
                    + ". "
                    + textForNarration(speaker)
                    + ". "
                    + textForNarration(heading)
                    + ". "
                    + (body == null ? clean(definition.content()) : textForNarration(body)));
  }

  @Override
  protected Component getUsageNarration() {
    return Component.literal(
            "Utilise Tab ou les flèches pour choisir, Entrée ou Espace pour valider,"
                    + " et Échap pour fermer.");
  }

  private void announce(String message) {
    // Speaks at once; blank messages are skipped.
    if (minecraft != null && !message.isBlank()) {
      minecraft.getNarrator().saySystemNow(Component.literal(message));
    }
  }

  private static String textForNarration(UiSceneWidget widget) {
    return widget == null ? "" : clean(TutorialScreenContract.text(widget)).replace('\n', ' ');
  }

  private float textScale(UiSceneWidget widget) {
    // Turns the widget's fontSize from design units into a scale factor for the font, with a floor
    // of 0.1. For example, fontSize 9 at scale 1 with a 9-pixel font gives 1.0.
    return Math.max(0.1F, (scale * widget.fontSize()) / font.lineHeight);
  }

  private int size(int value) {
    // Converts a design unit to screen pixels at the current layout scale; x and y also add the
    // panel origin.
    return Math.round(value * scale);
  }

  private int x(int value) {
    return panelX + size(value);
  }

  private int y(int value) {
    return panelY + size(value);
  }

  private static String clean(String text) {
    // Removes each section sign together with the character after it, so Minecraft formatting
    // codes in server text are not drawn.
    return text.replaceAll("§.", "");
  }

  private static int color(String color, int fallback) {
    // Only #RRGGBB is accepted and is made fully opaque, so "#FF0000" becomes 0xFFFF0000. Anything
    // else uses the fallback.
    return color.matches("#[0-9A-Fa-f]{6}")
            ? 0xFF000000 | Integer.parseInt(color.substring(1), 16)
            : fallback;
  }

  private static String plain(FormattedCharSequence text) {
    StringBuilder result = new StringBuilder();
    // Rebuilds plain text from a wrapped line. Returning true keeps the visitor going to the end.
    text.accept((index, style, character) -> {
      result.appendCodePoint(character);
      return true;
    });
    return result.toString();
  }

  /**
   * Position and size are fixed in pixels at construction, so init's rebuild is what keeps buttons
   * aligned after a resize.
   */
  private final class DialogueButton extends AbstractWidget {
    private final UiControl control;
    private final UiSceneWidget widget;

    DialogueButton(UiSceneWidget widget, UiControl control) {
      super(
              VelreLorTutorialScreen.this.x(widget.x()),
              VelreLorTutorialScreen.this.y(widget.y()),
              VelreLorTutorialScreen.this.size(widget.width()),
              VelreLorTutorialScreen.this.size(widget.height()),
              Component.literal(clean(control.label())));
      this.widget = widget;
      this.control = control;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
      if (active) {
        activate(control);
      }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
      // Inactive buttons and non-selection keys return false, so the key passes on to other
      // handlers such as focus navigation.
      if (!active || !event.isSelection()) {
        return false;
      }
      playDownSound(Minecraft.getInstance().getSoundManager());
      activate(control);
      return true;
    }

    @Override
    protected void extractWidgetRenderState(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float delta) {
      boolean close = control.id().equals("c5");
      boolean primary = control.id().equals("c0");
      boolean focus = active && (isHovered() || isFocused());
      // c0 and c5 draw only a faint inset highlight when focused. Other buttons get a filled box
      // with a border that turns gold on hover or focus.
      if (primary || close) {
        if (focus) {
          graphics.fill(
                  getX() + size(3),
                  getY() + size(3),
                  getX() + width - size(3),
                  getY() + height - size(3),
                  0x20FFFFFF);
        }
      } else {
        graphics.fill(
                getX(),
                getY(),
                getX() + width,
                getY() + height,
                focus ? SURFACE_HOVER : SURFACE);
        graphics.outline(getX(), getY(), width, height, focus ? GOLD : BORDER);
      }
      if (isFocused() && active) {
        graphics.outline(getX(), getY(), width, height, GOLD);
      }
      // The close button draws no label.
      if (!close) {
        String label = clean(control.label()).replace('\n', ' ');
        // The label scale is the smallest of the widget's text scale, the fit to the width minus 8
        // units, and the fit to the height minus 4 units, with a floor of 0.1.
        float fontScale = Math.min(
                VelreLorTutorialScreen.this.textScale(widget),
                (float) Math.max(1, width - size(8))
                        / Math.max(1, VelreLorTutorialScreen.this.font.width(label)));
        float maxFontHeight = Math.max(1, height - size(4));
        fontScale = Math.max(0.1F, Math.min(
                fontScale, maxFontHeight / VelreLorTutorialScreen.this.font.lineHeight));
        int labelX = getX() + Math.max(
                1,
                (width - Math.round(
                        VelreLorTutorialScreen.this.font.width(label) * fontScale)) / 2);
        int labelY = getY() + Math.max(
                0,
                (height - Math.round(
                        VelreLorTutorialScreen.this.font.lineHeight * fontScale)) / 2);
        graphics.pose().pushMatrix();
        graphics.pose().translate(labelX, labelY);
        graphics.pose().scale(fontScale, fontScale);
        graphics.text(
                VelreLorTutorialScreen.this.font,
                label,
                0,
                0,
                active ? TEXT : 0xFF78827A,
                false);
        graphics.pose().popMatrix();
      }
      handleCursor(graphics);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
      defaultButtonNarrationText(output);
      // The control's description is added as a narration hint after the label.
      if (!control.description().isBlank()) {
        output.add(
                NarratedElementType.HINT,
                Component.literal(clean(control.description())));
      }
    }
  }
}
