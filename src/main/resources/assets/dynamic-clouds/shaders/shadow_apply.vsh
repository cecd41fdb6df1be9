#version 430 core
// Full-screen triangle from gl_VertexID; texCoord = screen uv.
out vec2 texCoord;

void main() {
    vec2 p = vec2((gl_VertexID << 1) & 2, gl_VertexID & 2) * 2.0 - 1.0;
    texCoord = p * 0.5 + 0.5;
    gl_Position = vec4(p, 0.0, 1.0);
}
