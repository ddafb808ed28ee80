/*
 * Seals the server message types so that a switch over them can be exhaustive.
 */
package fr.velrelor.client.protocol;

public sealed interface ServerMessage permits
        ServerProbe,
        HelloAck,
        OpenScreen,
        OpenForm,
        UiResult {
}
