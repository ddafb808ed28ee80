/*
 * Immutable carrier of typed presentation values for a UI scene. Its compact constructor turns
 * null strings into "" and copies the quantity list, so string accessors and isShop need no null
 * checks. Numeric fields remain nullable boxed values, and empty() builds an instance with every
 * one of them null.
 */
package fr.velrelor.client.protocol;

import java.util.List;

/** Typed presentation values; null strings become empty and null quantities an empty list. */
public record UiPresentation(
        String kind,
        String visualKey,
        String departmentId,
        String articleSku,
        Long purse,
        Long bank,
        Integer owned,
        Long buyPrice,
        Long sellPrice,
        Integer page,
        Integer pageCount,
        Integer itemCount,
        Integer ownedTypes,
        Long ownedValue,
        List<Integer> quantities) {

    public UiPresentation {
        kind = normalize(kind);
        visualKey = normalize(visualKey);
        departmentId = normalize(departmentId);
        articleSku = normalize(articleSku);
        // List.copyOf yields an unmodifiable list and rejects null elements.
        quantities = quantities == null ? List.of() : List.copyOf(quantities);
    }

    public static UiPresentation empty() {
        return new UiPresentation("", "", "", "", null, null, null, null, null,
                null, null, null, null, null, List.of());
    }

    public boolean isShop() {
        // After the constructor, kind is never null, so "" and any other non-shop kind fall to
        // false.
        return switch (kind) {
            case "shop_departments", "shop_category", "shop_article", "shop_owned" -> true;
            default -> false;
        };
    }

    private static String normalize(String value) {
        return value == null ? "" : value;
    }
}
