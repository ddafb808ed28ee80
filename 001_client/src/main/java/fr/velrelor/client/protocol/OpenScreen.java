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
        UiScene scene
) implements ServerMessage {
    /**
     * scene is stored as given and may be null. The control and navigation lists are copied and
     * must not be null.
     */
    public OpenScreen {
        instanceId = Objects.requireNonNull(instanceId, "instanceId");
        route = Objects.requireNonNull(route, "route");
        title = title == null ? "" : title;
        content = content == null ? "" : content;
        // A missing accent falls back to "green". Other missing strings become empty text.
        accent = accent == null ? "green" : accent;
        background = background == null ? "" : background;
        controls = List.copyOf(controls);
        navigation = List.copyOf(navigation);
    }
}
