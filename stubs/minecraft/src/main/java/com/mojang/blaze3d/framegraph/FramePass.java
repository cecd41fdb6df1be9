// Stand-in for blaze3d's FramePass: a named pass of the frame graph with the resources it touches and its work.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;

public class FramePass {
    final String name;
    Runnable task;

    FramePass(String name) {
        this.name = name;
    }

    /** Declares that this pass reads and writes the resource; returns the handle later passes use. */
    public <T> ResourceHandle<T> readsAndWrites(ResourceHandle<T> handle) {
        return handle;
    }

    public void executes(Runnable task) {
        this.task = task;
    }
}
