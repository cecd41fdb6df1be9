#version 430 core
// Cirrus plane: two triangles of half-size Radius around CamCenter (cloud-space XZ) at height CirrusY.
uniform mat4 ProjMat;
uniform mat4 ModelViewMat;
uniform vec2 CamCenter;
uniform float CirrusY;
uniform float Radius;

out vec2 vXZ;

const vec2 CORNERS[6] = vec2[6](vec2(-1, -1), vec2(1, -1), vec2(-1, 1), vec2(1, -1), vec2(1, 1), vec2(-1, 1));

void main() {
    vXZ = CamCenter + CORNERS[gl_VertexID % 6] * Radius;
    gl_Position = ProjMat * ModelViewMat * vec4(vXZ.x, CirrusY, vXZ.y, 1.0);
}
