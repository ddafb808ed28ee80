/*
 * Links an instance, a control and a token, and the constructor rejects any malformed value.
 * create supplies a random requestId, so callers pass only three arguments.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;
import java.util.UUID;

public record UiAction(
        String instanceId,
        String controlId,
        String token,
        String requestId
) {
    public UiAction {
        requireUuid(instanceId, "instanceId");
        // controlId is checked for length only, from 1 to 96 characters; for example, an empty id
        // or a 97-character id throws.
        requireText(controlId, "controlId", 1, 96);
        requireUuid(token, "token");
        requireUuid(requestId, "requestId");
    }

    public static UiAction create(String instanceId, String controlId, String token) {
        return new UiAction(instanceId, controlId, token, UUID.randomUUID().toString());
    }

    private static void requireUuid(String value, String field) {
        Objects.requireNonNull(value, field);
        try {
            // The string is parsed only to check its format. The parsed UUID is discarded, and the
            // field keeps the original string.
            UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            // Rewraps the parse failure so the message names the field that failed.
            throw new IllegalArgumentException(field + " must be a UUID", exception);
        }
    }

    private static void requireText(String value, String field, int min, int max) {
        Objects.requireNonNull(value, field);
        if (value.length() < min || value.length() > max) {
            throw new IllegalArgumentException(field + " length must be in [" + min + ", " + max + "]");
        }
    }
}
