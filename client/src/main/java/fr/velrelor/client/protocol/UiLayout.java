/*
 * Stateless layout rules for client UI scenes: stable z-ordering of scene widgets, pagination
 * arithmetic, centred grid offsets, capped grid row counts, vertical navigation rail slots, and
 * sorting footer controls into previous, next and return roles by role string or normalised label.
 * The page helpers chain, with pageEnd calling pageStart, which calls clampPage, which calls
 * pageCount, so they all share one validation and clamping path. No mutable state exists, and
 * results depend only on arguments and the constants.
 */
package fr.velrelor.client.protocol;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

/** Pure layout rules for client UI scenes. */
public final class UiLayout {
    public static final int GENERIC_GRID_COLUMNS = 2;
    public static final int MAX_GENERIC_GRID_ROWS = 3;

    /**
     * Entries are matched against normalizedFirstLine output, so they must be uppercase ASCII
     * letters with single spaces and no accents.
     */
    private static final Set<String> FOOTER_RETURN_LABELS = Set.of(
            "RETOUR", "BACK", "ANNULER", "CANCEL",
            "RETOUR A LA BOUTIQUE", "RETOUR A MES QUETES", "RETOUR AU COFFRE",
            "RETOUR AUX OFFRES", "RETOUR AU MARCHE", "RETOUR AUX FORTUNES",
            "RETOUR AUX JOUEURS", "RETOUR AU MENU JOUEUR", "RETOUR AU SOMMAIRE");

    private UiLayout() {
    }

    /** Sorted by z; equal z values keep their original order. */
    public static List<UiSceneWidget> orderedWidgets(UiScene scene) {
        // Pairing each widget with its list position lets the sort break z ties by index.
        ArrayList<IndexedWidget> indexed = new ArrayList<>(scene.widgets().size());
        for (int index = 0; index < scene.widgets().size(); index++) {
            indexed.add(new IndexedWidget(index, scene.widgets().get(index)));
        }
        indexed.sort(Comparator.comparingInt((IndexedWidget value) -> value.widget().z())
                .thenComparingInt(IndexedWidget::index));
        return indexed.stream().map(IndexedWidget::widget).toList();
    }

    public static int pageCount(int itemCount, int pageSize) {
        if (itemCount < 0 || pageSize < 1) {
            throw new IllegalArgumentException("Invalid pagination bounds");
        }
        // Ceiling division that still yields one page for zero items; for example, 7 items with
        // page size 3 gives (7 + 2) / 3 = 3.
        return Math.max(1, (itemCount + pageSize - 1) / pageSize);
    }

    public static int clampPage(int page, int itemCount, int pageSize) {
        // Out-of-range pages clamp into 0 to pageCount - 1; for example, page 5 with 7 items of
        // size 3 becomes 2, and page -1 becomes 0.
        return Math.max(0, Math.min(page, pageCount(itemCount, pageSize) - 1));
    }

    public static int pageStart(int page, int itemCount, int pageSize) {
        return clampPage(page, itemCount, pageSize) * pageSize;
    }

    public static int pageEnd(int page, int itemCount, int pageSize) {
        // The exclusive end is cut at itemCount for a partial last page; for example, page 2 with
        // 7 items of size 3 gives start 6 and end 7.
        return Math.min(itemCount, pageStart(page, itemCount, pageSize) + pageSize);
    }

    public static boolean isEconomyRoute(String route) {
        Objects.requireNonNull(route, "route");
        // A trailing "_r" plus digits is dropped, so "Eco_Shop_r2" becomes "eco_shop"; the
        // prefixes then match at the start or after ':' or '/'.
        String normalized = route.toLowerCase(Locale.ROOT).replaceAll("_r\\d+$", "");
        return normalized.startsWith("eco_") || normalized.startsWith("economy_")
                || normalized.contains(":eco_") || normalized.contains(":economy_")
                || normalized.contains("/eco_") || normalized.contains("/economy_");
    }

    public static int centeredGridOffset(int index, int visibleItemCount, int columns,
                                         int cellWidth, int gap) {
        if (index < 0 || visibleItemCount < 1 || index >= visibleItemCount
                || columns < 1 || cellWidth < 1 || gap < 0) {
            throw new IllegalArgumentException("Invalid grid bounds");
        }
        int row = index / columns;
        int firstInRow = row * columns;
        // Only the last row can hold fewer than columns items, and only that row gets a non-zero
        // inset.
        int itemsInRow = Math.min(columns, visibleItemCount - firstInRow);
        int fullWidth = columns * cellWidth + (columns - 1) * gap;
        int rowWidth = itemsInRow * cellWidth + (itemsInRow - 1) * gap;
        // Example with 3 items, 2 columns, cellWidth 40 and gap 4: index 2 sits alone in row 1,
        // fullWidth 84, rowWidth 40, inset 22, so the offset is 22.
        int centeredInset = (fullWidth - rowWidth) / 2;
        return centeredInset + (index - firstInRow) * (cellWidth + gap);
    }

    public static int gridRows(int itemCount, int columns, int bodyLineCount) {
        if (itemCount < 0 || columns < 1 || bodyLineCount < 0) {
            throw new IllegalArgumentException("Invalid grid bounds");
        }
        // Ceiling of itemCount / columns, then held between 1 and MAX_GENERIC_GRID_ROWS; for
        // example, 7 items in 2 columns gives 4 rows, capped to 3.
        int populatedRows = itemCount / columns + (itemCount % columns == 0 ? 0 : 1);
        return Math.min(MAX_GENERIC_GRID_ROWS, Math.max(1, populatedRows));
    }

    public static boolean canShowTwoLineButtonText(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Invalid button bounds");
        }
        return width >= 48 && height >= 20;
    }

    public enum FooterControlRole {
        NONE,
        PREVIOUS_PAGE,
        RETURN,
        NEXT_PAGE
    }

    public static FooterControlRole footerControlRole(UiControl control) {
        Objects.requireNonNull(control, "control");
        // A known role string wins, and the label is consulted only when the role is none of the
        // three.
        return switch (control.role()) {
            case "page_previous" -> FooterControlRole.PREVIOUS_PAGE;
            case "page_next" -> FooterControlRole.NEXT_PAGE;
            case "back" -> FooterControlRole.RETURN;
            default -> {
                // Normalising makes formatting codes, accents, punctuation and case irrelevant, so
                // "Page précédente" matches "PAGE PRECEDENTE".
                String label = normalizedFirstLine(control.label());
                if (label.equals("PAGE PRECEDENTE") || label.equals("PREVIOUS PAGE")) {
                    yield FooterControlRole.PREVIOUS_PAGE;
                }
                if (label.equals("PAGE SUIVANTE") || label.equals("NEXT PAGE")) {
                    yield FooterControlRole.NEXT_PAGE;
                }
                if (FOOTER_RETURN_LABELS.contains(label)) {
                    yield FooterControlRole.RETURN;
                }
                yield FooterControlRole.NONE;
            }
        };
    }

    public record RailPlacement(int y, int height) {
    }

    public static RailPlacement verticalRailPlacement(int index, int itemCount, int top,
                                                      int bottom, int minimumHeight,
                                                      int maximumHeight) {
        if (itemCount < 1 || itemCount > 8 || index < 0 || index >= itemCount
                || top < 0 || bottom <= top || minimumHeight < 1
                || maximumHeight < minimumHeight) {
            throw new IllegalArgumentException("Invalid navigation rail bounds");
        }
        int railHeight = bottom - top;
        // Both edges come from the same integer formula, so adjacent slots share boundaries
        // without gaps. Example: top 0, bottom 100, 3 items, index 1 gives slot 33 to 66 and
        // height 33; with heights 20 to 24, itemHeight is 24 and y is 33 + 4 = 37.
        int slotTop = top + railHeight * index / itemCount;
        int slotBottom = top + railHeight * (index + 1) / itemCount;
        int slotHeight = Math.max(1, slotBottom - slotTop);
        // Subtracting 2 leaves slack inside the slot before the min/max bounds apply.
        int itemHeight = Math.max(minimumHeight, Math.min(maximumHeight, slotHeight - 2));
        // Never taller than its slot, even if minimumHeight is larger.
        // Caps height at the slot even below minimumHeight, so items never spill into neighbouring
        // slots.
        itemHeight = Math.min(itemHeight, slotHeight);
        return new RailPlacement(slotTop + Math.max(0, (slotHeight - itemHeight) / 2), itemHeight);
    }

    private record IndexedWidget(int index, UiSceneWidget widget) {
    }

    private static String normalizedFirstLine(String raw) {
        // A null or entirely blank label yields "", which matches no footer label.
        String firstLine = raw == null ? "" : raw.lines()
                .map(String::strip)
                .filter(line -> !line.isBlank())
                .findFirst()
                .orElse("");
        // Strips section-sign formatting codes followed by a hex digit or K to O, R or X,
        // case-insensitively.
        String withoutFormatting = firstLine.replaceAll("(?i)\u00a7[0-9A-FK-ORX]", "");
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // then removed.
        String ascii = Normalizer.normalize(withoutFormatting, Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toUpperCase(Locale.ROOT);
        // Any remaining non-letter, digits included, becomes a space, and runs of spaces collapse,
        // so "Retour!" becomes "RETOUR".
        return ascii.replaceAll("[^A-Z ]", " ").replaceAll("\\s+", " ").strip();
    }
}
