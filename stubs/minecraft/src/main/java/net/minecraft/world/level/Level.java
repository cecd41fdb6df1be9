// Stand-in for Minecraft's Level: weather levels and time of a world.
package net.minecraft.world.level;

public abstract class Level {
    protected float oRainLevel, rainLevel, oThunderLevel, thunderLevel;
    protected long gameTime, dayTime;

    public long getGameTime() { return gameTime; }

    public float getRainLevel(float delta) {
        return oRainLevel + (rainLevel - oRainLevel) * delta;
    }

    public float getThunderLevel(float delta) {
        return oThunderLevel + (thunderLevel - oThunderLevel) * delta;
    }
}
