// Stand-in for the client world (not the real game): present or not.
package net.minecraft.client.multiplayer;

public final class ClientLevel {
}
