// Stand-in for blaze3d's FrameGraphBuilder: external resources and passes, run in the order they were added.
package com.mojang.blaze3d.framegraph;

import com.mojang.blaze3d.resource.ResourceHandle;
import java.util.ArrayList;
import java.util.List;

public class FrameGraphBuilder {
    private final List<FramePass> passes = new ArrayList<>();

    public <T> ResourceHandle<T> importExternal(String name, T value) {
        return () -> value;
    }

    public FramePass addPass(String name) {
        FramePass p = new FramePass(name);
        passes.add(p);
        return p;
    }

    public void execute() {
        for (FramePass p : passes) {
            if (p.task != null) p.task.run();
        }
    }

    public List<String> passNames() {
        return passes.stream().map(p -> p.name).toList();
    }
}
