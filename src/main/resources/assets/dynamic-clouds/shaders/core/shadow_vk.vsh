#version 450
// Full-screen triangle for the cloud-shadow pass. Set 0: 0 DepthSampler, 1 CoverageMap, 2 ShadowUniforms.
layout(location = 0) in vec2 Position;
layout(location = 0) out vec2 texCoord;

void main() {
    texCoord = Position * 0.5 + 0.5;
    gl_Position = vec4(Position, 0.0, 1.0);
}
