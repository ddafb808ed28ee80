/*
 * Holds a server outcome keyed by a requestId, like those UiAction and UiSubmit generate.
 * requestId and status are required, and a null message becomes empty.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

public record UiResult(
        String requestId,
        String status,
        String message
) implements ServerMessage {
    public UiResult {
        requestId = Objects.requireNonNull(requestId, "requestId");
        status = Objects.requireNonNull(status, "status");
        message = message == null ? "" : message;
    }
}
