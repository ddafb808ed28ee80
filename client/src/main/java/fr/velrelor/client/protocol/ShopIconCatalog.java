/*
 * Lists the shop icon families and their icon counts, checks whether an icon key names a real
 * icon, and enumerates every key. Keys take the form family_NN: a lowercase family name, an
 * underscore and a two-digit index from 01 up to the family's size. isKnown and allKeys both read
 * the same FAMILIES list, so a family added there is picked up by both.
 */
package fr.velrelor.client.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ShopIconCatalog {
    /**
     * Names must be lowercase letters and underscores, starting with a letter, and the size must
     * be 1 to 99 so that it fits two digits.
     */
    public record Family(String name, int size) {
        public Family {
            if (name == null || !name.matches("[a-z][a-z_]*") || size < 1 || size > 99)
                throw new IllegalArgumentException("Invalid shop icon family");
        }
    }

    public static final List<Family> FAMILIES = List.of(
            new Family("alchemy", 17),
            new Family("blocks", 15),
            new Family("effects", 16),
            new Family("equipment", 18),
            new Family("food", 17),
            new Family("loot_status", 16),
            new Family("materials", 16),
            new Family("navigation", 16),
            new Family("redstone", 16),
            new Family("utility", 16)
    );
    /**
     * Equals the sum of the family sizes: 17+15+16+18+17+16+16+16+16+16 = 163.
     */
    public static final int ICON_COUNT = 163;

    private ShopIconCatalog() {
    }

    /**
     * Case-insensitive. "Food_07" is lowercased to "food_07", and the last underscore at index 4
     * leaves exactly two trailing characters. Index 7 is within food's 17, so the key is accepted;
     * "food_7" fails the length check.
     */
    public static boolean isKnown(String value) {
        if (value == null || value.isBlank())
            return false;
        String key = value.toLowerCase(Locale.ROOT);
        // The last underscore is used, so family names that contain underscores, such as
        // loot_status, still split correctly.
        int separator = key.lastIndexOf('_');
        // A separator at index 0 would leave an empty family name, and the length check demands
        // exactly two characters after the underscore.
        if (separator < 1 || separator + 3 != key.length())
            return false;

        int index;
        try {
            index = Integer.parseInt(key.substring(separator + 1));
        } catch (NumberFormatException ignored) {
            return false;
        }
        String family = key.substring(0, separator);
        return FAMILIES.stream().anyMatch(candidate ->
                candidate.name().equals(family) && index >= 1 && index <= candidate.size());
    }

    /**
     * Yields every key in FAMILIES order with zero-padded indices, for example alchemy_01 through
     * alchemy_17 first, then blocks_01.
     */
    public static List<String> allKeys() {
        var keys = new ArrayList<String>(ICON_COUNT);
        for (var family : FAMILIES)
            for (int index = 1; index <= family.size(); index++)
                keys.add(family.name() + "_" + String.format(Locale.ROOT, "%02d", index));
        return List.copyOf(keys);
    }
}
