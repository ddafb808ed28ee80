/*
 * Carries the client's greeting to the server: protocol version, mod version and the list of UI
 * features the client supports.
 */
package fr.velrelor.client.protocol;

import java.util.List;
import java.util.Objects;

public record ClientHello(
        int protocolMajor,
        int protocolMinor,
        String modVersion,
        List<String> capabilities
) {
    /**
     * modVersion must not be null. List.copyOf makes the capabilities immutable and throws on a
     * null list or a null element.
     */
    public ClientHello {
        Objects.requireNonNull(modVersion, "modVersion");
        capabilities = List.copyOf(capabilities);
    }

    /**
     * Fills in the compiled-in protocol version and always advertises the same four capabilities,
     * in a fixed order.
     */
    public static ClientHello current(String modVersion) {
        return new ClientHello(
                ProtocolConstants.PROTOCOL_MAJOR,
                ProtocolConstants.PROTOCOL_MINOR,
                modVersion,
                List.of(
                        ProtocolConstants.SCREEN_V1_CAPABILITY,
                        ProtocolConstants.FORM_V1_CAPABILITY,
                        ProtocolConstants.NAVIGATION_V1_CAPABILITY,
                        ProtocolConstants.TUTORIAL_DIALOGUE_V1_CAPABILITY
                )
        );
    }
}
