// Stand-in for Minecraft's ClientLevel: a fixed terrain (hills and a steep ridge), easing weather and time.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ClientLevel extends Level {
    public static final int MIN_Y = -64, SEA_LEVEL = 62;
    private float rainTarget, thunderTarget;

    /** Surface height: rolling hills plus a steep ridge running north-south at x = 160. */
    public static int surfaceY(int x, int z) {
        double hills = 70 + 10 * Math.sin(x / 37.0) * Math.cos(z / 53.0) + 6 * Math.sin((x + z) / 23.0);
        double ridge = 150 * Math.max(0, 1 - Math.abs(x - 160) / 28.0) * (0.8 + 0.2 * Math.cos(z / 41.0));
        return (int) Math.floor(hills + ridge);
    }

    /** A tree stands on dry hills every 23 x 19 blocks: a 5-block log under 3 layers of 5x5 leaves. */
    private static boolean treeAt(int x, int z) {
        return Math.floorMod(x, 23) == 0 && Math.floorMod(z, 19) == 0 && surfaceY(x, z) > SEA_LEVEL && Math.abs(x - 160) > 30;
    }

    private static Block treeBlock(int x, int y, int z) {
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (!treeAt(x + dx, z + dz)) continue;
                int b = surfaceY(x + dx, z + dz);
                if (dx == 0 && dz == 0 && y > b && y <= b + 5) return Block.OAK_LOG;
                if (y >= b + 4 && y <= b + 6) return Block.OAK_LEAVES;
            }
        }
        return null;
    }

    /** Highest non-air block (terrain, water or tree) at x, z. */
    public static int topY(int x, int z) {
        int top = Math.max(surfaceY(x, z), SEA_LEVEL);
        for (int y = top + 7; y > top; y--) {
            if (treeBlock(x, y, z) != null) return y;
        }
        return top;
    }

    /** Weather targets that rain and thunder ease toward by 0.01 per tick, as vanilla does. */
    public void setWeather(float rain, float thunder) {
        rainTarget = rain;
        thunderTarget = thunder;
    }

    public void setDayTime(long time) { dayTime = time; }

    public void tick() {
        gameTime++;
        dayTime++;
        oRainLevel = rainLevel;
        oThunderLevel = thunderLevel;
        rainLevel += Math.max(-0.01f, Math.min(0.01f, rainTarget - rainLevel));
        thunderLevel += Math.max(-0.01f, Math.min(0.01f, thunderTarget - thunderLevel));
    }

    public long getOverworldClockTime() { return dayTime; }

    public int getMinY() { return MIN_Y; }

    /** Chunks within the render distance of the player are loaded; others are null unless {@code load}. */
    public ChunkAccess getChunk(int cx, int cz, ChunkStatus status, boolean load) {
        Minecraft mc = Minecraft.getInstance();
        int rd = mc.options.getEffectiveRenderDistance();
        boolean loaded = mc.player == null || Math.max(Math.abs(cx - ((int) Math.floor(mc.player.getX()) >> 4)),
                Math.abs(cz - ((int) Math.floor(mc.player.getZ()) >> 4))) <= rd;
        return loaded || load ? new ChunkAccess(cx, cz) : null;
    }

    public BlockState getBlockState(BlockPos p) {
        if (p.getY() < MIN_Y) return Block.AIR.defaultBlockState();
        int top = surfaceY(p.getX(), p.getZ());
        if (p.getY() <= top) return Block.STONE.defaultBlockState();
        Block tree = treeBlock(p.getX(), p.getY(), p.getZ());
        if (tree != null) return tree.defaultBlockState();
        return (p.getY() <= SEA_LEVEL ? Block.WATER : Block.AIR).defaultBlockState();
    }

    public void playLocalSound(Entity at, SoundEvent e, SoundSource s, float vol, float pitch) {
        Minecraft.getInstance().getSoundManager().play(new AbstractSoundInstance(e, s, RandomSource.create()) {
            {
                volume = vol;
                this.pitch = pitch;
                x = at != null ? at.getX() : 0;
                y = at != null ? at.getY() : 0;
                z = at != null ? at.getZ() : 0;
            }
        });
    }
}
