/*
 * Drives the shop screen end to end through Host: each test joins, has the server send a shop open
 * message as JSON, then reads the client's current screen, clicks, presses keys or scrolls, and
 * checks which controlId reached the server. CATEGORY and ARTICLE are the two valid messages.
 * Broken variants are made from them by string replacement, so each replaced fragment must appear
 * in them exactly as written. ShopScreenContract.canRender is also called directly on decoded
 * messages, which judges a message without opening any screen.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.ShopScreenContract;
import fr.velrelor.client.protocol.UiProtocolCodec;
import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The dedicated shop, its trade slots, paging and its fallbacks to the generic screen. */
class ShopTest {
    /**
     * Appended after the controls array of both messages: the eight navigation tabs, with selected
     * true only on the shop tab, then the brace that closes the whole message, so it must come
     * last.
     */
    private static final String NAVIGATION = """
            "navigation":[\
            {"id":"c0","label":"Accueil","token":"00000000-0000-4000-8000-000000000000","region":"navigation","role":"navigation_home","visualKey":"navigation_07"},\
            {"id":"c1","label":"Boutique","token":"00000000-0000-4000-8000-000000000001","region":"navigation","role":"navigation_shop","visualKey":"navigation_09","selected":true},\
            {"id":"c2","label":"Marché","token":"00000000-0000-4000-8000-000000000002","region":"navigation","role":"navigation_market","visualKey":"materials_06"},\
            {"id":"c3","label":"Offres","token":"00000000-0000-4000-8000-000000000003","region":"navigation","role":"navigation_offers","visualKey":"navigation_10"},\
            {"id":"c4","label":"Coffre","token":"00000000-0000-4000-8000-000000000004","region":"navigation","role":"navigation_bank","visualKey":"navigation_08"},\
            {"id":"c5","label":"Métiers","token":"00000000-0000-4000-8000-000000000005","region":"navigation","role":"navigation_jobs","visualKey":"equipment_04"},\
            {"id":"c6","label":"Fortunes","token":"00000000-0000-4000-8000-000000000006","region":"navigation","role":"navigation_rankings","visualKey":"utility_14"},\
            {"id":"c7","label":"Historique","token":"00000000-0000-4000-8000-000000000007","region":"navigation","role":"navigation_history","visualKey":"navigation_15"}]}""";
    /**
     * A category on page 2 of 2 with itemCount 8, two articles, and a page_previous control but no
     * page_next one; the contract test shows that pageCount must match itemCount and that
     * page_next is refused on the last page.
     */
    static final String CATEGORY = """
            {"type":"open","protocolMajor":1,"instanceId":"11111111-1111-4111-8111-111111111111","revision":3,"route":"velrelor:shop","title":"Nourriture",\
            "presentation":{"kind":"shop_category","visualKey":"food_01","departmentId":"food","purse":1200,"bank":5000,"itemCount":8,"ownedTypes":2,"ownedValue":90,"page":2,"pageCount":2},\
            "controls":[\
            {"id":"c10","label":"Pain","description":"Achat•Vente","token":"00000000-0000-4000-8000-000000000010","role":"article","visualKey":"food_03","itemId":"minecraft:bread","owned":20},\
            {"id":"c11","label":"Pomme","description":"Achat•Vente","token":"00000000-0000-4000-8000-000000000011","role":"article","visualKey":"food_02","itemId":"minecraft:apple","owned":0},\
            {"id":"c12","label":"Objets","token":"00000000-0000-4000-8000-000000000012","role":"owned_view","visualKey":"navigation_09"},\
            {"id":"c13","label":"Retour","token":"00000000-0000-4000-8000-000000000013","role":"back","visualKey":"navigation_05"},\
            {"id":"c14","label":"Précédent","token":"00000000-0000-4000-8000-000000000014","role":"page_previous","visualKey":"navigation_05"}],""" + NAVIGATION;
    /**
     * The slot rules in numbers: a buy price of 12 gives totals 12, 192 and 768 for quantities 1,
     * 16 and 64, and a sell price of 5 gives 5 and 80, against a purse of 100 and 20 owned; every
     * trade control names the same item.
     */
    static final String ARTICLE = """
            {"type":"open","protocolMajor":1,"instanceId":"11111111-1111-4111-8111-111111111111","revision":4,"route":"velrelor:shop","title":"Pain",\
            "presentation":{"kind":"shop_article","visualKey":"food_03","departmentId":"food","articleSku":"bread","purse":100,"bank":5000,"owned":20,"buyPrice":12,"sellPrice":5,"itemCount":8,"ownedTypes":2,"ownedValue":90,"quantities":[1,16,64]},\
            "controls":[\
            {"id":"c20","label":"Acheter","token":"00000000-0000-4000-8000-000000000020","role":"buy","visualKey":"loot_status_15","itemId":"minecraft:bread","quantity":1,"totalPrice":12,"owned":20},\
            {"id":"c21","label":"Acheter","token":"00000000-0000-4000-8000-000000000021","role":"buy","visualKey":"loot_status_15","itemId":"minecraft:bread","quantity":16,"totalPrice":192,"owned":20},\
            {"id":"c22","label":"Acheter","token":"00000000-0000-4000-8000-000000000022","role":"buy","visualKey":"loot_status_15","itemId":"minecraft:bread","quantity":64,"totalPrice":768,"owned":20},\
            {"id":"c23","label":"Vendre","token":"00000000-0000-4000-8000-000000000023","role":"sell","visualKey":"materials_06","itemId":"minecraft:bread","quantity":1,"totalPrice":5,"owned":20},\
            {"id":"c24","label":"Vendre","token":"00000000-0000-4000-8000-000000000024","role":"sell","visualKey":"materials_06","itemId":"minecraft:bread","quantity":16,"totalPrice":80,"owned":20},\
            {"id":"c25","label":"Retour","token":"00000000-0000-4000-8000-000000000025","role":"back","visualKey":"navigation_05"},\
            {"id":"c26","label":"Objets","token":"00000000-0000-4000-8000-000000000026","role":"owned_view","visualKey":"navigation_09"}],""" + NAVIGATION;

    private final Host host = Host.started();

    @BeforeEach
    void join() {
        host.join(true, false);
    }

    @AfterEach
    void leave() {
        host.leave();
        // The window goes back to 640 by 360, the size the Minecraft client starts with, because
        // the fallback test shrinks it and an assertion failing there would skip its own restore.
        host.resize(640, 360);
    }

    private String lastControl() {
        // The controlId of the newest message the server received; this throws if nothing was
        // received or that message has no controlId.
        return host.server().received().getLast().get("controlId").getAsString();
    }

    private AbstractWidget widget(String label) {
        // Matches the widget's text exactly, such as ACHETER x16; orElseThrow makes a missing
        // label fail the test, so every assertion on a widget also requires that it exists.
        return host.client().gui.screen().renderableWidgets().stream()
                .filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }

    private static boolean contract(String json) throws Exception {
        // Checks the contract alone on the UTF-8 bytes; the cast throws if the bytes decode to
        // something other than an open message.
        return ShopScreenContract.canRender((OpenScreen) new UiProtocolCodec().decodeServer(json.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void tradeSlotsFollowPurseAndStockAndSendTheirControl() {
        host.server().send(ARTICLE);
        assertInstanceOf(VelreLorShopScreen.class, host.client().gui.screen());
        assertTrue(widget("ACHETER x1").active);
        assertFalse(widget("ACHETER x16").active, "192 costs more than the purse of 100");
        assertTrue(widget("VENDRE x16").active);
        // ARTICLE sends no sell control for quantity 64, yet this slot must be drawn, because
        // widget() throws on a missing label.
        assertFalse(widget("VENDRE x64").active, "only 20 owned");
        host.click("VENDRE x16");
        assertEquals("c24", lastControl());
        // The sale is answered before backspace, which then sends c25, the back control.
        host.server().result("ok", "Vendu");
        host.key("backspace");
        assertEquals("c25", lastControl());
    }

    @Test
    void pagingSendsOnlyTheControlsThePageHas() {
        host.server().send(CATEGORY);
        // Message count before paging, so a key that sends nothing leaves it unchanged.
        int sent = host.server().received().size();
        host.key("pagedown");
        assertEquals(sent, host.server().received().size(), "page 2 of 2 has no next page");
        // A scroll of 1 sends c14, the page_previous control and the only paging control on page
        // 2.
        host.run("scroll 1");
        assertEquals("c14", lastControl());
    }

    @Test
    void smallWindowAndBrokenContractFallBackToTheGenericScreen() {
        // At 280 by 200 the same CATEGORY message gets the generic screen; growing back to 640 by
        // 360 turns it into the shop screen without a new message.
        host.resize(280, 200);
        host.server().send(CATEGORY);
        assertInstanceOf(VelreLorScreen.class, host.client().gui.screen());
        host.resize(640, 360);
        assertInstanceOf(VelreLorShopScreen.class, host.client().gui.screen());
        // A sell price of 50 gives 50 for one item where the sell control says 5, so the contract
        // fails and the generic screen shows.
        host.server().send(ARTICLE.replace("\"sellPrice\":5", "\"sellPrice\":50"));
        assertInstanceOf(VelreLorScreen.class, host.client().gui.screen());
    }

    @Test
    void contractRejectsWhatTheShopCannotDraw() throws Exception {
        // Each replacement below breaks one rule: an unselected shop tab, 3 pages where itemCount
        // 8 gives 2, a page_next control inserted before c14 on the last page, 190 where 12 times
        // 16 is 192, a sell control trading an apple instead of bread, and showExitAction set to
        // false.
        assertTrue(contract(CATEGORY));
        assertTrue(contract(ARTICLE));
        assertFalse(contract(CATEGORY.replace("\"selected\":true", "\"selected\":false")), "shop tab must be selected");
        assertFalse(contract(CATEGORY.replace("\"pageCount\":2", "\"pageCount\":3")), "page count follows itemCount");
        assertFalse(contract(CATEGORY.replace(",{\"id\":\"c14\"", ",{\"id\":\"c15\",\"label\":\"Suivant\",\"token\":"
                + "\"00000000-0000-4000-8000-000000000015\",\"role\":\"page_next\",\"visualKey\":\"navigation_04\"},{\"id\":\"c14\"")),
                "no next page on the last page");
        assertFalse(contract(ARTICLE.replace("\"totalPrice\":192", "\"totalPrice\":190")), "total is price times quantity");
        assertFalse(contract(ARTICLE.replace("\"minecraft:bread\",\"quantity\":16,\"totalPrice\":80",
                "\"minecraft:apple\",\"quantity\":16,\"totalPrice\":80")), "one traded item");
        assertFalse(contract(ARTICLE.replace("\"revision\":4", "\"revision\":4,\"showExitAction\":false")),
                "the exit action is required");
    }
}
