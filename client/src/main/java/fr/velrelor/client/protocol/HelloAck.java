/*
 * Holds an acknowledgement with protocol and server versions and an accepted flag. serverVersion
 * is required, and a null reason becomes empty.
 */
package fr.velrelor.client.protocol;

import java.util.Objects;

public record HelloAck(
        int protocolMajor,
        int protocolMinor,
        String serverVersion,
        boolean accepted,
        String reason
) implements ServerMessage {
    public HelloAck {
        serverVersion = Objects.requireNonNull(serverVersion, "serverVersion");
        reason = reason == null ? "" : reason;
    }
}
