/*
 * Holds a server message that asks the client to open or refresh a UI screen, with its identity,
 * text, styling, control lists, scene and presentation.
 */
package fr.velrelor.client.protocol;

import java.util.List;
import java.util.Objects;

public record OpenScreen(
        int protocolMajor,
        String instanceId,
        int revision,
        String route,
        String title,
        String content,
        String accent,
        int columns,
        String background,
        boolean showExitAction,
        List<UiControl> controls,
        List<UiControl> navigation,
        UiScene scene,
        UiPresentation presentation
) implements ServerMessage {
    /**
     * instanceId and route are required. Null text fields become empty strings, a null accent
     * becomes "green" and a null presentation becomes the empty one. The control lists are copied
     * immutably and must not be null, while scene is stored without any check.
     */
    public OpenScreen {
        Objects.requireNonNull(instanceId, "instanceId");
        Objects.requireNonNull(route, "route");
        title = title == null ? "" : title;
        content = content == null ? "" : content;
        accent = accent == null ? "green" : accent;
        background = background == null ? "" : background;
        controls = List.copyOf(controls);
        navigation = List.copyOf(navigation);
        presentation = presentation == null ? UiPresentation.empty() : presentation;
    }
}
