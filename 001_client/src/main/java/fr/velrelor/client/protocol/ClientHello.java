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
     * Copies capabilities into an unmodifiable list, so a null list or a null element throws
     * NullPointerException.
     */
    public ClientHello {
        modVersion = Objects.requireNonNull(modVersion, "modVersion");
        capabilities = List.copyOf(capabilities);
    }

    /**
     * Builds the hello for this client's own protocol version and advertises the screen, form and
     * navigation capabilities.
     */
    public static ClientHello current(String modVersion) {
        return new ClientHello(
                ProtocolConstants.PROTOCOL_MAJOR,
                ProtocolConstants.PROTOCOL_MINOR,
                modVersion,
                List.of(
                        ProtocolConstants.SCREEN_V1_CAPABILITY,
                        ProtocolConstants.FORM_V1_CAPABILITY,
                        ProtocolConstants.NAVIGATION_V1_CAPABILITY
                )
        );
    }
}
