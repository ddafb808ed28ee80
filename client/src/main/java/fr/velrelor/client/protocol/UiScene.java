/*
 * Holds a declarative scene with a required canvas and widgets copied into an unmodifiable list.
 * schemaVersion is stored unchecked.
 */
package fr.velrelor.client.protocol;

import java.util.List;
import java.util.Objects;

/**
 * Declarative SCREEN_V1 scene.
 */
public record UiScene(
        int schemaVersion,
        UiSceneCanvas canvas,
        List<UiSceneWidget> widgets
) {
    public UiScene {
        canvas = Objects.requireNonNull(canvas, "canvas");
        widgets = List.copyOf(widgets);
    }
}
