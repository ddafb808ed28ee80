package fr.velrelor.client.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side protocol implementation for the BG Lands native UI channel. */
public final class VelreLorClient implements ClientModInitializer {
    public static final String MOD_ID = "velrelor_client";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    /**
     * A single connection holds the handshake state for every join and disconnect in the session.
     */
    private static final VelreLorConnection CONNECTION = new VelreLorConnection(resolveVersion());

    @Override
    public void onInitializeClient() {
        // One payload type is registered for both directions because every message in either
        // direction travels as raw bytes through the same codec.
        PayloadTypeRegistry.clientboundPlay().register(VelreLorRawPayload.TYPE, VelreLorRawPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VelreLorRawPayload.TYPE, VelreLorRawPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(VelreLorRawPayload.TYPE, (payload, context) ->
                CONNECTION.receive(context.client(), payload.data()));
        ClientPlayConnectionEvents.JOIN.register((listener, sender, client) -> CONNECTION.join(sender));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> CONNECTION.disconnect(client));
        VelreLorLauncherHud.register();
        LOGGER.info("BG Lands client {} initialized (protocol 1.0)", resolveVersion());
    }

    /**
     * Falls back to "development" when no mod container has this id.
     */
    private static String resolveVersion() {
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("development");
    }
}
