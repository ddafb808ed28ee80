package fr.velrelor.client.protocol;

/** A UI protocol payload that breaks the protocol. Checked, so the codec never re-wraps it. */
public final class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }

    public ProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
