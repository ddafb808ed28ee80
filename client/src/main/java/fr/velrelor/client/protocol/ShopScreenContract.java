/*
 * Decides whether a server-sent shop screen may be drawn, using four screen kinds: departments,
 * category, article and owned items. canRender wraps isValid so that any runtime exception counts
 * as a rejection. isValid first runs checks shared by all kinds: the presentation numbers, the
 * eight navigation tabs with the shop tab selected, the commerce fields of each content role, and
 * control ids that are unique across both lists. It then switches on the kind to a layout check
 * for that kind. The category and owned checks both use validPagedControls, which recomputes
 * paging from an item total. Everything is static and stateless.
 */
package fr.velrelor.client.protocol;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** Validation of the shop screen metadata sent by the server before it is rendered. */
public final class ShopScreenContract {
    /**
     * The four accepted presentation kinds. KINDS rejects any other value before isValid switches
     * on these constants.
     */
    public static final String DEPARTMENTS = "shop_departments";
    public static final String CATEGORY = "shop_category";
    public static final String ARTICLE = "shop_article";
    public static final String OWNED = "shop_owned";

    /**
     * Navigation must contain exactly this many controls, one for each key of NAVIGATION_VISUALS.
     */
    private static final int NAVIGATION_COUNT = 8;
    /**
     * The most articles one list page may show. Page counts and visible-article counts are derived
     * from it.
     */
    private static final int PAGE_SIZE = 6;
    /**
     * Accepts only ids in the minecraft namespace followed by 1 to 96 lowercase letters, digits or
     * underscores. matches() requires the whole string to fit the pattern.
     */
    private static final Pattern SAFE_ITEM_ID = Pattern.compile("minecraft:[a-z0-9_]{1,96}");
    /**
     * A slug starts with a lowercase letter and is 1 to 96 characters long in total.
     */
    private static final Pattern SAFE_SLUG = Pattern.compile("[a-z][a-z0-9_]{0,95}");
    private static final Set<String> KINDS = Set.of(
            DEPARTMENTS,
            CATEGORY,
            ARTICLE,
            OWNED);
    private static final String SELECTED_NAVIGATION_ROLE = "navigation_shop";
    /**
     * Pairs each navigation role with the only visual key accepted for it. The key set is also the
     * exact set of roles the navigation must cover.
     */
    private static final Map<String, String> NAVIGATION_VISUALS = Map.of(
            "navigation_home", "navigation_07",
            "navigation_shop", "navigation_09",
            "navigation_market", "materials_06",
            "navigation_offers", "navigation_10",
            "navigation_bank", "navigation_08",
            "navigation_jobs", "equipment_04",
            "navigation_rankings", "utility_14",
            "navigation_history", "navigation_15");
    /**
     * Content controls may use only these roles; any other role fails hasValidContentControls.
     */
    private static final Set<String> CONTENT_ROLES = Set.of(
            "department",
            "article",
            "buy",
            "sell",
            "back",
            "page_previous",
            "page_next",
            "catalog_view",
            "owned_view");

    private ShopScreenContract() {
    }

    public static boolean canRender(OpenScreen screen) {
        if (screen == null) return false;
        try {
            // Set.of collections throw NullPointerException from contains(null). A null kind
            // therefore lands in the catch and yields false.
            return isValid(screen);
        } catch (RuntimeException exception) {
            // Malformed UI metadata is rejected instead of crashing the client.
            return false;
        }
    }

    private static boolean isValid(OpenScreen screen) {
        UiPresentation presentation = screen.presentation();
        // Every shop kind must offer the exit action.
        if (presentation == null || !KINDS.contains(presentation.kind()) || !screen.showExitAction()) return false;
        // The shared checks run before the kind-specific ones, and the later checks rely on them.
        // For example, they guarantee that quantities() is non-null and that every buy or sell
        // control has a non-null owned count.
        if (!hasCommonPresentation(presentation)
                || !hasExactNavigation(screen.navigation())
                || !hasValidContentControls(screen.controls())
                || !hasUniqueControlIds(screen.controls(), screen.navigation())) return false;
        return switch (presentation.kind()) {
            case DEPARTMENTS -> validDepartments(screen.controls(), presentation);
            case CATEGORY -> validCategory(screen.controls(), presentation);
            case OWNED -> validOwned(screen.controls(), presentation);
            case ARTICLE -> validArticle(screen.controls(), presentation);
            default -> false;
        };
    }

    private static boolean hasCommonPresentation(UiPresentation presentation) {
        return ShopIconCatalog.isKnown(presentation.visualKey())
                && nonNegative(presentation.purse())
                && nonNegative(presentation.bank())
                && positive(presentation.itemCount())
                && nonNegative(presentation.ownedTypes())
                && nonNegative(presentation.ownedValue())
                && presentation.quantities() != null;
    }

    private static boolean hasExactNavigation(List<UiControl> navigation) {
        if (navigation == null || navigation.size() != NAVIGATION_COUNT) return false;
        Set<String> roles = new HashSet<>();
        int selectedCount = 0;
        String selectedRole = "";
        for (UiControl control : navigation) {
            if (!validBaseControl(control, "navigation")) return false;
            String expectedVisual = NAVIGATION_VISUALS.get(control.role());
            if (expectedVisual == null || !expectedVisual.equals(control.visualKey())) return false;
            // Navigation tabs carry no item id, quantity, total or owned count, and each role may
            // appear only once.
            if (!roles.add(control.role()) || !empty(control.itemId()) || !hasNoCommerceValues(control)) {
                return false;
            }
            if (control.selected()) {
                selectedCount++;
                selectedRole = control.role();
            }
        }
        // Eight controls whose roles are distinct and all present in NAVIGATION_VISUALS already
        // cover its key set. What remains is that exactly one tab is selected and that tab is the
        // shop tab.
        return roles.equals(NAVIGATION_VISUALS.keySet())
                && selectedCount == 1
                && SELECTED_NAVIGATION_ROLE.equals(selectedRole);
    }

    private static boolean hasValidContentControls(List<UiControl> controls) {
        if (controls == null) return false;
        for (UiControl control : controls) {
            // Department and article controls also need a non-blank description.
            if (!validBaseControl(control, "content")
                    || !CONTENT_ROLES.contains(control.role())
                    || !ShopIconCatalog.isKnown(control.visualKey())
                    || !validOptionalItemId(control.itemId())
                    || ((control.role().equals("department") || control.role().equals("article"))
                    && blank(control.description()))) return false;
            // The switch yields true when a role breaks its commerce rule. Articles need an item
            // and an owned count but no quantity or total. Buy and sell need an item, a quantity
            // from 1 to 64, and a non-negative total and owned count. All other roles carry none
            // of the three values.
            if (switch (control.role()) {
                case "article" -> !validRequiredItemId(control.itemId())
                        || !nonNegative(control.owned())
                        || control.quantity() != null
                        || control.totalPrice() != null;
                case "buy", "sell" -> !validRequiredItemId(control.itemId())
                        || !validQuantity(control.quantity())
                        || !nonNegative(control.totalPrice())
                        || !nonNegative(control.owned());
                default -> !hasNoCommerceValues(control);
            }) {
                return false;
            }
        }
        return true;
    }

    private static boolean validDepartments(List<UiControl> controls, UiPresentation presentation) {
        // Eight departments plus one owned_view make nine controls, so the size check leaves no
        // room for back, paging buttons or any other role.
        return empty(presentation.departmentId())
                && empty(presentation.articleSku())
                && hasNoArticlePresentation(presentation)
                && presentation.page() == null
                && presentation.pageCount() == null
                && presentation.quantities().isEmpty()
                && count(controls, "department") == 8
                && count(controls, "owned_view") == 1
                && controls.size() == 9;
    }

    private static boolean validCategory(List<UiControl> controls, UiPresentation presentation) {
        int articles = count(controls, "article");
        // The size equation allows only articles, one owned_view, one back and at most one of each
        // paging button. For example, 6 articles with both paging buttons give 6 + 2 + 1 + 1 = 10
        // controls.
        return safeSlug(presentation.departmentId())
                && empty(presentation.articleSku())
                && hasNoArticlePresentation(presentation)
                && presentation.quantities().isEmpty()
                && articles >= 1
                && articles <= PAGE_SIZE
                && count(controls, "owned_view") == 1
                && count(controls, "back") == 1
                && count(controls, "page_previous") <= 1
                && count(controls, "page_next") <= 1
                && controls.size() == articles + 2
                + count(controls, "page_previous") + count(controls, "page_next")
                && validPagedControls(controls, presentation.page(), presentation.pageCount(),
                presentation.itemCount(), articles);
    }

    private static boolean validOwned(List<UiControl> controls, UiPresentation presentation) {
        int articles = count(controls, "article");
        if (articles < 0 || articles > PAGE_SIZE) return false;
        // The owned list may be empty, but each article shown must report an owned count of at
        // least one.
        for (UiControl control : controls) {
            if (control.role().equals("article") && !positive(control.owned())) return false;
        }
        return empty(presentation.departmentId())
                && empty(presentation.articleSku())
                && hasNoArticlePresentation(presentation)
                && presentation.quantities().isEmpty()
                && count(controls, "catalog_view") == 1
                && count(controls, "back") == 1
                && count(controls, "page_previous") <= 1
                && count(controls, "page_next") <= 1
                && controls.size() == articles + 2
                + count(controls, "page_previous") + count(controls, "page_next")
                && validPagedControls(controls, presentation.page(), presentation.pageCount(),
                presentation.ownedTypes(), articles);
    }

    private static boolean validArticle(List<UiControl> controls, UiPresentation presentation) {
        int buys = count(controls, "buy");
        int sells = count(controls, "sell");
        int oppositeTabs = count(controls, "catalog_view") + count(controls, "owned_view");
        // The sell price must be strictly below the buy price: buy 10 with sell 9 passes, sell 10
        // fails. Exactly one of catalog_view or owned_view must appear, together with the single
        // back control.
        if (!safeSlug(presentation.departmentId())
                || !safeSlug(presentation.articleSku())
                || !nonNegative(presentation.owned())
                || !positive(presentation.buyPrice())
                || !positive(presentation.sellPrice())
                || presentation.sellPrice() >= presentation.buyPrice()
                || presentation.page() != null
                || presentation.pageCount() != null
                || buys < 1
                || buys > 3
                || sells < 0
                || sells > 3
                || count(controls, "back") != 1
                || oppositeTabs != 1
                || controls.size() != buys + sells + 2) return false;
        List<Integer> quantities = presentation.quantities();
        // The offered quantities are 1 to 3 distinct values, each from 1 to 64.
        if (quantities.isEmpty() || quantities.size() > 3) return false;
        Set<Integer> expectedQuantities = new HashSet<>();
        for (Integer quantity : quantities) {
            if (!validQuantity(quantity) || !expectedQuantities.add(quantity)) return false;
        }
        Set<Integer> buyQuantities = new HashSet<>();
        Set<Integer> sellQuantities = new HashSet<>();
        Set<Integer> expectedSellQuantities = new HashSet<>();
        // A sell button is expected only where the player owns enough. With quantities 1, 16 and
        // 64 and an owned count of 20, buys must be exactly {1, 16, 64} and sells exactly {1, 16},
        // giving 7 controls.
        for (Integer quantity : quantities) {
            if (quantity <= presentation.owned()) expectedSellQuantities.add(quantity);
        }
        String tradedItemId = null;
        for (UiControl control : controls) {
            if (!control.role().equals("buy") && !control.role().equals("sell")) continue;
            if (!control.owned().equals(presentation.owned())) return false;
            // Every buy and sell control must trade the same item.
            if (tradedItemId == null) tradedItemId = control.itemId();
            else if (!tradedItemId.equals(control.itemId())) return false;
            if (control.role().equals("buy")) {
                // A repeated quantity is rejected. The total must equal the unit price times the
                // quantity: unit price 5 with quantity 16 needs a total of 80.
                if (!buyQuantities.add(control.quantity()) || !matchesTotal(control, presentation.buyPrice())) {
                    return false;
                }
            } else if (!sellQuantities.add(control.quantity()) || !matchesTotal(control, presentation.sellPrice())) {
                return false;
            }
        }
        return buyQuantities.equals(expectedQuantities)
                && sellQuantities.equals(expectedSellQuantities);
    }

    private static boolean validPagedControls(List<UiControl> controls, Integer page, Integer pageCount,
                                              Integer totalItems, int visibleArticles) {
        // The positivity checks come first so that unboxing in page > pageCount never meets null.
        if (!positive(page) || !positive(pageCount) || !nonNegative(totalItems) || page > pageCount) {
            return false;
        }
        // Ceiling division with a floor of one page: 13 items give (13 + 5) / 6 = 3 pages, and 0
        // items still give 1 page. Long arithmetic keeps totalItems + 5 from overflowing.
        long expectedPageCount = Math.max(1L, ((long) totalItems + PAGE_SIZE - 1L) / PAGE_SIZE);
        if (expectedPageCount > Integer.MAX_VALUE || pageCount.longValue() != expectedPageCount) {
            return false;
        }
        long firstItem = (long) (page - 1) * PAGE_SIZE;
        if (firstItem > totalItems || firstItem > Integer.MAX_VALUE) return false;
        // On page 3 of 13 items, firstItem is 12, so exactly one article must show. That page must
        // have page_previous and no page_next.
        int expectedVisible = Math.min(PAGE_SIZE, Math.max(0, totalItems - (int) firstItem));
        return visibleArticles == expectedVisible
                && count(controls, "page_previous") == (page > 1 ? 1 : 0)
                && count(controls, "page_next") == (page < pageCount ? 1 : 0);
    }

    private static boolean hasNoArticlePresentation(UiPresentation presentation) {
        return presentation.owned() == null && presentation.buyPrice() == null && presentation.sellPrice() == null;
    }

    /**
     * multiplyExact throws on long overflow. An overflowing product therefore counts as a mismatch
     * instead of being compared after wrapping.
     */
    private static boolean matchesTotal(UiControl control, long unitPrice) {
        try {
            return control.totalPrice() == Math.multiplyExact(unitPrice, control.quantity());
        } catch (ArithmeticException exception) {
            return false;
        }
    }

    private static boolean validBaseControl(UiControl control, String expectedRegion) {
        // Each control needs a non-empty id and label, a token that UUID.fromString accepts, and
        // the region its list calls for.
        return control != null && !empty(control.id()) && !empty(control.label())
                && validUuid(control.token()) && expectedRegion.equals(control.region());
    }

    /**
     * Content and navigation ids share one set, so an id reused across the two lists is also
     * rejected.
     */
    private static boolean hasUniqueControlIds(List<UiControl> controls, List<UiControl> navigation) {
        Set<String> ids = new HashSet<>();
        for (UiControl control : controls) if (!ids.add(control.id())) return false;
        for (UiControl control : navigation) if (!ids.add(control.id())) return false;
        return true;
    }

    private static boolean hasNoCommerceValues(UiControl control) {
        return control.quantity() == null && control.totalPrice() == null && control.owned() == null;
    }

    private static int count(List<UiControl> controls, String role) {
        int result = 0;
        for (UiControl control : controls) if (control.role().equals(role)) result++;
        return result;
    }

    private static boolean validRequiredItemId(String itemId) {
        return itemId != null && SAFE_ITEM_ID.matcher(itemId).matches();
    }

    private static boolean validOptionalItemId(String itemId) {
        // An empty id means no item; the UiControl constructor turns a null item id into an empty
        // string.
        return empty(itemId) || validRequiredItemId(itemId);
    }

    private static boolean safeSlug(String value) {
        return value != null && SAFE_SLUG.matcher(value).matches();
    }

    private static boolean validUuid(String value) {
        if (value == null) return false;
        try {
            UUID.fromString(value);
            return true;
        } catch (IllegalArgumentException exception) {
            return false;
        }
    }

    private static boolean validQuantity(Integer value) {
        // Quantities range from 1 to 64 inclusive.
        return value != null && value >= 1 && value <= 64;
    }

    private static boolean positive(Integer value) {
        return value != null && value > 0;
    }

    private static boolean positive(Long value) {
        return value != null && value > 0L;
    }

    private static boolean nonNegative(Integer value) {
        return value != null && value >= 0;
    }

    private static boolean nonNegative(Long value) {
        return value != null && value >= 0L;
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }
}
