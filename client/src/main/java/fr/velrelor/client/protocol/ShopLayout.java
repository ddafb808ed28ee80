/*
 * Fixes the shop screen's layout on a 400x300 design canvas: rail, two-column content area, tabs,
 * card grid, status line and footer, all given as canvas pixels. The helpers compute the
 * rectangles of grid, trade and empty-state cards and the width of the page progress bar. Every
 * rectangle is a Bounds, which rejects anything outside the canvas.
 */
package fr.velrelor.client.protocol;

public final class ShopLayout {
    public static final int WIDTH = 400;
    public static final int HEIGHT = 300;
    public static final int RAIL_LEFT = 20;
    public static final int RAIL_WIDTH = 40;
    public static final int RAIL_TOP = 24;
    public static final int RAIL_BOTTOM = 270;
    public static final int CONTENT_LEFT = 90;
    public static final int CONTENT_RIGHT = 358;
    public static final int COLUMN_GAP = 10;
    public static final int COLUMN_WIDTH = 129;
    public static final int TAB_TOP = 122;
    public static final int TAB_HEIGHT = 20;
    public static final int GRID_TOP = 146;
    public static final int GRID_BOTTOM = 252;
    public static final int STATUS_TOP = 254;
    public static final int STATUS_BOTTOM = 263;
    public static final int PAGE_TRACK_LEFT = 90;
    public static final int PAGE_TRACK_RIGHT = 148;
    public static final int PAGE_CONTEXT_LEFT = 154;
    public static final int EMPTY_STATE_TOP = 154;
    public static final int EMPTY_STATE_HEIGHT = 48;
    public static final int FOOTER_TOP = 264;
    public static final int FOOTER_BOTTOM = 288;

    /**
     * Construction fails for any rectangle that is empty or extends past WIDTH x HEIGHT.
     */
    public record Bounds(int x, int y, int width, int height) {
        public Bounds {
            if (x < 0 || y < 0 || width < 1 || height < 1 || x + width > WIDTH || y + height > HEIGHT)
                throw new IllegalArgumentException("Shop bounds exceed the design canvas");
        }

        /**
         * Edges are treated as half-open, so two rectangles that only share a border do not
         * intersect.
         */
        public boolean intersects(Bounds other) {
            return x < other.x + other.width && x + width > other.x
                    && y < other.y + other.height && y + height > other.y;
        }
    }

    private ShopLayout() {
    }

    /**
     * Lays out the cards two per row in the grid band, with row height shared out among the
     * reserved rows. With 3 rows the gap is 4 and the height (106 - 8) / 3 = 32, so index 3 lands
     * at row 1, column 1: x = 90 + 139 = 229 and y = 146 + 36 = 182. Its right edge, 229 + 129, is
     * exactly CONTENT_RIGHT.
     */
    public static Bounds gridCard(int index, int visibleItems, int reservedRows) {
        if (visibleItems < 1 || index < 0 || index >= visibleItems || reservedRows < 1 || reservedRows > 4)
            throw new IllegalArgumentException("Invalid shop grid bounds");
        int capacity = reservedRows * 2;
        if (visibleItems > capacity)
            throw new IllegalArgumentException("Shop grid capacity exceeded");

        // Four rows use a tighter gap: (106 - 9) / 4 = 24. Integer division leaves any remainder
        // as unused space at the bottom of the grid.
        int gap = reservedRows == 4 ? 3 : 4;
        int height = (GRID_BOTTOM - GRID_TOP - gap * (reservedRows - 1)) / reservedRows;
        int row = index / 2;
        int column = index % 2;
        int x = CONTENT_LEFT + column * (COLUMN_WIDTH + COLUMN_GAP);
        int y = GRID_TOP + row * (height + gap);
        return new Bounds(x, y, COLUMN_WIDTH, height);
    }

    /**
     * Two columns of three fixed 28-pixel rows starting at 158, with tops at 158, 190 and 222; the
     * last row ends at 250, inside GRID_BOTTOM.
     */
    public static Bounds tradeCard(int side, int row) {
        if (side < 0 || side > 1 || row < 0 || row > 2)
            throw new IllegalArgumentException("Invalid shop trade position");
        int top = 158;
        int gap = 4;
        int height = 28;
        return new Bounds(CONTENT_LEFT + side * (COLUMN_WIDTH + COLUMN_GAP), top + row * (height + gap), COLUMN_WIDTH, height);
    }

    /**
     * One of two column-wide placeholders placed side by side at the empty-state height.
     */
    public static Bounds emptyStateCard(int side) {
        if (side < 0 || side > 1)
            throw new IllegalArgumentException("Invalid empty-state side");
        return new Bounds(CONTENT_LEFT + side * (COLUMN_WIDTH + COLUMN_GAP), EMPTY_STATE_TOP, COLUMN_WIDTH, EMPTY_STATE_HEIGHT);
    }

    /**
     * Scales the 58-pixel track by page / pageCount. Page 2 of 3 rounds 38.67 up to 39, and page 1
     * of 100 rounds to 0 but is floored to 1 so the bar stays visible.
     */
    public static int pageProgressWidth(int page, int pageCount) {
        if (pageCount < 1 || page < 1 || page > pageCount)
            throw new IllegalArgumentException("Invalid shop page");
        int maximum = PAGE_TRACK_RIGHT - PAGE_TRACK_LEFT;
        return Math.max(1, (int) Math.round(maximum * (page / (double) pageCount)));
    }
}
