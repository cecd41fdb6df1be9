// Stand-in for blaze3d's FilterMode (sampler filtering).
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
