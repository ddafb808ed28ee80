package fr.velrelor.client.protocol;

import java.util.Objects;

/**
 * An action widget accepted by SCREEN_V1.
 */
public record UiControl(
        String id,
        String label,
        String description,
        String icon,
        String token,
        Integer x,
        Integer y,
        Integer width,
        Integer height,
        String color,
        String region,
        boolean selected
) {
    public UiControl {
        id = Objects.requireNonNull(id, "id");
        label = Objects.requireNonNull(label, "label");
        description = description == null ? "" : description;
        icon = icon == null ? "" : icon;
        color = color == null ? "" : color;
        // Region defaults to "content", and only the exact text "navigation" makes isNavigation
        // true. x, y, width and height may stay null.
        region = region == null ? "content" : region;
        // A null token is rejected even though other text fields get defaults.
        token = Objects.requireNonNull(token, "token");
    }

    public boolean isNavigation() {
        return region.equals("navigation");
    }
}
