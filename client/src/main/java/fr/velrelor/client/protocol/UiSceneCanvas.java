/*
 * Holds the canvas size and background asset. Width and height are not range-checked; only
 * backgroundAsset is checked for null.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

public record UiSceneCanvas(
        int width,
        int height,
        String backgroundAsset
) {
    public UiSceneCanvas {
        backgroundAsset = Objects.requireNonNull(backgroundAsset, "backgroundAsset");
    }
}
