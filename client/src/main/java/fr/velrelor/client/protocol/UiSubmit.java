/*
 * Holds form values submitted for an instance. instanceId, submitToken and requestId must all
 * parse as UUIDs, and create generates the requestId randomly, as UiAction does.
 */
package fr.velrelor.client.protocol;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record UiSubmit(
        String instanceId,
        String submitToken,
        String requestId,
        Map<String, String> values
) {
    public UiSubmit {
        requireUuid(instanceId, "instanceId");
        requireUuid(submitToken, "submitToken");
        requireUuid(requestId, "requestId");
        // The explicit check gives a null map a clear message before it is copied.
        Objects.requireNonNull(values, "values");
        // Map.copyOf returns an unmodifiable map and throws on any null key or value. It does not
        // keep the LinkedHashMap's insertion order.
        values = Map.copyOf(new LinkedHashMap<>(values));
    }

    public static UiSubmit create(String instanceId, String submitToken, Map<String, String> values) {
        return new UiSubmit(instanceId, submitToken, UUID.randomUUID().toString(), values);
    }

    private static void requireUuid(String value, String field) {
        Objects.requireNonNull(value, field);
        try {
            UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(field + " must be a UUID", exception);
        }
    }
}
