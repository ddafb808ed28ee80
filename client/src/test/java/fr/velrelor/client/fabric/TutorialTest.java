/*
 * Opens the tutorial dialogue before every test and checks it through the text Host shows and the
 * messages the server receives. The body is revealed over time; Enter first completes it and then
 * sends the Continuer control, while Fermer and Escape each close the dialogue with one message. A
 * changed scene fails TutorialScreenContract and falls back to VelreLorScreen. The reveal timing
 * is checked directly on TutorialTextReveal.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.TutorialScreenContract;
import fr.velrelor.client.protocol.TutorialTextReveal;
import fr.velrelor.client.protocol.UiProtocolCodec;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** The tutorial dialogue revealed, answered and closed through the stand-in host. */
class TutorialTest {
    private static final String BODY = "Bonjour aventurier ! Je suis Wozu, ton guide sur BG Lands. Avant de partir, "
            + "je peux te montrer les bases : le menu, la boutique et les quêtes. Veux-tu apprendre les bases ?";
    /**
     * A 300 by 160 canvas with three text widgets and three buttons, each button naming its
     * control by controlId; the final replace puts the whole BODY text in as the body widget's
     * binding value.
     */
    static final String TUTORIAL = """
            {"type":"open","protocolMajor":1,"instanceId":"22222222-2222-4222-8222-222222222222","revision":0,\
            "route":"velrelor:tutorial_dialogue","title":"Tutoriel","controls":[\
            {"id":"c0","label":"Continuer","token":"00000000-0000-4000-8000-000000000100"},\
            {"id":"c1","label":"Oui","token":"00000000-0000-4000-8000-000000000101"},\
            {"id":"c5","label":"Fermer","token":"00000000-0000-4000-8000-000000000105"}],\
            "scene":{"schemaVersion":1,"canvas":{"width":300,"height":160,"backgroundAsset":"/assets/tutorial/dialogue_card.png"},"widgets":[\
            {"id":"speaker","kind":"text","x":24,"y":22,"width":252,"height":12,"label":"Wozu"},\
            {"id":"title","kind":"text","x":24,"y":37,"width":252,"height":10,"label":"Bienvenue"},\
            {"id":"body","kind":"text","x":24,"y":52,"width":252,"height":38,"binding":"BODY"},\
            {"id":"b0","kind":"button","x":94,"y":128,"width":113,"height":24,"controlId":"c0","asset":"/assets/buttons/button_green.png"},\
            {"id":"b1","kind":"button","x":20,"y":96,"width":127,"height":20,"controlId":"c1","asset":"/assets/buttons/button_blue.png"},\
            {"id":"b5","kind":"button","x":278,"y":1,"width":21,"height":21,"controlId":"c5","asset":"/assets/buttons/button_red.png"}]}}"""
            .replace("BODY", BODY);

    private final Host host = Host.started();

    @BeforeEach
    void join() {
        host.join(true, false);
        host.server().send(TUTORIAL);
    }

    @AfterEach
    void leave() {
        host.leave();
    }

    private String shownBody() {
        // Takes each shown line containing the marker, keeps the text after the marker's nine
        // characters and the one character after them, and joins the pieces with spaces so wrapped
        // lines read as one text.
        return String.join(" ", host.show(false).stream().filter(line -> line.contains("#FFF4F1E8"))
                .map(line -> line.substring(line.indexOf("#FFF4F1E8") + 10)).toList()).strip();
    }

    private List<String> sentControls() {
        // Only messages with a controlId count, in the order the server got them.
        return host.server().received().stream().filter(message -> message.has("controlId"))
                .map(message -> message.get("controlId").getAsString()).toList();
    }

    @Test
    void continueRevealsTheWholeTextFirstThenSendsAndChoicesSendTheirs() {
        assertInstanceOf(VelreLorTutorialScreen.class, host.client().gui.screen());
        assertFalse(shownBody().contains("les bases ?"), "the text is revealed over time");
        host.key("enter");
        assertTrue(shownBody().contains("les bases ?"));
        // The first Enter only completes the text and sends nothing; the second sends c0.
        assertEquals(List.of(), sentControls());
        host.key("enter");
        assertEquals(List.of("c0"), sentControls());
        host.server().result("ok", "");
        host.click("Oui");
        assertEquals(List.of("c0", "c1"), sentControls());
    }

    @Test
    void closeButtonAndEscapeEachSendOneClose() {
        host.click("Fermer");
        assertNull(host.client().gui.screen());
        // Reopens the dialogue at revision 1 so Escape has a screen to close; c5 must then have
        // been sent exactly twice.
        host.server().send(TUTORIAL.replace("\"revision\":0", "\"revision\":1"));
        host.key("escape");
        assertNull(host.client().gui.screen());
        assertEquals(List.of("c5", "c5"), sentControls());
    }

    @Test
    void contractBreaksFallBackToTheGenericScreen() throws Exception {
        // Moving button b0 by one pixel, with the same instanceId at revision 1, is enough to get
        // the generic screen.
        host.server().send(TUTORIAL.replace("\"x\":94", "\"x\":95").replace("\"revision\":0", "\"revision\":1"));
        assertInstanceOf(VelreLorScreen.class, host.client().gui.screen());
        UiProtocolCodec codec = new UiProtocolCodec();
        // Each copy must fail the contract: the close control renamed to c6 in both places, the
        // speaker text removed, and the canvas one pixel taller.
        for (String broken : List.of(
                TUTORIAL.replace("\"id\":\"c5\"", "\"id\":\"c6\"").replace("\"controlId\":\"c5\"", "\"controlId\":\"c6\""),
                TUTORIAL.replace("{\"id\":\"speaker\",\"kind\":\"text\",\"x\":24,\"y\":22,\"width\":252,\"height\":12,\"label\":\"Wozu\"},", ""),
                TUTORIAL.replace("\"height\":160", "\"height\":161"))) {
            assertFalse(TutorialScreenContract.canRender((OpenScreen) codec.decodeServer(broken.getBytes(StandardCharsets.UTF_8))));
        }
    }

    @Test
    void revealCountsCodePointsAtNineMillisEach() {
        // At nine milliseconds per code point, 100 ms shows 11 characters (100 / 9 rounded down);
        // negative time gives 0, time past the end stops at the length of 50, and a true last
        // argument shows all 50 at once.
        assertEquals(11, TutorialTextReveal.visibleCharacters(100, 50, false));
        assertEquals(0, TutorialTextReveal.visibleCharacters(-5, 50, false));
        assertEquals(50, TutorialTextReveal.visibleCharacters(10_000, 50, false));
        assertEquals(50, TutorialTextReveal.visibleCharacters(0, 50, true));
        // The emoji is one code point but two chars, so a prefix of 2 code points keeps it whole.
        assertEquals("a😀", TutorialTextReveal.prefix("a😀b", 2));
    }
}
