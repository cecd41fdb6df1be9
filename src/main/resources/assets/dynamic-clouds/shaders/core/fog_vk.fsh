#version 450
layout(std140, set = 0, binding = 0) uniform FogUniforms {
    vec4 FogColor;
};
layout(location = 0) out vec4 fragColor;

void main() {
    fragColor = FogColor;
}
