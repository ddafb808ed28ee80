/*
 * Drives the generic menu and scene screens through Host and checks the control requests the
 * server received. Each test joins first and leaves at the end. A click or key sends one request,
 * which locks the screen until a result arrives. Failure unlocks it, stale keeps it locked, and
 * accepted closes it. Revisions decide whether an incoming open replaces, re-renders or is
 * ignored.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiProtocolCodec;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Generic and scene screens driven through the stand-in host. */
class ScreenTest {
    /**
     * SCENE is revision 2. Its button widget is bound to control c0 by controlId, so clicking the
     * label BedWars sends c0. The headline is a text widget.
     */
    static final String SCENE = """
            {"type":"open","protocolMajor":1,"instanceId":"33333333-3333-4333-8333-333333333333","revision":2,\
            "route":"velrelor:lobby","title":"Lobby","controls":[{"id":"c0","label":"BedWars","token":"44444444-4444-4444-8444-444444444440"}],\
            "scene":{"schemaVersion":1,"canvas":{"width":400,"height":300,"backgroundAsset":"/assets/frame-full.png"},"widgets":[\
            {"id":"headline","kind":"text","x":90,"y":100,"width":260,"height":20,"label":"Choisis un jeu"},\
            {"id":"play","kind":"button","x":120,"y":150,"width":200,"height":40,"z":1,"asset":"/assets/buttons/button_green.png","controlId":"c0"}]}}""";

    private final Host host = Host.started();

    @BeforeEach
    void join() {
        host.join(true, false);
    }

    @AfterEach
    void leave() {
        host.leave();
    }

    private JsonObject lastSent() {
        return host.server().received().getLast();
    }

    private boolean shows(String text) {
        // Looks for the text anywhere in the lines the current screen shows.
        return host.show(false).stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void clickAndEnterSendTheControlAndResultsUnlockExpireOrClose() {
        host.server().send(HandshakeTest.MENU);
        host.click("Amis");
        // The request carries both the control id and that control's token.
        assertEquals("c1", lastSent().get("controlId").getAsString());
        assertEquals("22222222-2222-4222-8222-222222222221", lastSent().get("token").getAsString());
        int sent = host.server().received().size();
        host.click("Jouer");
        // A second click while c1 waits for its result sends nothing.
        assertEquals(sent, host.server().received().size(), "one request at a time");

        host.server().result("failure", "Impossible");
        // The failure message is shown and the screen unlocks. Focus stayed on the Amis card, so
        // Enter sends c1 again.
        assertTrue(shows("Impossible"));
        host.key("enter");
        assertEquals("c1", lastSent().get("controlId").getAsString(), "Enter activates the focused card");

        host.server().result("stale", "");
        host.click("Jouer");
        // After a stale result the click on Jouer adds nothing. The single extra message is the
        // Enter from before.
        assertEquals(sent + 1, host.server().received().size(), "a stale screen stays locked");

        host.server().send(HandshakeTest.MENU);
        host.click("Jouer");
        // A new MENU opens unlocked. An accepted result closes it, and so does Escape.
        host.server().result("accepted", "");
        assertNull(host.client().gui.screen());

        host.server().send(HandshakeTest.MENU);
        host.key("escape");
        assertNull(host.client().gui.screen());
    }

    @Test
    void textPagingStaysInBoundsAndServerPagingAndBackSendTheirRoles() {
        // Forty repeats of a long line make the content span several pages.
        String longText = "Une ligne de texte assez longue pour remplir la largeur du panneau. ".repeat(40);
        host.server().send(HandshakeTest.MENU.replace("Bienvenue.", longText));
        List<String> first = host.show(false);
        assertTrue(shows("Une ligne"));
        host.key("pageup");
        // Page up on the first page and page down on the last both leave the shown lines
        // unchanged. End jumps straight to the last page.
        assertEquals(first, host.show(false), "page up on the first page changes nothing");
        host.key("end");
        List<String> last = host.show(false);
        assertFalse(last.equals(first));
        host.key("pagedown");
        assertEquals(last, host.show(false), "page down on the last page changes nothing");

        // Revision 2 replaces the open menu. The controls with the page_next and back roles take
        // over page down and backspace, which then send c1 and c0 to the server instead of paging
        // locally.
        host.server().send(HandshakeTest.MENU.replace("\"revision\":1", "\"revision\":2").replace("\"label\":\"Amis\"",
                "\"label\":\"Suivant\",\"role\":\"page_next\"").replace("\"label\":\"Jouer\"",
                "\"label\":\"Retour\",\"role\":\"back\""));
        host.key("pagedown");
        assertEquals("c1", lastSent().get("controlId").getAsString());
        // The ok result unlocks the screen, so the backspace can send its request.
        host.server().result("ok", "");
        host.key("backspace");
        assertEquals("c0", lastSent().get("controlId").getAsString());
    }

    @Test
    void sceneButtonSendsItsBoundControl() {
        host.server().send(SCENE);
        assertTrue(shows("Choisis un jeu"));
        host.click("BedWars");
        assertEquals("c0", lastSent().get("controlId").getAsString());
        // The request carries the scene's own instanceId.
        assertEquals("33333333-3333-4333-8333-333333333333", lastSent().get("instanceId").getAsString());
    }

    @Test
    void lowerRevisionIsIgnoredAndEqualOneRerenders() {
        host.server().send(SCENE);
        Screen shown = host.client().gui.screen();
        // A lower revision is ignored, so the same Screen object stays open. The same revision
        // with new text re-renders.
        host.server().send(SCENE.replace("\"revision\":2", "\"revision\":1").replace("Choisis un jeu", "Ancien"));
        assertSame(shown, host.client().gui.screen());
        host.server().send(SCENE.replace("Choisis un jeu", "Nouveau"));
        assertTrue(shows("Nouveau"));
    }

    @Test
    void disconnectClosesOnlyTheModsScreens() {
        host.server().send(HandshakeTest.MENU);
        // Leaving closes a screen opened by the server. A screen set by other code stays open and
        // is cleared afterwards so it does not carry over.
        host.leave();
        assertNull(host.client().gui.screen());

        host.join(true, false);
        Screen other = new Screen(Component.literal("Autre")) {
        };
        host.client().gui.setScreen(other);
        host.leave();
        assertSame(other, host.client().gui.screen());
        host.client().gui.setScreen(null);
    }

    @Test
    void invalidPayloadsAreDroppedAndNothingOpens() {
        // None of these three opens anything: an open missing its fields, text that is not JSON,
        // and a menu whose control token is not a UUID.
        host.server().send("{\"type\":\"open\",\"protocolMajor\":1}");
        host.server().send("not json");
        host.server().send(HandshakeTest.MENU.replace("22222222-2222-4222-8222-222222222220", "not-a-uuid"));
        assertNull(host.client().gui.screen());
    }

    @Test
    void actionNeedsTheCurrentControlsIdAndToken() throws Exception {
        // The connection is built and joined directly, then given an accepted acknowledgement as
        // raw bytes before activate is tried.
        VelreLorConnection connection = new VelreLorConnection("test");
        connection.join(ClientPlayNetworking.getSender());
        connection.receive(host.client(), "{\"type\":\"hello_ack\",\"protocolMajor\":1,\"protocolMinor\":4,\"serverVersion\":\"s\"}"
                .getBytes(StandardCharsets.UTF_8));
        OpenScreen open = (OpenScreen) new UiProtocolCodec().decodeServer(HandshakeTest.MENU.getBytes(StandardCharsets.UTF_8));
        UiControl current = open.controls().getFirst();
        UiControl oldToken = new UiControl(current.id(), current.label(), "", "", "22222222-2222-4222-8222-999999999999",
                null, null, null, null, "", "content", false, "", "", "", null, null, null);
        // A control with the current id but another token is refused. The current control is
        // accepted and sent.
        assertFalse(connection.activate(open, oldToken).isPresent());
        assertTrue(connection.activate(open, current).isPresent());
        assertEquals("c0", lastSent().get("controlId").getAsString());
    }

    @Test
    void economyStatusExpiresAfterItsTransientWindow() throws InterruptedException {
        host.server().send(HandshakeTest.MENU.replace("velrelor:main_menu", "velrelor:eco_dashboard"));
        host.click("Jouer");
        // On the eco_dashboard route, a result's message is shown for a limited time and is gone
        // 4.6 seconds later.
        host.server().result("ok", "Lancement");
        assertTrue(shows("Lancement"));
        Thread.sleep(4_600);
        assertFalse(shows("Lancement"));
    }
}
