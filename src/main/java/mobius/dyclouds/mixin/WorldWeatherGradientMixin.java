package mobius.dyclouds.mixin;

import mobius.dyclouds.client.weather.WeatherController;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Reports no rain and no thunder from client-side {@link Level} queries while the camera is above the
 * clouds (see {@link WeatherController#cameraAboveClouds()}), when weather and the above-clouds-clear
 * option are enabled. Rain and thunder levels each get their own inject; the condition is shared via
 * {@link #dynamicclouds$aboveClouds()}.
 */
@Mixin(Level.class)
public abstract class WorldWeatherGradientMixin {
    @Inject(method = "getRainLevel", at = @At("HEAD"), cancellable = true)
    private void dynamicclouds$clearRainAboveClouds(float delta, CallbackInfoReturnable<Float> cir) {
        // Cancelling at HEAD with 0 skips the original rain calculation entirely while above the
        // clouds.
        if (dynamicclouds$aboveClouds()) cir.setReturnValue(0.0f);
    }

    @Inject(method = "getThunderLevel", at = @At("HEAD"), cancellable = true)
    private void dynamicclouds$clearThunderAboveClouds(float delta, CallbackInfoReturnable<Float> cir) {
        if (dynamicclouds$aboveClouds()) cir.setReturnValue(0.0f);
    }

    private boolean dynamicclouds$aboveClouds() {
        // Level also backs server worlds. Only client levels are affected, so server-side weather
        // state is never changed. The Object cast lets the check compile from inside the mixin
        // class.
        if (!((Object) this instanceof ClientLevel)) return false;
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        return cfg.enabled && cfg.weatherEnabled && cfg.aboveCloudsClear
                && WeatherController.cameraAboveClouds();
    }
}
