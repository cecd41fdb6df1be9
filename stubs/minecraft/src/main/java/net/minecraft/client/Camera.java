// Stand-in for Minecraft's Camera: the view position (the player's eyes).
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);

    public void setup(Vec3 pos) {
        this.position = pos;
    }

    public Vec3 position() { return position; }
    public BlockPos blockPosition() { return BlockPos.containing(position.x(), position.y(), position.z()); }
}
