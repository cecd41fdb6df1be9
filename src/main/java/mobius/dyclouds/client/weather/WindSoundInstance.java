package mobius.dyclouds.client.weather;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/**
 * Looping wind that follows the listener; its volume tracks
 * {@link WindController#windSoundVolume()} and it stops once that is silent.
 */
public final class WindSoundInstance extends AbstractTickableSoundInstance {

    public WindSoundInstance(SoundEvent sound) {
        super(sound, SoundSource.WEATHER, RandomSource.create());
        this.looping = true;
        this.delay = 0;
        this.relative = true;
        this.volume = WindController.windSoundVolume();
    }

    @Override
    public void tick() {
        this.volume = WindController.windSoundVolume();
        if (this.volume <= 0.0F) {
            stop();
        }
    }
}
