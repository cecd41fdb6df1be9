// Stand-in for Minecraft's TextureManager: textures by identifier.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public synchronized void register(Identifier id, AbstractTexture t) {
        AbstractTexture old = textures.put(id, t);
        if (old != null && old != t) old.close();
    }

    /**
     * Unknown ids give null here; Minecraft's loads them from resources.
     */
    public synchronized AbstractTexture getTexture(Identifier id) { return textures.get(id); }
}
