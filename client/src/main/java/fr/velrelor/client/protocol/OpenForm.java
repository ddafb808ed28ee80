/*
 * Carries a form to show, with its fields, navigation controls and a required submitToken of the
 * kind UiSubmit also carries. A null title or instruction becomes empty.
 */
package fr.velrelor.client.protocol;

import java.util.List;
import java.util.Objects;

public record OpenForm(
        int protocolMajor,
        String instanceId,
        String route,
        String title,
        String instruction,
        List<FormField> fields,
        List<UiControl> navigation,
        String submitToken
) implements ServerMessage {
    public OpenForm {
        instanceId = Objects.requireNonNull(instanceId, "instanceId");
        route = Objects.requireNonNull(route, "route");
        title = title == null ? "" : title;
        instruction = instruction == null ? "" : instruction;
        // List.copyOf makes both lists unmodifiable and throws on a null list or a null element.
        fields = List.copyOf(fields);
        navigation = List.copyOf(navigation);
        submitToken = Objects.requireNonNull(submitToken, "submitToken");
    }
}
