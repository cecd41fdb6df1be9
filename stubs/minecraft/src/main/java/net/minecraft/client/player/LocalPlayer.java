// Stand-in for Minecraft's LocalPlayer: stands still on foot, glides along its look direction with an elytra.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    private boolean fallFlying;

    public boolean isFallFlying() { return fallFlying; }

    public void setFallFlying(boolean on) {
        fallFlying = on;
        if (!on) velocity = new Vec3(0, 0, 0);
    }

    /** Flying: drag, a pull along the look direction, then move; on foot nothing moves. */
    public void tick() {
        if (!fallFlying) {
            velocity = new Vec3(0, 0, 0);
            return;
        }
        double yr = Math.toRadians(yaw), pr = Math.toRadians(pitch), c = Math.cos(pr);
        velocity = new Vec3(velocity.x() * 0.98 - Math.sin(yr) * c * 0.04, velocity.y() * 0.98 - Math.sin(pr) * 0.04,
                velocity.z() * 0.98 + Math.cos(yr) * c * 0.04);
        x += velocity.x();
        y += velocity.y();
        z += velocity.z();
    }
}
