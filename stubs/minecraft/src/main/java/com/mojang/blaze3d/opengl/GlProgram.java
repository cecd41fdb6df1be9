// Stand-in for blaze3d's GlProgram: a linked GL program and its name.
package com.mojang.blaze3d.opengl;

public class GlProgram {
    private final int programId;

    public GlProgram(int programId, String name) {
        this.programId = programId;
    }

    public int getProgramId() {
        return programId;
    }
}
