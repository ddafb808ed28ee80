package fr.velrelor.client.protocol;

public final class ProtocolConstants {
    public static final String CHANNEL = "velrelor:ui";
    public static final int PROTOCOL_MAJOR = 1;
    public static final int PROTOCOL_MINOR = 2;
    public static final int MAX_PAYLOAD_BYTES = 30_720;

    public static final String SCREEN_V1_CAPABILITY = "screen-v1";
    public static final String FORM_V1_CAPABILITY = "form-v1";
    public static final String NAVIGATION_V1_CAPABILITY = "navigation-v1";

    private ProtocolConstants() {
    }

    /**
     * Only the major version must match. Any non-negative minor, older or newer than
     * PROTOCOL_MINOR, is accepted.
     */
    public static boolean supports(int major, int minor) {
        return major == PROTOCOL_MAJOR && minor >= 0;
    }
}
