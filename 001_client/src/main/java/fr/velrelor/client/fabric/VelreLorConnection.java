package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ClientHello;
import fr.velrelor.client.protocol.HelloAck;
import fr.velrelor.client.protocol.OpenForm;
import fr.velrelor.client.protocol.OpenScreen;
import fr.velrelor.client.protocol.ProtocolConstants;
import fr.velrelor.client.protocol.ProtocolException;
import fr.velrelor.client.protocol.ServerMessage;
import fr.velrelor.client.protocol.ServerProbe;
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

/** Owns client handshake state and converts validated UI messages into Minecraft screens. */
final class VelreLorConnection {
    private final UiProtocolCodec codec = new UiProtocolCodec();
    private final String modVersion;
    private final Map<String, Integer> revisions = new HashMap<>();
    private boolean connected;
    private boolean compatible;

    VelreLorConnection(String modVersion) {
        this.modVersion = modVersion;
    }

    /**
     * Every join resets the handshake. Until an accepting HelloAck arrives, compatible stays
     * false, so opens are ignored and actions are not sent.
     */
    void join(PacketSender sender) {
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
        // Only this mod's screens are closed, and screens from other mods stay open.
        if (client.gui.screen() instanceof VelreLorScreen || client.gui.screen() instanceof VelreLorFormScreen) {
            client.gui.setScreen(null);
        }
    }

    void receive(Minecraft client, byte[] bytes) {
        ServerMessage message;
        try {
            // Undecodable payloads are dropped. A message type not handled below is also ignored.
            message = codec.decodeServer(bytes);
        } catch (ProtocolException exception) {
            // Malformed payloads are logged and dropped.
            VelreLorClient.LOGGER.warn("Ignored invalid BG Lands UI payload: {}", exception.getMessage());
            return;
        }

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
        // Only a control with the same id and token on the shown screen is sent. The returned
        // request id is used to match a later result.
        if (!connected || !compatible || !isCurrentControl(screen, control)) {
            return Optional.empty();
        }

        UiAction action;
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
        if (!connected || !compatible || form.navigation().stream()
                .noneMatch(candidate -> candidate.id().equals(control.id()) && candidate.token().equals(control.token()))) {
            return Optional.empty();
        }
        UiAction action;
        try {
            action = UiAction.create(form.instanceId(), control.id(), control.token());
            ClientPlayNetworking.send(new VelreLorRawPayload(codec.encode(action)));
        } catch (RuntimeException exception) {
            VelreLorClient.LOGGER.warn("Could not send BG Lands form navigation action {}", control.id(), exception);
            return Optional.empty();
        }
        return Optional.of(action.requestId());
    }

    /**
     * Sends the form's submit token together with the given values.
     */
    Optional<String> submit(OpenForm form, Map<String, String> values) {
        if (!connected || !compatible) return Optional.empty();
        UiSubmit submit;
        try {
            submit = UiSubmit.create(form.instanceId(), form.submitToken(), values);
            ClientPlayNetworking.send(new VelreLorRawPayload(codec.encode(submit)));
        } catch (RuntimeException exception) {
            VelreLorClient.LOGGER.warn("Could not submit BG Lands UI form {}", form.route(), exception);
            return Optional.empty();
        }
        return Optional.of(submit.requestId());
    }

    private void sendHello(PacketSender sender) {
        try {
            // On a send failure compatible stays false, so screens and actions stay disabled.
            sender.sendPacket(new VelreLorRawPayload(codec.encode(ClientHello.current(modVersion))));
        } catch (RuntimeException exception) {
            compatible = false;
            VelreLorClient.LOGGER.warn("Could not send BG Lands UI hello; using server fallback", exception);
        }
    }

    private void handleProbe(Minecraft client, ServerProbe probe) {
        // A probe restarts the handshake. Revisions are cleared and open screens are closed before
        // the hello is answered. The hello goes out even for an unsupported version so the server
        // can decide.
        if (!connected) return;
        compatible = false;
        revisions.clear();
        if (client.gui.screen() instanceof VelreLorScreen || client.gui.screen() instanceof VelreLorFormScreen) {
            client.gui.setScreen(null);
        }
        if (!ProtocolConstants.supports(probe.protocolMajor(), probe.protocolMinor())) {
            VelreLorClient.LOGGER.info(
                    "Backend {} probes unsupported protocol {}.{}; replying with our capabilities",
                    probe.serverVersion(),
                    probe.protocolMajor(),
                    probe.protocolMinor()
            );
        }
        try {
            sendHello(ClientPlayNetworking.getSender());
        } catch (RuntimeException exception) {
            compatible = false;
            VelreLorClient.LOGGER.warn("Could not answer BG Lands backend probe; using server fallback", exception);
        }
    }

    private void handleHelloAck(Minecraft client, HelloAck ack) {
        // Compatible only when the server accepted the hello and its version is supported here.
        compatible = ack.accepted()
                && ProtocolConstants.supports(ack.protocolMajor(), ack.protocolMinor());
        if (!compatible) {
            VelreLorClient.LOGGER.warn(
                    "Server BG Lands UI protocol {}.{} is incompatible with client {}.{}; using server fallback",
                    ack.protocolMajor(),
                    ack.protocolMinor(),
                    1,
                    2
            );
            if (!ack.reason().isBlank()) {
                VelreLorClient.LOGGER.warn("Server UI fallback reason: {}", ack.reason());
            }
            if (client.gui.screen() instanceof VelreLorScreen || client.gui.screen() instanceof VelreLorFormScreen) {
                client.gui.setScreen(null);
            }
            return;
        }
        VelreLorClient.LOGGER.info("BG Lands UI handshake accepted by server {}", ack.serverVersion());
    }

    private void handleOpen(Minecraft client, OpenScreen open) {
        if (!compatible || open.protocolMajor() != 1) {
            VelreLorClient.LOGGER.debug("Ignored UI open before a compatible handshake");
            return;
        }
        Integer knownRevision = revisions.get(open.instanceId());
        // Revisions are tracked per instance. An older revision is ignored, while an equal or
        // newer one reopens the screen.
        if (knownRevision != null && open.revision() < knownRevision) {
            VelreLorClient.LOGGER.debug("Ignored stale UI revision {} < {}", open.revision(), knownRevision);
            return;
        }
        revisions.put(open.instanceId(), open.revision());
        // With a HashMap, the dropped entry is whichever one iterates first. A later open for that
        // instance is then accepted at any revision.
        if (revisions.size() > 128) {
            // Keep the revision map bounded by dropping an arbitrary entry.
            revisions.remove(revisions.keySet().iterator().next());
        }
        client.gui.setScreen(new VelreLorScreen(open, this));
    }

    private void handleOpenForm(Minecraft client, OpenForm form) {
        if (!compatible || form.protocolMajor() != 1) {
            VelreLorClient.LOGGER.debug("Ignored form open before a compatible handshake");
            return;
        }
        // Forms are opened without any revision check.
        client.gui.setScreen(new VelreLorFormScreen(form, this));
    }

    private void handleResult(Minecraft client, UiResult result) {
        // A result is dropped when no BG Lands screen is showing.
        if (client.gui.screen() instanceof VelreLorScreen screen) {
            screen.acceptResult(result);
        } else if (client.gui.screen() instanceof VelreLorFormScreen form) {
            form.acceptResult(result);
        }
    }

    private static boolean isCurrentControl(OpenScreen screen, UiControl selected) {
        return Stream.concat(screen.controls().stream(), screen.navigation().stream())
                .anyMatch(control -> control.id().equals(selected.id())
                        && control.token().equals(selected.token()));
    }
}
