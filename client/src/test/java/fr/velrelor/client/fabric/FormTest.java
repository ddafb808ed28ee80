/*
 * Drives a five-field form through Host and checks the JSON messages the server received. Each
 * test joins, sets a 427×240 window and has the server send FORM before it types, pages, resizes
 * or clicks. Assertions read the last received message, so they come right after the action meant
 * to send it. Teardown leaves and restores 640×360 so the window size does not carry into other
 * tests.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.Host;

/** Forms typed into, paged, resized and submitted through the stand-in host. */
class FormTest {
    /**
     * Only f0 and f1 set a maxLength, 24 and 4. The single navigation control c0, labelled
     * Accueil, is what the tests click to send a navigation request rather than a submit.
     */
    static final String FORM = """
            {"type":"open_form","instanceId":"99999999-9999-4999-8999-999999999999","route":"velrelor:clan_create",\
            "title":"Créer un clan","submitToken":"aaaaaaaa-aaaa-4aaa-8aaa-aaaaaaaaaaaa","fields":[\
            {"id":"f0","label":"Nom","maxLength":24},{"id":"f1","label":"Tag","maxLength":4},{"id":"f2","label":"Devise"},\
            {"id":"f3","label":"Couleur"},{"id":"f4","label":"Blason"}],\
            "navigation":[{"id":"c0","label":"Accueil","region":"navigation","token":"bbbbbbbb-bbbb-4bbb-8bbb-bbbbbbbbbbb0"}]}""";

    private final Host host = Host.started();

    @BeforeEach
    void join() {
        host.join(true, false);
        // The window shrinks before the form arrives, so the form is first laid out at the small
        // size.
        host.resize(427, 240);
        host.server().send(FORM);
    }

    @AfterEach
    void leave() {
        host.leave();
        host.resize(640, 360);
    }

    private JsonObject lastSent() {
        return host.server().received().getLast();
    }

    @Test
    void valuesSurvivePagingAndResizeAndEnterSubmitsThemAll() {
        // Trace: "Les Loups" goes into f0, and Tab moves focus to f1. There "ABCDEFG" is cut to
        // "ABCD" by maxLength 4. Page down then moves focus to f4, which the assertion on "Or"
        // confirms.
        host.run("type Les Loups");
        host.key("tab");
        host.run("type ABCDEFG");
        host.key("pagedown");
        host.run("type Or");
        // Resizing after typing must keep every entered value, since the Enter below submits them
        // from the resized form.
        host.resize(640, 360);
        host.key("enter");
        JsonObject values = lastSent().getAsJsonObject("values");
        assertEquals("submit", lastSent().get("type").getAsString());
        assertEquals("aaaaaaaa-aaaa-4aaa-8aaa-aaaaaaaaaaaa", lastSent().get("submitToken").getAsString());
        assertEquals("Les Loups", values.get("f0").getAsString());
        assertEquals("ABCD", values.get("f1").getAsString(), "cut to maxLength");
        assertEquals("Or", values.get("f4").getAsString());
        // Untouched f2 and f3 are sent too, giving five values.
        assertEquals(5, values.size());
    }

    @Test
    void oneRequestAtATimeAStaleFormStaysLockedAndAcceptedCloses() {
        host.click("Valider");
        // The count is taken after the first submit, so later sends are measured against it.
        int sent = host.server().received().size();
        host.click("Valider");
        host.click("Accueil");
        // While the submit waits for its result, both a second submit and the navigation click are
        // dropped.
        assertEquals(sent, host.server().received().size());
        // A failure result unlocks the form, so Accueil now sends c0.
        host.server().result("failure", "Nom déjà pris");
        host.click("Accueil");
        assertEquals("c0", lastSent().get("controlId").getAsString());
        host.server().result("stale", "");
        host.click("Valider");
        // After a stale result the form stays locked: Valider adds nothing. The one extra message
        // is the Accueil click.
        assertEquals(sent + 1, host.server().received().size());

        // A freshly sent FORM opens unlocked, and an accepted result for its submit closes the
        // screen.
        host.server().send(FORM);
        host.click("Valider");
        host.server().result("accepted", "");
        assertNull(host.client().gui.screen());
    }

    @Test
    void economyInstructionWrapsInsideTheContentBoxOnALargeWindow() {
        host.resize(1200, 900);
        // The instruction text repeats three times so that it must wrap. The right edge of the
        // Fermer button stands in as the content box edge, and every drawn text must end at or
        // before it.
        host.server().send(FORM.replace("clan_create", "eco_transfer").replace("\"fields\"",
                "\"instruction\":\"" + "Indique le joueur puis le montant exact à transférer. ".repeat(3) + "\",\"fields\""));
        Screen screen = host.client().gui.screen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(screen.width, screen.height);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        int right = screen.renderableWidgets().stream()
                .filter(widget -> widget.getMessage().getString().equals("Fermer"))
                .mapToInt(widget -> widget.getX() + widget.getWidth()).findFirst().orElseThrow();
        assertTrue(graphics.drawn().stream().anyMatch(drawn -> drawn.text().startsWith("Indique")));
        assertTrue(graphics.drawn().stream().filter(drawn -> drawn.kind().equals("text"))
                .allMatch(drawn -> drawn.x2() <= right), "no text past the panel's content box");
    }
}
