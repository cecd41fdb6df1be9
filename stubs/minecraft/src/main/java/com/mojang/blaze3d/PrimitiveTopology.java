// Stand-in for blaze3d's PrimitiveTopology.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    TRIANGLES
}
