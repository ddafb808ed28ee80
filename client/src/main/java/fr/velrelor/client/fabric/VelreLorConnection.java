/*
 * Runs the client side of a handshake-gated UI protocol over one raw payload channel and turns
 * decoded server messages into screens. `join` sends a hello if the channel can be used, and a
 * `HelloAck` sets the compatible flag. Only after that are `OpenScreen` and `OpenForm` messages
 * shown, and only then do `activate` and `submit` send actions and return their request ids. A
 * `ServerProbe` resets everything and answers with a fresh hello. The connected flag, the
 * compatible flag and the revision map are shared by every handler and are reset by join,
 * disconnect and probe.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ClientHello;
import fr.velrelor.client.protocol.HelloAck;
import fr.velrelor.client.protocol.OpenForm;
import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.ProtocolConstants;
import fr.velrelor.client.protocol.ProtocolException;
import fr.velrelor.client.protocol.ServerMessage;
import fr.velrelor.client.protocol.ServerProbe;
import fr.velrelor.client.protocol.ShopScreenContract;
import fr.velrelor.client.protocol.TutorialScreenContract;
import fr.velrelor.client.protocol.UiAction;
import fr.velrelor.client.protocol.UiControl;
import fr.velrelor.client.protocol.UiProtocolCodec;
import fr.velrelor.client.protocol.UiResult;
import fr.velrelor.client.protocol.UiSubmit;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;

/** Client-side UI protocol state machine with monotonic per-container revisions. */
final class VelreLorConnection {
    private final UiProtocolCodec codec = new UiProtocolCodec();
    private final String modVersion;
    /**
     * Last accepted revision per screen instance id, used by handleOpen to drop older opens and
     * capped there at 128 entries.
     */
    private final Map<String, Integer> revisions = new HashMap<>();
    private boolean connected;
    /**
     * True only after an accepted HelloAck whose version `ProtocolConstants.supports`; while
     * false, every send path and every open handler refuses to act.
     */
    private boolean compatible;

    VelreLorConnection(String modVersion) {
        this.modVersion = modVersion;
    }

    void join(PacketSender sender) {
        // State is reset before any handshake, so opens that arrive before the ack are ignored. If
        // the channel cannot be sent on, no hello goes out and compatible stays false for the
        // whole session.
        connected = true;
        compatible = false;
        revisions.clear();
        if (!ClientPlayNetworking.canSend(VelreLorRawPayload.TYPE)) {
            VelreLorClient.LOGGER.info("Server has no BG Lands UI channel; native client UI stays disabled");
            return;
        }
        sendHello(sender);
    }

    void disconnect(Minecraft client) {
        connected = false;
        compatible = false;
        revisions.clear();
        // Only screens of this UI are closed; any other screen the player has open is left alone.
        if (isVelreLorScreen(client)) {
            client.gui.setScreen(null);
        }
    }

    void receive(Minecraft client, byte[] bytes) {
        ServerMessage message;
        try {
            message = codec.decodeServer(bytes);
        } catch (ProtocolException exception) {
            // Malformed payloads are logged and dropped.
            VelreLorClient.LOGGER.warn("Ignored invalid BG Lands UI payload: {}", exception.getMessage());
            return;
        }
        // Message types not listed here fall through and are dropped silently.
        if (message instanceof ServerProbe probe) {
            handleProbe(client, probe);
        } else if (message instanceof HelloAck ack) {
            handleHelloAck(client, ack);
        } else if (message instanceof OpenScreen open) {
            handleOpen(client, open);
        } else if (message instanceof OpenForm form) {
            handleOpenForm(client, form);
        } else if (message instanceof UiResult result) {
            handleResult(client, result);
        }
    }

    Optional<String> activate(OpenScreen screen, UiControl control) {
        // The control must match, by both id and token, one still listed in the screen's controls
        // or navigation, so a control from a replaced screen is refused. The result is the sent
        // action's request id, or empty if a gate fails or encoding or sending throws.
        if (!connected || !compatible || !isCurrentControl(screen, control)) {
            return Optional.empty();
        }
        final UiAction action;
        try {
            action = UiAction.create(screen.instanceId(), control.id(), control.token());
            ClientPlayNetworking.send(new VelreLorRawPayload(codec.encode(action)));
        } catch (RuntimeException exception) {
            VelreLorClient.LOGGER.warn("Could not send BG Lands UI action {}", control.id(), exception);
            return Optional.empty();
        }
        return Optional.of(action.requestId());
    }

    Optional<String> activate(OpenForm form, UiControl control) {
        // Forms accept only their navigation controls here; form fields go through submit instead.
        if (!connected || !compatible || form.navigation().stream().noneMatch(candidate ->
                candidate.id().equals(control.id()) && candidate.token().equals(control.token()))) {
            return Optional.empty();
        }
        final UiAction action;
        try {
            action = UiAction.create(form.instanceId(), control.id(), control.token());
            ClientPlayNetworking.send(new VelreLorRawPayload(codec.encode(action)));
        } catch (RuntimeException exception) {
            VelreLorClient.LOGGER.warn("Could not send BG Lands form navigation action {}", control.id(), exception);
            return Optional.empty();
        }
        return Optional.of(action.requestId());
    }

    Optional<String> submit(OpenForm form, Map<String, String> values) {
        // The values map is passed as given, with no check against the form's fields here.
        if (!connected || !compatible) {
            return Optional.empty();
        }
        final UiSubmit submit;
        try {
            submit = UiSubmit.create(form.instanceId(), form.submitToken(), values);
            ClientPlayNetworking.send(new VelreLorRawPayload(codec.encode(submit)));
        } catch (RuntimeException exception) {
            VelreLorClient.LOGGER.warn("Could not submit BG Lands UI form {}", form.route(), exception);
            return Optional.empty();
        }
        return Optional.of(submit.requestId());
    }

    private void handleProbe(Minecraft client, ServerProbe probe) {
        if (!connected) {
            return;
        }
        // A probe starts a new handshake, so compatibility and revisions are cleared and any open
        // screen of this UI is closed. Later opens wait for the ack to the hello sent below.
        compatible = false;
        revisions.clear();
        if (isVelreLorScreen(client)) {
            client.gui.setScreen(null);
        }
        // An unsupported probe version is only logged and the hello is still sent, which leaves
        // the accept decision to the server's HelloAck.
        if (!ProtocolConstants.supports(probe.protocolMajor(), probe.protocolMinor())) {
            VelreLorClient.LOGGER.info("Backend {} probes unsupported protocol {}.{}; replying with our capabilities",
                    probe.serverVersion(), probe.protocolMajor(), probe.protocolMinor());
        }
        try {
            sendHello(ClientPlayNetworking.getSender());
        } catch (RuntimeException exception) {
            // Covers a failure from getSender, which sits outside sendHello's own catch.
            compatible = false;
            VelreLorClient.LOGGER.warn("Could not answer BG Lands backend probe; using server fallback", exception);
        }
    }

    private void handleHelloAck(Minecraft client, HelloAck ack) {
        // Both conditions must hold. An ack with accepted true but an unsupported version still
        // leaves the client incompatible and closes this UI's screen.
        compatible = ack.accepted()
                && ProtocolConstants.supports(ack.protocolMajor(), ack.protocolMinor());
        if (!compatible) {
            VelreLorClient.LOGGER.warn("Server BG Lands UI protocol {}.{} is incompatible with client {}.{}; using server fallback",
                    ack.protocolMajor(), ack.protocolMinor(),
                    ProtocolConstants.PROTOCOL_MAJOR, ProtocolConstants.PROTOCOL_MINOR);
            if (!ack.reason().isBlank()) {
                VelreLorClient.LOGGER.warn("Server UI fallback reason: {}", ack.reason());
            }
            if (isVelreLorScreen(client)) {
                client.gui.setScreen(null);
            }
            return;
        }
        VelreLorClient.LOGGER.info("BG Lands UI handshake accepted by server {}", ack.serverVersion());
    }

    private void handleOpen(Minecraft client, OpenScreen open) {
        // Even after the handshake, an open whose major version differs from the client's is
        // dropped.
        if (!compatible || open.protocolMajor() != ProtocolConstants.PROTOCOL_MAJOR) {
            VelreLorClient.LOGGER.debug("Ignored UI open before a compatible handshake");
            return;
        }
        Integer knownRevision = revisions.get(open.instanceId());
        // Only strictly older revisions are dropped. With a known revision 5, an incoming 5
        // re-renders and a 4 is ignored.
        if (knownRevision != null && open.revision() < knownRevision) {
            VelreLorClient.LOGGER.debug("Ignored stale UI revision {} < {}", open.revision(), knownRevision);
            return;
        }
        revisions.put(open.instanceId(), open.revision());
        if (revisions.size() > 128) {
            // This evicts the first key in HashMap iteration order, not the oldest entry. The
            // evicted instance then has no known revision, so its next open is accepted at any
            // revision.
            revisions.remove(revisions.keySet().iterator().next());
        }
        // The tutorial contract is checked first, so a screen that satisfies it never reaches the
        // shop checks.
        if (TutorialScreenContract.canRender(open)) {
            client.gui.setScreen(new VelreLorTutorialScreen(open, this));
            return;
        }
        boolean validShopContract = ShopScreenContract.canRender(open);
        boolean readableShopViewport = VelreLorShopScreen.supportsViewport(
                client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        // The dedicated shop renderer needs both a valid contract and a large enough scaled
        // window. Otherwise the generic VelreLorScreen is used, and the two warnings below explain
        // which check failed.
        boolean dedicatedShop = validShopContract && readableShopViewport;
        if (open.presentation().isShop() && !validShopContract) {
            VelreLorClient.LOGGER.warn("Shop screen {} revision {} failed the dedicated renderer contract; using generic safe fallback",
                    open.route(), open.revision());
        } else if (validShopContract && !readableShopViewport) {
            VelreLorClient.LOGGER.info("Shop screen {} needs at least a 288x218 scaled viewport; using readable generic fallback",
                    open.route());
        }
        client.gui.setScreen(dedicatedShop ? new VelreLorShopScreen(open, this) : new VelreLorScreen(open, this));
    }

    private void handleOpenForm(Minecraft client, OpenForm form) {
        if (!compatible || form.protocolMajor() != ProtocolConstants.PROTOCOL_MAJOR) {
            VelreLorClient.LOGGER.debug("Ignored form open before a compatible handshake");
            return;
        }
        // Forms carry no revision check, so each accepted OpenForm replaces the current screen.
        client.gui.setScreen(new VelreLorFormScreen(form, this));
    }

    private void handleResult(Minecraft client, UiResult result) {
        // A result goes only to the screen now showing, if it is one of the four types; with any
        // other screen it is dropped.
        if (client.gui.screen() instanceof VelreLorScreen screen) {
            screen.acceptResult(result);
        } else if (client.gui.screen() instanceof VelreLorShopScreen shop) {
            shop.acceptResult(result);
        } else if (client.gui.screen() instanceof VelreLorFormScreen form) {
            form.acceptResult(result);
        } else if (client.gui.screen() instanceof VelreLorTutorialScreen tutorial) {
            tutorial.acceptResult(result);
        }
    }

    private void sendHello(PacketSender sender) {
        try {
            sender.sendPacket(new VelreLorRawPayload(codec.encode(ClientHello.current(modVersion))));
        } catch (RuntimeException exception) {
            // A failed hello leaves compatible false, so the client stays on the server fallback
            // until a later probe.
            compatible = false;
            VelreLorClient.LOGGER.warn("Could not send BG Lands UI hello; using server fallback", exception);
        }
    }

    private static boolean isCurrentControl(OpenScreen screen, UiControl selected) {
        return Stream.concat(screen.controls().stream(), screen.navigation().stream())
                .anyMatch(control -> control.id().equals(selected.id()) && control.token().equals(selected.token()));
    }

    private static boolean isVelreLorScreen(Minecraft client) {
        return client.gui.screen() instanceof VelreLorScreen
                || client.gui.screen() instanceof VelreLorShopScreen
                || client.gui.screen() instanceof VelreLorFormScreen
                || client.gui.screen() instanceof VelreLorTutorialScreen;
    }
}
