// Stand-in for blaze3d's GlStateManager: its state calls forwarded straight to GL.
package com.mojang.blaze3d.opengl;

import static org.lwjgl.opengl.GL30.*;

/**
 * Calls go straight to GL here. Minecraft's GlStateManager caches blend, depth, cull and
 * texture-binding state and skips calls that would not change it.
 */
public final class GlStateManager {
    private GlStateManager() {
    }

    public static void _bindTexture(int id) {
        glBindTexture(GL_TEXTURE_2D, id);
    }

    public static void _activeTexture(int unit) {
        glActiveTexture(unit);
    }

    public static void _enableBlend(int drawBuffer) {
        glEnablei(GL_BLEND, drawBuffer);
    }

    public static void _disableBlend(int drawBuffer) {
        glDisablei(GL_BLEND, drawBuffer);
    }

    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void _depthMask(boolean write) {
        glDepthMask(write);
    }

    public static void _enableDepthTest() {
        glEnable(GL_DEPTH_TEST);
    }

    public static void _disableDepthTest() {
        glDisable(GL_DEPTH_TEST);
    }

    public static void _depthFunc(int func) {
        glDepthFunc(func);
    }

    public static void _enableCull() {
        glEnable(GL_CULL_FACE);
    }

    public static void _disableCull() {
        glDisable(GL_CULL_FACE);
    }
}
