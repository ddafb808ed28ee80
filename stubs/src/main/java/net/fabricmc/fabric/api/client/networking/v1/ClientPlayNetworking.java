// Stand-in for Fabric API client play networking (not the real Fabric): payloads go through the
// registered codecs between the client and the joined server's link (the stand-in server).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    private static ServerLink server;

    private ClientPlayNetworking() {
    }

    /** The joined server as the stand-in wire sees it: its declared channels and its inbox. */
    public interface ServerLink {
        Set<Identifier> channels();

        void receive(Identifier channel, byte[] bytes);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }

    public static void connect(ServerLink link) {
        server = link;
    }

    public static void disconnect() {
        server = null;
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
                                                                               PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True once the joined server declares the channel and its serverbound codec is registered. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return server != null && server.channels().contains(type.id())
                && PayloadTypeRegistry.serverboundPlay().has(type.id());
    }

    public static void send(CustomPacketPayload payload) {
        if (!canSend(payload.type())) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to this server");
        }
        server.receive(payload.type().id(), PayloadTypeRegistry.encode(PayloadTypeRegistry.serverboundPlay(), payload));
    }

    public static PacketSender getSender() {
        return ClientPlayNetworking::send;
    }

    /** The server side of the wire: the bytes are decoded with the clientbound codec and handed on. */
    @SuppressWarnings("unchecked")
    public static void deliver(Identifier channel, byte[] bytes) {
        var handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(channel);
        CustomPacketPayload payload = PayloadTypeRegistry.decode(PayloadTypeRegistry.clientboundPlay(), channel, bytes);
        if (handler != null) {
            handler.receive(payload, Minecraft::getInstance);
        }
    }
}
