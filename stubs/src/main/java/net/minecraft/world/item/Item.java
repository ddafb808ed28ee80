// Stand-in for the game's Item (not the real game): its registry id.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public record Item(Identifier id) {
}
