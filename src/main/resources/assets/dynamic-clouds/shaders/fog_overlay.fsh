#version 430 core
uniform vec4 FogColor;
out vec4 fragColor;

void main() {
    fragColor = FogColor;
}
