#version 430 core
// Fog under the rain deck: exponential in the length of the view ray that runs below the deck bottom
// (DeckBottomRel = deck bottom - camera Y), beyond FogStartDist, capped at MaxFog.
in vec2 texCoord;
out vec4 fragColor;

uniform sampler2D DepthSampler;
uniform float DepthZeroToOne;
uniform mat4 InvViewProj;
uniform float DeckBottomRel;
uniform float FogStartDist;
uniform vec3 FogColor;
uniform float FogDensity;
uniform float MaxFog;

#moj_import <dynamic-clouds:dc_depth.glsl>

void main() {
    vec3 rel = dc_worldRel(texCoord, texture(DepthSampler, texCoord).r, InvViewProj, DepthZeroToOne > 0.5);
    float below;
    if (abs(rel.y) < 1e-4) below = DeckBottomRel > 0.0 ? 1.0 : 0.0;
    else {
        float t = clamp(DeckBottomRel / rel.y, 0.0, 1.0);
        below = rel.y > 0.0 ? t : 1.0 - t;
    }
    float dist = max(0.0, length(rel) * below - FogStartDist);
    fragColor = vec4(FogColor, min(MaxFog, 1.0 - exp(-FogDensity * dist)));
}
