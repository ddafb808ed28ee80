package fr.velrelor.client.protocol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Pure layout primitives.
 */
public final class UiLayout {
    private UiLayout() {
    }

    /**
     * Sorts widgets by ascending z. For equal z the original index breaks the tie, so list order
     * is kept.
     */
    public static List<UiSceneWidget> orderedWidgets(UiScene scene) {
        ArrayList<IndexedWidget> indexed = new ArrayList<>(scene.widgets().size());
        for (int index = 0; index < scene.widgets().size(); index++) {
            indexed.add(new IndexedWidget(index, scene.widgets().get(index)));
        }
        indexed.sort(Comparator
                .comparingInt((IndexedWidget value) -> value.widget().z())
                .thenComparingInt(IndexedWidget::index));
        return indexed.stream().map(IndexedWidget::widget).toList();
    }

    public static int pageCount(int itemCount, int pageSize) {
        if (itemCount < 0 || pageSize < 1) {
            throw new IllegalArgumentException("Invalid pagination bounds");
        }
        // Ceiling division with at least one page. 0 items gives 1 page, and 10 items at 4 per
        // page gives 3.
        return Math.max(1, (itemCount + pageSize - 1) / pageSize);
    }

    /**
     * Negative or too-large pages land on the first or last page, so callers may pass unchecked
     * page numbers.
     */
    public static int clampPage(int page, int itemCount, int pageSize) {
        return Math.max(0, Math.min(page, pageCount(itemCount, pageSize) - 1));
    }

    public static int pageStart(int page, int itemCount, int pageSize) {
        return clampPage(page, itemCount, pageSize) * pageSize;
    }

    /**
     * End is exclusive. For 10 items at 4 per page, page 2 spans 8 to 10.
     */
    public static int pageEnd(int page, int itemCount, int pageSize) {
        return Math.min(itemCount, pageStart(page, itemCount, pageSize) + pageSize);
    }

    public static int centeredGridOffset(int index, int visibleItemCount, int columns, int cellWidth, int gap) {
        if (index < 0
                || visibleItemCount < 1
                || index >= visibleItemCount
                || columns < 1
                || cellWidth < 1
                || gap < 0) {
            throw new IllegalArgumentException("Invalid grid bounds");
        }

        // Left offset of a cell, with a short last row centred. With 5 items, 3 columns, width 10
        // and gap 2, the full row is 34 and the last row 22. That gives an inset of 6, so index 4
        // sits at 18.
        int row = index / columns;
        int firstInRow = row * columns;
        int itemsInRow = Math.min(columns, visibleItemCount - firstInRow);

        int fullWidth = columns * cellWidth + (columns - 1) * gap;
        int rowWidth = itemsInRow * cellWidth + (itemsInRow - 1) * gap;
        int centeredInset = (fullWidth - rowWidth) / 2;

        return centeredInset + (index - firstInRow) * (cellWidth + gap);
    }

    public static int gridRows(int itemCount, int columns, int bodyLineCount) {
        if (itemCount < 0 || columns < 1 || bodyLineCount < 0) {
            throw new IllegalArgumentException("Invalid grid bounds");
        }
        // Four rows only when items exceed three full rows and the body text is at most two lines.
        // Otherwise three.
        return itemCount > columns * 3 && bodyLineCount <= 2 ? 4 : 3;
    }

    public static RailPlacement verticalRailPlacement(
            int index,
            int itemCount,
            int top,
            int bottom,
            int minimumHeight,
            int maximumHeight
    ) {
        if (itemCount < 1
                || itemCount > 8
                || index < 0
                || index >= itemCount
                || top < 0
                || bottom <= top
                || minimumHeight < 1
                || maximumHeight < minimumHeight) {
            throw new IllegalArgumentException("Invalid navigation rail bounds");
        }

        // Integer slot bounds tile the rail without gaps. With top 0, bottom 100, 4 items, min 10
        // and max 20, the slot is 25 and the item 20, so index 1 has y 27.
        int railHeight = bottom - top;
        int slotTop = top + railHeight * index / itemCount;
        int slotBottom = top + railHeight * (index + 1) / itemCount;
        int slotHeight = Math.max(1, slotBottom - slotTop);
        int itemHeight = Math.max(minimumHeight, Math.min(maximumHeight, slotHeight - 2));
        // Caps height at the slot even below minimumHeight, so items never spill into neighbouring
        // slots.
        itemHeight = Math.min(itemHeight, slotHeight);
        return new RailPlacement(slotTop + Math.max(0, (slotHeight - itemHeight) / 2), itemHeight);
    }

    private record IndexedWidget(int index, UiSceneWidget widget) {
    }

    public record RailPlacement(int y, int height) {
    }
}
