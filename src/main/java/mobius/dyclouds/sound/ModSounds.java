package mobius.dyclouds.sound;

import java.util.function.Function;

import mobius.dyclouds.DynamicClouds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/**
 * The mod's sound events, filled in by {@link #register} from the loader's
 * registry callback.
 */
public final class ModSounds {

    public static SoundEvent WIND_1;
    public static SoundEvent WIND_2;
    public static SoundEvent WIND_3;
    public static SoundEvent THUNDER_1;
    public static SoundEvent THUNDER_2;

    private ModSounds() {
    }

    /** Registers the five sounds through {@code registrar} (name -> registered event). */
    public static void register(Function<String, SoundEvent> registrar) {
        WIND_1 = registrar.apply("wind_1");
        WIND_2 = registrar.apply("wind_2");
        WIND_3 = registrar.apply("wind_3");
        THUNDER_1 = registrar.apply("thunder_1");
        THUNDER_2 = registrar.apply("thunder_2");
    }

    public static SoundEvent create(String name) {
        return SoundEvent.createVariableRangeEvent(id(name));
    }

    public static Identifier id(String name) {
        return DynamicClouds.id(name);
    }
}
