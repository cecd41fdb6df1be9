// Stand-in for Minecraft's Entity: position, rotation and velocity.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    protected double x, y, z;
    protected float yaw, pitch;
    protected Vec3 velocity = new Vec3(0, 0, 0);

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYRot() { return yaw; }
    public float getXRot() { return pitch; }
    public Vec3 getDeltaMovement() { return velocity; }

    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    /**
     * Only adds to velocity; Minecraft's push also flags an impulse on the entity.
     */
    public void push(double dx, double dy, double dz) {
        velocity = new Vec3(velocity.x() + dx, velocity.y() + dy, velocity.z() + dz);
    }
}
