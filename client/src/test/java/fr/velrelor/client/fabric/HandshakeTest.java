/*
 * Checks what the client entrypoint registers at start and the hello handshake with the server
 * from Host. In these tests, join's first flag chooses whether the channel exists and its second
 * whether the server refuses the hello. Screens open only after the hello has been acknowledged as
 * supported. MENU is shared with the other screen tests.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonObject;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.StandInServer;

/** Start and handshake, through the entrypoint as the stand-in loader starts it. */
class HandshakeTest {
    /**
     * MENU is at revision 1 and has two content controls, c0 and c1, and one navigation control,
     * c3. Other tests replace substrings in it to change the revision, route, labels or tokens.
     */
    static final String MENU = """
            {"type":"open","protocolMajor":1,"instanceId":"11111111-1111-4111-8111-111111111111","revision":1,\
            "route":"velrelor:main_menu","title":"Menu principal","content":"Bienvenue.",\
            "controls":[{"id":"c0","label":"Jouer","token":"22222222-2222-4222-8222-222222222220"},\
            {"id":"c1","label":"Amis","token":"22222222-2222-4222-8222-222222222221"}],\
            "navigation":[{"id":"c3","label":"Accueil","region":"navigation","token":"22222222-2222-4222-8222-222222222223"}]}""";

    private final Host host = Host.started();

    @AfterEach
    void leave() {
        host.leave();
    }

    @Test
    void startRegistersTheChannelBothWaysAndTheEvents() {
        // The channel must be registered in both directions. Each lifecycle event holds exactly
        // one listener, so a second registration would fail these counts.
        assertTrue(PayloadTypeRegistry.clientboundPlay().has(StandInServer.CHANNEL));
        assertTrue(PayloadTypeRegistry.serverboundPlay().has(StandInServer.CHANNEL));
        assertEquals(1, ClientPlayConnectionEvents.JOIN.listeners().size());
        assertEquals(1, ClientPlayConnectionEvents.DISCONNECT.listeners().size());
        assertEquals(1, ClientTickEvents.END_CLIENT_TICK.listeners().size());
    }

    @Test
    void joinSendsHelloAndAnAcceptedAckEnablesScreens() {
        host.join(true, false);
        // The hello is the first message sent on join.
        JsonObject hello = host.server().received().getFirst();
        assertEquals("hello", hello.get("type").getAsString());
        assertEquals(1, hello.get("protocolMajor").getAsInt());
        assertEquals(4, hello.get("protocolMinor").getAsInt());
        // The comparison is between lists, so the capabilities must come in this order.
        assertEquals(List.of("screen-v1", "form-v1", "navigation-v1", "tutorial-dialogue-v1"),
                hello.getAsJsonArray("capabilities").asList().stream().map(e -> e.getAsString()).toList());
        host.server().send(MENU);
        // After an accepted acknowledgement, an open message shows a VelreLorScreen.
        assertInstanceOf(VelreLorScreen.class, host.client().gui.screen());
    }

    @Test
    void refusedOrUnsupportedAckKeepsScreensOffAndClosesThem() {
        host.join(true, true);
        host.server().send(MENU);
        // With the hello refused, the open is ignored.
        assertNull(host.client().gui.screen());

        host.join(true, false);
        host.server().send(MENU);
        // An acknowledgement with major 2 arrives while the menu is open. It closes the menu and
        // keeps later opens from showing.
        host.server().send("{\"type\":\"hello_ack\",\"protocolMajor\":2,\"protocolMinor\":0,\"serverVersion\":\"x\"}");
        assertNull(host.client().gui.screen());
        host.server().send(MENU);
        assertNull(host.client().gui.screen());
    }

    @Test
    void withoutTheChannelNothingIsSentAndOpensAreIgnored() {
        host.join(false, false);
        // Without the channel no hello is sent at all.
        assertTrue(host.server().received().isEmpty());
        host.server().send(MENU);
        assertNull(host.client().gui.screen());
    }
}
