// Stand-in for the play connection (not the real game): the tab list by player UUID.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new HashMap<>();

    public PlayerInfo getPlayerInfo(UUID id) {
        return players.get(id);
    }

    public void addPlayer(UUID id, PlayerInfo info) {
        players.put(id, info);
    }
}
