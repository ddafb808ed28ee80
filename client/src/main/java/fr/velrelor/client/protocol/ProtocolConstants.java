/*
 * Holds the UI channel name, protocol version, payload size limit and capability names that client
 * and server exchange, plus the version compatibility rule.
 */
package fr.velrelor.client.protocol;

public final class ProtocolConstants {
    public static final String CHANNEL = "velrelor:ui";
    public static final int PROTOCOL_MAJOR = 1;
    public static final int PROTOCOL_MINOR = 4;
    /**
     * 30 * 1024 = 30720 bytes.
     */
    public static final int MAX_PAYLOAD_BYTES = 30 * 1024;

    public static final String SCREEN_V1_CAPABILITY = "screen-v1";
    public static final String FORM_V1_CAPABILITY = "form-v1";
    public static final String NAVIGATION_V1_CAPABILITY = "navigation-v1";
    public static final String TUTORIAL_DIALOGUE_V1_CAPABILITY = "tutorial-dialogue-v1";

    private ProtocolConstants() {
    }

    /**
     * Only the major version must match, and any non-negative minor passes, even one above
     * PROTOCOL_MINOR: (1, 9) is accepted and (2, 0) is rejected.
     */
    public static boolean supports(int major, int minor) {
        return major == PROTOCOL_MAJOR && minor >= 0;
    }
}
