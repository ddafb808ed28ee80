/*
 * Covers the server probe, which resets the screen state, and the raw payload codec on the
 * channel. The probe test opens a revision-5 menu, probes, and then sends the revision-1 menu.
 * That menu would be ignored as older if the probe kept the revisions. The codec test encodes and
 * decodes through the payload registry that Host.started sets up.
 */
package fr.velrelor.client.fabric;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import org.junit.jupiter.api.Test;
import standin.Host;
import standin.StandInServer;

/** The server probe and the channel payload codec. */
class ProbeAndPayloadTest {
    @Test
    void probeClosesTheScreenClearsRevisionsAndSaysHelloAgain() {
        Host host = Host.started();
        host.join(true, false);
        host.server().send(HandshakeTest.MENU.replace("\"revision\":1", "\"revision\":5"));
        host.server().probe();
        assertNull(host.client().gui.screen());
        // Two hellos are counted: one sent on join and one sent again after the probe.
        assertEquals(2, host.server().received().stream()
                .filter(message -> message.get("type").getAsString().equals("hello")).count());
        host.server().send(HandshakeTest.MENU);
        assertInstanceOf(VelreLorScreen.class, host.client().gui.screen(), "revision 1 opens once revisions are cleared");
        host.leave();
    }

    @Test
    void payloadCrossesTheBufferAsItsRawBytesAndAnOversizedOneReadsEmpty() {
        // Only the payload registration made by starting the host is needed here, not a join.
        Host.started();
        byte[] json = HandshakeTest.MENU.getBytes(StandardCharsets.UTF_8);
        byte[] written = PayloadTypeRegistry.encode(PayloadTypeRegistry.serverboundPlay(), new VelreLorRawPayload(json));
        // The written bytes equal the JSON exactly, with no length or other prefix.
        assertArrayEquals(json, written);
        var read = (VelreLorRawPayload) PayloadTypeRegistry.decode(PayloadTypeRegistry.clientboundPlay(),
                StandInServer.CHANNEL, written);
        assertArrayEquals(json, read.data());

        // A 30_721-byte buffer decodes to an empty payload instead of failing, while building a
        // payload of that size throws.
        var oversized = (VelreLorRawPayload) PayloadTypeRegistry.decode(PayloadTypeRegistry.clientboundPlay(),
                StandInServer.CHANNEL, new byte[30_721]);
        assertEquals(0, oversized.data().length);
        assertThrows(IllegalArgumentException.class, () -> new VelreLorRawPayload(new byte[30_721]));
    }
}
