/*
 * Maps shop icon keys to textures under the velrelor namespace, and picks a default icon key
 * either from the wording of a navigation label or from a control role string. Keys that
 * ShopIconCatalog does not accept produce null instead of a texture.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ShopIconCatalog;

import java.util.Locale;

import net.minecraft.resources.Identifier;

final class ShopIconRegistry {
  private ShopIconRegistry() {}

  /**
   * Returns null for keys ShopIconCatalog rejects. A known key is lowercased with the root locale,
   * so the texture path never depends on the player's locale.
   */
  static Identifier icon(String key) {
    if (!ShopIconCatalog.isKnown(key)) {
      return null;
    }
    return Identifier.fromNamespaceAndPath(
            "velrelor",
            "textures/gui/shop_v2/icons/" + key.toLowerCase(Locale.ROOT) + ".png");
  }

  /**
   * The label is lowercased, then checked by substring in a fixed order, so the first match wins.
   * A null label becomes empty and falls through to the last default. The accent-free "metier"
   * check also catches labels written without the accent.
   */
  static String navigationFallback(String label) {
    String value = label == null ? "" : label.toLowerCase(Locale.ROOT);
    if (value.contains("accueil")) return "navigation_07";
    if (value.contains("boutique")) return "navigation_09";
    if (value.contains("march")) return "materials_06";
    if (value.contains("offre")) return "navigation_10";
    if (value.contains("coffre") || value.contains("banque")) return "navigation_08";
    if (value.contains("métier") || value.contains("metier")) return "equipment_04";
    if (value.contains("fortune")) return "utility_14";
    if (value.contains("historique")) return "navigation_15";
    return "navigation_14";
  }

  static String roleFallback(String role) {
    // Null is turned into an empty string first, because a switch on a null String throws. Any
    // role not listed gets the default key.
    return switch (role == null ? "" : role) {
      case "buy" -> "loot_status_15";
      case "sell" -> "materials_06";
      case "owned_view" -> "navigation_09";
      case "catalog_view" -> "navigation_11";
      case "page_previous", "back" -> "navigation_05";
      case "page_next" -> "navigation_04";
      case "search" -> "utility_06";
      default -> "navigation_16";
    };
  }
}
