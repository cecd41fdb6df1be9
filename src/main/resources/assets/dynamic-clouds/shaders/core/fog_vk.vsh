#version 450
// Full-screen triangle (Position in NDC); FogUniforms at set 0, binding 0.
layout(location = 0) in vec2 Position;

void main() {
    gl_Position = vec4(Position, 0.0, 1.0);
}
