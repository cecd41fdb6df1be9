// Stand-in for Minecraft's SoundEvents: the vanilla sounds the mod plays.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent LIGHTNING_BOLT_THUNDER =
            SoundEvent.createVariableRangeEvent(Identifier.parse("minecraft:entity.lightning_bolt.thunder"));

    private SoundEvents() {}
}
