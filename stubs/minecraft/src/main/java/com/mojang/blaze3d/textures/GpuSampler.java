// Stand-in for blaze3d's GpuSampler: the sampling state a render pass binds with a texture view.
package com.mojang.blaze3d.textures;

import java.util.OptionalDouble;

public record GpuSampler(AddressMode addressU, AddressMode addressV, FilterMode minFilter, FilterMode magFilter,
        int maxAnisotropy, OptionalDouble maxLod) {
}
