// Stand-in for a tab-list entry (not the real game): the player's latency.
package net.minecraft.client.multiplayer;

public final class PlayerInfo {
    private int latency;

    public int getLatency() {
        return latency;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }
}
