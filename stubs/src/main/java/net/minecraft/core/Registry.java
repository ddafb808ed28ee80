// Stand-in for a game registry (not the real game): entries by identifier.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public final class Registry<T> {
    private final Map<Identifier, T> entries;

    public Registry(Map<Identifier, T> entries) {
        this.entries = Map.copyOf(entries);
    }

    public Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(entries.get(id));
    }
}
