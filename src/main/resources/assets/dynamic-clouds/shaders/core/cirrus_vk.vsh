#version 450
// Vulkan twin of highcloud.vsh: Corner (-1..1) scaled by the radius around the camera. Set 0, binding 0.
layout(location = 0) in vec2 Corner;

layout(std140, set = 0, binding = 0) uniform CirrusUniforms {
    mat4 ProjMat;
    mat4 ModelViewMat;
    vec4 SunColor;
    vec4 AmbientColor;
    vec4 Plane;   // camX, camZ, cirrusY, radius
    vec4 Shape;   // footprint, coverage, stretch, seed
    vec4 Look;    // brightness, opacity, fadeStart, fadeEnd
};

layout(location = 0) out vec2 vXZ;

void main() {
    vXZ = Plane.xy + Corner * Plane.w;
    gl_Position = ProjMat * ModelViewMat * vec4(vXZ.x, Plane.z, vXZ.y, 1.0);
}
