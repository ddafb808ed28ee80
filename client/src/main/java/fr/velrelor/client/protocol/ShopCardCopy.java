/*
 * Formats shop card detail text for display in at most two lines.
 */
package fr.velrelor.client.protocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits bullet-separated detail text into a first line and a joined remainder.
 */
public final class ShopCardCopy {
    private ShopCardCopy() {
    }

    /**
     * Splits on line breaks and on bullets, then drops empty pieces. For example "Damage 5 • Speed
     * 2\nDurability 100" becomes "Damage 5" and "Speed 2 • Durability 100". Null or blank input
     * gives an empty list.
     */
    public static List<String> detailLines(String stats) {
        if (stats == null || stats.isBlank())
            return List.of();

        List<String> fragments = new ArrayList<>();
        for (String line : stats.lines().toList()) {
            for (String fragment : line.split("\\s*•\\s*")) {
                // Collapses runs of whitespace inside a fragment into single spaces.
                String text = fragment.replaceAll("\\s+", " ").strip();
                if (!text.isBlank())
                    fragments.add(text);
            }
        }
        if (fragments.isEmpty())
            return List.of();
        if (fragments.size() == 1)
            return List.of(fragments.getFirst());
        return List.of(fragments.getFirst(), String.join(" • ", fragments.subList(1, fragments.size())));
    }
}
