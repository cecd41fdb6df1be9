// Stand-in for blaze3d's BlendFactor.
package com.mojang.blaze3d.platform;

public enum BlendFactor {
    ZERO, ONE, SRC_ALPHA, ONE_MINUS_SRC_ALPHA, DST_COLOR
}
