/*
 * Client-side entry points: clientInit loads the config and logs whether it is enabled, and each
 * clientTick call advances the lightning controller and then the wind controller.
 */
package mobius.dyclouds.client;

import mobius.dyclouds.DynamicClouds;
import mobius.dyclouds.client.weather.LightningController;
import mobius.dyclouds.client.weather.WindController;
import mobius.dyclouds.config.DynamicCloudsConfig;

import net.minecraft.client.Minecraft;

public final class DynamicCloudsClient {
	private DynamicCloudsClient() {}

	public static void clientInit() {
		DynamicCloudsConfig config = DynamicCloudsConfig.get();
		DynamicClouds.LOGGER.info("[Dynamic Clouds] client init (enabled={})", config.enabled);
	}

	public static void clientTick(Minecraft client) {
		LightningController.tick(client);
		WindController.tick(client);
	}
}
