/*
 * Describes one scene widget with its position, size, stacking order z and display properties. id
 * and kind are mandatory, and the numeric fields, fontSize included, are stored unchecked.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

public record UiSceneWidget(
        String id,
        String kind,
        int x,
        int y,
        int width,
        int height,
        int z,
        String asset,
        String label,
        String binding,
        String color,
        int fontSize,
        String align,
        String controlId,
        String iconAsset,
        String region
) {
    public UiSceneWidget {
        id = Objects.requireNonNull(id, "id");
        kind = Objects.requireNonNull(kind, "kind");
        asset = asset == null ? "" : asset;
        label = label == null ? "" : label;
        binding = binding == null ? "" : binding;
        color = color == null ? "" : color;
        // align and region get non-empty defaults, left and content, while the other optional
        // strings fall back to an empty string.
        align = align == null ? "left" : align;
        controlId = controlId == null ? "" : controlId;
        iconAsset = iconAsset == null ? "" : iconAsset;
        region = region == null ? "content" : region;
    }
}
