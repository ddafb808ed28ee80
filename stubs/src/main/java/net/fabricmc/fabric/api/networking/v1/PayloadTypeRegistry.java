// Stand-in for Fabric API's payload type registry (not the real Fabric): the codec of each
// channel, per direction; payloads cross the stand-in wire as the bytes their codec writes.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B> {
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();

    private final Map<Identifier, StreamCodec<? super B, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry() {
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> id,
                                                                                 StreamCodec<? super B, T> codec) {
        if (codecs.putIfAbsent(id.id(), codec) != null) {
            throw new IllegalArgumentException("Payload type " + id.id() + " is already registered");
        }
        return id;
    }

    public boolean has(Identifier channel) {
        return codecs.containsKey(channel);
    }

    /** Writes the payload with its channel's codec and returns the bytes written. */
    @SuppressWarnings("unchecked")
    public static byte[] encode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
        var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalStateException("No codec registered for " + payload.type().id());
        }
        ByteBuf buffer = Unpooled.buffer();
        // The buffer is built without the RegistryAccess that the game's RegistryFriendlyByteBuf
        // requires, so codecs that read registries have none to use here.
        codec.encode(new RegistryFriendlyByteBuf(buffer), payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        return bytes;
    }

    /** Reads a payload of the channel from the bytes with that channel's codec. */
    public static CustomPacketPayload decode(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, Identifier channel,
                                             byte[] bytes) {
        var codec = registry.codecs.get(channel);
        if (codec == null) {
            throw new IllegalStateException("No codec registered for " + channel);
        }
        return codec.decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
    }
}
