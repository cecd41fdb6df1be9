// Stand-in for Minecraft's ResourceManager: looks resources up by identifier.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceManager {
    Optional<Resource> getResource(Identifier id);

    default Resource getResourceOrThrow(Identifier id) throws FileNotFoundException {
        return getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    /** The client's manager: class-path resource {@code assets/<namespace>/<path>}. */
    static ResourceManager classPath(ClassLoader loader) {
        return id -> {
            String name = "assets/" + id.getNamespace() + "/" + id.getPath();
            return loader.getResource(name) == null ? Optional.empty()
                    : Optional.of(() -> loader.getResource(name).openStream());
        };
    }
}
