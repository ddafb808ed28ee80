/*
 * Holds protocol major, protocol minor and server version. Only serverVersion is checked for null.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

public record ServerProbe(
        int protocolMajor,
        int protocolMinor,
        String serverVersion
) implements ServerMessage {
    public ServerProbe {
        serverVersion = Objects.requireNonNull(serverVersion, "serverVersion");
    }
}
