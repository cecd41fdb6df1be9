// Stand-in for blaze3d's AddressMode (sampler wrapping).
package com.mojang.blaze3d.textures;

public enum AddressMode {
    CLAMP_TO_EDGE
}
