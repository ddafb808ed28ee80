// Stand-in for the game's RegistryFriendlyByteBuf (not the real game): forwards to a netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * Unlike the game's class, it is not itself a ByteBuf and holds no registries.
 */
public class RegistryFriendlyByteBuf {
    private final ByteBuf source;

    public RegistryFriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public RegistryFriendlyByteBuf readBytes(byte[] destination) {
        source.readBytes(destination);
        return this;
    }

    public RegistryFriendlyByteBuf skipBytes(int length) {
        source.skipBytes(length);
        return this;
    }

    public RegistryFriendlyByteBuf writeBytes(byte[] bytes) {
        source.writeBytes(bytes);
        return this;
    }
}
