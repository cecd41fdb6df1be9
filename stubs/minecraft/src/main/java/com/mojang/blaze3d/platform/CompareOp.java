// Stand-in for blaze3d's CompareOp (depth comparison).
package com.mojang.blaze3d.platform;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
