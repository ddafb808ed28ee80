// Stand-in for the local player (not the real game): position, UUID and facing.
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.core.Direction;

public final class LocalPlayer {
    private final UUID uuid;
    private double x;
    private double y;
    private double z;
    /**
     * Always north here. The game's player faces along its current yaw.
     */
    private final Direction direction = Direction.NORTH;

    public LocalPlayer(UUID uuid, double x, double y, double z) {
        this.uuid = uuid;
        moveTo(x, y, z);
    }

    public void moveTo(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Direction getDirection() {
        return direction;
    }
}
