// Stand-in for Minecraft's AbstractSoundInstance: a sound with volume, pitch and position.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final SoundEvent sound;
    protected final SoundSource source;
    protected float volume = 1, pitch = 1;
    protected boolean looping;
    protected int delay;
    protected double x, y, z;
    protected boolean relative;

    /**
     * The random source is ignored; Minecraft keeps it to pick among the event's sound variants.
     */
    protected AbstractSoundInstance(SoundEvent sound, SoundSource source, RandomSource random) {
        this.sound = sound;
        this.source = source;
    }

    @Override public Identifier getLocation() { return sound.location(); }
    @Override public SoundSource getSource() { return source; }
    @Override public float getVolume() { return volume; }
    @Override public float getPitch() { return pitch; }
    @Override public boolean isLooping() { return looping; }
}
