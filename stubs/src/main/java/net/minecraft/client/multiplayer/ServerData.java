// Stand-in for a server list entry (not the real game): its name and address.
package net.minecraft.client.multiplayer;

public final class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
