// Stand-in for Iris's GlFramebuffer: a GL FBO with its own RGBA8 colour texture and a shared depth texture.
package net.irisshaders.iris.gl.framebuffer;

import org.lwjgl.opengl.GL30;

public final class GlFramebuffer {

    private final int fbo;
    private final int color;

    /**
     * Iris's GlFramebuffer is built empty and gets its attachments added later. This stub instead
     * creates its own RGBA8 colour texture and attaches the given depth texture in the
     * constructor.
     */
    public GlFramebuffer(int width, int height, int depthTexture) {
        color = GL30.glGenTextures();
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, color);
        GL30.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, width, height, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, 0L);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        GL30.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        GL30.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        int prev = GL30.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
        fbo = GL30.glGenFramebuffers();
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, GL30.GL_TEXTURE_2D, color, 0);
        GL30.glFramebufferTexture2D(GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_TEXTURE_2D, depthTexture, 0);
        int status = GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER);
        GL30.glClearBufferfv(GL30.GL_COLOR, 0, new float[4]);
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, prev);
        if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
            throw new IllegalStateException("Iris framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    public void bindAsDrawBuffer() {
        GL30.glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, fbo);
    }

    public int getColorTexture() {
        return color;
    }
}
