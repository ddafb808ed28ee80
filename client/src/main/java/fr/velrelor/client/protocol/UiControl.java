/*
 * Holds one control sent by the server. The compact constructor throws NullPointerException for a
 * null id, label or token. It replaces the other null strings with defaults, so validators can
 * call role(), itemId() or region() without null checks.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

/** A typed command control exposed by the server. */
public record UiControl(String id, String label, String description, String icon, String token,
                        Integer x, Integer y, Integer width, Integer height,
                        String color, String region, boolean selected, String itemId,
                        String visualKey, String role, Integer quantity,
                        Long totalPrice, Integer owned) {
    public UiControl {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        description = description == null ? "" : description;
        icon = icon == null ? "" : icon;
        color = color == null ? "" : color;
        // A control without a region counts as content, so isNavigation returns false for it.
        region = region == null ? "content" : region;
        itemId = itemId == null ? "" : itemId;
        visualKey = visualKey == null ? "" : visualKey;
        role = role == null ? "" : role;
        Objects.requireNonNull(token, "token");
    }

    public boolean isNavigation() {
        return region.equals("navigation");
    }
}
