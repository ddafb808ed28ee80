// Stand-in for the game's built-in registries (not the real game): a short list of vanilla items.
package net.minecraft.core.registries;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    /**
     * Only these items, unlike the game's registry of every vanilla item, so other ids give empty.
     */
    public static final Registry<Item> ITEM = new Registry<>(Stream.of(
                    "apple", "bread", "carrot", "cooked_beef", "golden_apple", "diamond", "emerald",
                    "gold_ingot", "iron_ingot", "coal", "oak_log", "stone", "cobblestone", "dirt",
                    "sand", "glass", "torch", "chest", "paper", "book", "diamond_sword",
                    "iron_pickaxe", "bow", "arrow", "wheat", "compass", "clock", "map")
            .map(path -> Identifier.fromNamespaceAndPath("minecraft", path))
            .collect(Collectors.toMap(id -> id, Item::new)));

    private BuiltInRegistries() {
    }
}
