/*
 * Checks that a tutorial dialogue screen fits one fixed layout and works out where to draw it.
 * canRender requires the tutorial route, no navigation, a scene with schema version 1 and a 300 by
 * 160 canvas with the expected background. It also requires button controls drawn only from six
 * known ids, where c0 and c5 are mandatory. Each button widget must sit at its fixed bounds and
 * bind a present control exactly once. The three text widgets must also sit at fixed bounds. scale
 * and layout turn a viewport size into a card scale, a position just above the hotbar, and whether
 * the mascot fits.
 */
package fr.velrelor.client.protocol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Layout constants and validation for the tutorial dialogue route. */
public final class TutorialScreenContract {
    public static final String ROUTE = "velrelor:tutorial_dialogue";
    public static final String ASSET = "/assets/tutorial/dialogue_card.png";
    public static final String WOZU_TEXTURE = "textures/gui/tutorial/wozu.png";
    public static final int WOZU_TEXTURE_SIZE = 128;
    /**
     * Canvas-pixel width the mascot adds to the composition. layout scales it and shifts the panel
     * right by that amount when the mascot is shown.
     */
    public static final int WOZU_OVERHANG = 54;
    public static final int WIDTH = 300;
    public static final int HEIGHT = 160;
    public static final int VIEWPORT_PADDING = 16;
    public static final int TOP_PADDING = 8;
    public static final int HOTBAR_HEIGHT = 22;
    public static final int HOTBAR_GAP = 6;
    public static final int SHADOW_OVERFLOW = 5;
    /** Upper bound of the adaptive scale computed by {@link #scale(int, int)}. */
    public static final float MAX_SCALE = 0.72f;

    /** Expected canvas bounds of each button, keyed by control id. */
    private static final Map<String, Bounds> BUTTONS = Map.of(
            "c0", new Bounds(94, 128, 113, 24),
            "c1", new Bounds(20, 96, 127, 20),
            "c2", new Bounds(153, 96, 127, 20),
            "c3", new Bounds(20, 128, 62, 24),
            "c4", new Bounds(217, 128, 62, 24),
            "c5", new Bounds(278, 1, 21, 21));

    /**
     * Fixed bounds for each text widget, keyed by widget id rather than control id.
     */
    private static final Map<String, Bounds> TEXTS = Map.of(
            "speaker", new Bounds(24, 22, 252, 12),
            "title", new Bounds(24, 37, 252, 10),
            "body", new Bounds(24, 52, 252, 38));

    private TutorialScreenContract() {
    }

    /** Checks that the screen matches the fixed tutorial dialogue layout. */
    public static boolean canRender(OpenScreen screen) {
        if (screen == null || !ROUTE.equals(screen.route())
                || !screen.navigation().isEmpty()) return false;
        UiScene scene = screen.scene();
        if (scene == null || scene.schemaVersion() != 1 || scene.canvas().width() != WIDTH
                || scene.canvas().height() != HEIGHT
                || !ASSET.equals(scene.canvas().backgroundAsset())) return false;

        Map<String, UiControl> controls = new HashMap<>();
        for (UiControl control : screen.controls()) {
            // Map.put returns the previous entry, so a repeated control id is rejected here.
            if (!BUTTONS.containsKey(control.id()) || controls.put(control.id(), control) != null) return false;
        }
        // c0 and c5 must always be present; c1 to c4 are optional.
        if (!controls.containsKey("c0") || !controls.containsKey("c5")) return false;
        Set<String> bound = new HashSet<>();
        Set<String> texts = new HashSet<>();
        for (UiSceneWidget widget : scene.widgets()) {
            if (widget.kind().equals("button")) {
                Bounds expected = BUTTONS.get(widget.controlId());
                if (expected == null || !expected.matches(widget)
                        || !controls.containsKey(widget.controlId()) || !bound.add(widget.controlId())) return false;
            } else if (widget.kind().equals("text")) {
                Bounds expected = TEXTS.get(widget.id());
                if (expected == null || !expected.matches(widget) || !texts.add(widget.id())) return false;
            } else return false;
        }
        // Every supplied control must have its button widget, and all three text widgets must be
        // present.
        return bound.equals(controls.keySet()) && texts.equals(TEXTS.keySet());
    }

    public static String text(UiSceneWidget widget) {
        // A non-blank binding wins; otherwise the widget's label is shown.
        return widget.binding().isBlank() ? widget.label() : widget.binding();
    }

    /**
     * Fits the fixed card into the viewport above the hotbar, capped at {@link #MAX_SCALE}
     * and never below 0.1.
     */
    public static float scale(int width, int height) {
        // Height left after the top padding, the hotbar, its gap and the card shadow.
        int availableHeight = Math.max(1, height - TOP_PADDING - HOTBAR_HEIGHT - HOTBAR_GAP - SHADOW_OVERFLOW);
        // For example, a 427 by 240 viewport leaves 199 pixels of height. That gives a width fit
        // of 411 / 300 = 1.37 and a height fit of 199 / 160 = 1.24, so the result is capped at
        // 0.72.
        float viewportFit = Math.min(Math.max(1, width - VIEWPORT_PADDING) / (float) WIDTH,
                availableHeight / (float) HEIGHT);
        return Math.max(0.1f, Math.min(MAX_SCALE, viewportFit));
    }

    public static Layout layout(int viewportWidth, int viewportHeight) {
        float scale = scale(viewportWidth, viewportHeight);
        int cardWidth = Math.round(WIDTH * scale);
        int cardHeight = Math.round(HEIGHT * scale);
        int mascotOverhang = Math.round(WOZU_OVERHANG * scale);
        int shadowOverflow = Math.round(SHADOW_OVERFLOW * scale);
        // The mascot is shown only if the card plus its overhang fits inside the padded width. At
        // 427 by 240 that is 216 + 39 = 255, which is within 411.
        boolean showWozu = cardWidth + mascotOverhang <= Math.max(0, viewportWidth - VIEWPORT_PADDING);
        int compositionWidth = cardWidth + (showWozu ? mascotOverhang : 0);
        // Continuing the example, panelX = (427 - 255) / 2 + 39 = 125. panelY = 218 - 6 - 4 - 115
        // = 93, clamped so it is never negative.
        int panelX = (viewportWidth - compositionWidth) / 2 + (showWozu ? mascotOverhang : 0);
        int panelY = Math.max(0, hotbarTop(viewportHeight) - HOTBAR_GAP - shadowOverflow - cardHeight);
        return new Layout(scale, panelX, panelY, showWozu);
    }

    public static int hotbarTop(int viewportHeight) {
        return Math.max(0, viewportHeight - HOTBAR_HEIGHT);
    }

    /** Runtime placement derived from the current viewport and adaptive scale. */
    public record Layout(float scale, int panelX, int panelY, boolean showWozu) {}

    private record Bounds(int x, int y, int width, int height) {
        boolean matches(UiSceneWidget widget) {
            return x == widget.x() && y == widget.y()
                    && width == widget.width() && height == widget.height();
        }
    }
}
