/*
 * Registers the raw UI payload codec for both directions, then routes incoming payloads, join
 * events and disconnect events to one static connection, and registers the launcher HUD. The
 * connection is built once, at class load, with the resolved mod version, so every handler shares
 * its state.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ProtocolConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric client entry point that wires the raw UI payload and the connection lifecycle events into
 * one shared VelreLorConnection.
 */
public final class VelreLorClient implements ClientModInitializer {
    public static final String MOD_ID = "velrelor_client";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static final VelreLorConnection CONNECTION = new VelreLorConnection(resolveVersion());

    @Override
    public void onInitializeClient() {
        // Both registrations are needed: incoming bytes are decoded with the clientbound codec,
        // and sending is only allowed once a serverbound codec exists for the type.
        PayloadTypeRegistry.clientboundPlay().register(VelreLorRawPayload.TYPE, VelreLorRawPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VelreLorRawPayload.TYPE, VelreLorRawPayload.CODEC);

        // The connection gets only the raw bytes and the client, not the payload wrapper.
        ClientPlayNetworking.registerGlobalReceiver(VelreLorRawPayload.TYPE,
                (payload, context) -> CONNECTION.receive(context.client(), payload.data()));
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> CONNECTION.join(sender));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> CONNECTION.disconnect(client));
        VelreLorLauncherHud.register();
        LOGGER.info("BG Lands client {} initialized (protocol {}.{})", resolveVersion(),
                ProtocolConstants.PROTOCOL_MAJOR, ProtocolConstants.PROTOCOL_MINOR);
    }

    /**
     * Reads the version from this mod's container and falls back to "development" when no
     * container is registered under MOD_ID.
     */
    private static String resolveVersion() {
        return FabricLoader.getInstance()
                .getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("development");
    }
}
