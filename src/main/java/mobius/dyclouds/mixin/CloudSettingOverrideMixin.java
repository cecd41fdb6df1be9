package mobius.dyclouds.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * While the volumetric sky is active (enabled and shader support on), {@code Options.getCloudStatus()}
 * returns the stored Clouds option value directly instead of running the wrapped method. Otherwise the
 * original method runs unchanged. {@code Options} itself is never written.
 */
@Mixin(value = Options.class, priority = 1000)
public abstract class CloudSettingOverrideMixin {
    @Shadow
    @Final
    private OptionInstance<CloudStatus> cloudStatus;

    @WrapMethod(method = "getCloudStatus")
    private CloudStatus dynamicclouds$overrideCloudStatus(Operation<CloudStatus> original) {
        DynamicCloudsConfig cfg = DynamicCloudsConfig.get();
        // With the feature off or shader support off, the original method's result is returned
        // untouched.
        if (!cfg.enabled || !cfg.shaderSupport) {
            return original.call();
        }
        // Returns the stored option value as-is, bypassing whatever the original method would have
        // computed from it.
        return this.cloudStatus.get();
    }
}
