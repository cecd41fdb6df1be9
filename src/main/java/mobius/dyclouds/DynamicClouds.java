/*
 * Holds the shared mod id and logger, logs a message during common init, and builds resource
 * identifiers in the mod's namespace.
 */
package mobius.dyclouds;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicClouds {
	public static final String MOD_ID = "dynamic-clouds";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	public static void init() {
		LOGGER.info("[Dynamic Clouds] common init");
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
