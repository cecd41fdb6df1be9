// Stand-in for blaze3d's ResourceHandle: a frame-graph handle to a resource.
package com.mojang.blaze3d.resource;

public interface ResourceHandle<T> {
    T get();
}
