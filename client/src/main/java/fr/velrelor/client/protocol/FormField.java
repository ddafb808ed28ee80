/*
 * Describes one text-entry field and rejects a null id or label and any maxLength outside 1 to
 * 1024; a null placeholder becomes empty.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

/**
 * A text-entry field accepted by FORM_V1.
 */
public record FormField(String id, String label, String placeholder, int maxLength) {
    public FormField {
        id = Objects.requireNonNull(id, "id");
        label = Objects.requireNonNull(label, "label");
        placeholder = placeholder == null ? "" : placeholder;
        if (maxLength < 1 || maxLength > 1024) {
            throw new IllegalArgumentException("maxLength must be in [1, 1024]");
        }
    }
}
