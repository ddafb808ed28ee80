/*
 * Wraps the custom channel's bytes as a custom packet payload. The record keeps its own copy of
 * the array in both directions, and its codec reads every remaining byte of the buffer. Anything
 * beyond the size limit makes the result empty.
 */
package fr.velrelor.client.fabric;

import fr.velrelor.client.protocol.ProtocolConstants;

import java.util.Arrays;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Raw bytes of the velrelor:ui channel, at most 30720 bytes.
 */
public record VelreLorRawPayload(byte[] data) implements CustomPacketPayload
{
    public static final Type<VelreLorRawPayload> TYPE =
            new Type<>(Identifier.parse(ProtocolConstants.CHANNEL));

    public static final StreamCodec<RegistryFriendlyByteBuf, VelreLorRawPayload> CODEC =
            StreamCodec.of(VelreLorRawPayload::write, VelreLorRawPayload::read);

    public VelreLorRawPayload
    {
        // The copy is made before the size check, so later changes to the caller's array cannot
        // change the payload. A null array fails here on `data.length`.
        data = Arrays.copyOf(data, data.length);
        if (data.length > ProtocolConstants.MAX_PAYLOAD_BYTES)
        {
            throw new IllegalArgumentException("BG Lands UI payload is too large");
        }
    }

    @Override
    public byte[] data()
    {
        // Returns a fresh copy each call, so callers cannot modify the stored bytes.
        return Arrays.copyOf(data, data.length);
    }

    @Override
    public Type<VelreLorRawPayload> type()
    {
        return TYPE;
    }

    private static VelreLorRawPayload read(RegistryFriendlyByteBuf buffer)
    {
        int readable = buffer.readableBytes();
        // If the buffer holds the limit plus 5 bytes, the limit is read, the other 5 are skipped,
        // and an empty payload is returned.
        int retained = Math.min(readable, ProtocolConstants.MAX_PAYLOAD_BYTES);
        byte[] data = new byte[retained];
        buffer.readBytes(data);
        // Oversized payloads are drained and replaced by an empty one.
        if (readable > retained)
        {
            // Skipping leaves no unread bytes behind in the buffer.
            buffer.skipBytes(readable - retained);
            return new VelreLorRawPayload(new byte[0]);
        }
        return new VelreLorRawPayload(data);
    }

    private static void write(RegistryFriendlyByteBuf buffer, VelreLorRawPayload payload)
    {
        // No length prefix is written; `read` relies on the payload filling the rest of the
        // buffer.
        buffer.writeBytes(payload.data);
    }
}
