package mobius.dyclouds.client.render;

/**
 * CPU reference of cloud_compute.comp's face rule (terrain and satellite off): cell (i,j,k) of the grid is
 * centred at origin + (ijk + 0.5) * scale and is cloud when {@link CloudNoise#layerCloud} holds for any layer;
 * each cloud cell adds one face per side whose neighbour cell (also outside the grid) is not cloud.
 * Region and stuck-cloud state come from {@link CloudNoise#setRegion} / {@link CloudNoise#setStuck}.
 */
public final class CloudFieldReference {
    private CloudFieldReference() {}

    public static long exposedFaces(float[] layers, int layerCount, int gx, int gy, int gz,
            float ox, float oy, float oz, float scale) {
        // One padding cell on every side, so neighbours just outside the grid are evaluated too:
        // gx 40 gives sx 42.
        int sx = gx + 2, sy = gy + 2, sz = gz + 2;
        boolean[] cloud = new boolean[sx * sy * sz];
        for (int k = 0; k < sz; k++) for (int j = 0; j < sy; j++) for (int i = 0; i < sx; i++) {
            // i - 1 maps a padded index back to a grid index; padded i 0 is grid cell -1.
            float x = ox + (i - 1 + 0.5f) * scale, y = oy + (j - 1 + 0.5f) * scale, z = oz + (k - 1 + 0.5f) * scale;
            // Stops at the first layer that makes the cell cloud.
            for (int l = 0; l < layerCount && !cloud[(k * sy + j) * sx + i]; l++) {
                // Each layer takes 11 floats in layers, so layer l starts at l * 11.
                cloud[(k * sy + j) * sx + i] = CloudNoise.layerCloud(layers, l * 11, x, y, z);
            }
        }
        long faces = 0;
        // Index strides to the x, y and z neighbours in the flattened array.
        int[] step = {1, sx, sx * sy};
        // Only real grid cells are counted; the padding serves only as neighbours.
        for (int k = 1; k <= gz; k++) for (int j = 1; j <= gy; j++) for (int i = 1; i <= gx; i++) {
            int c = (k * sy + j) * sx + i;
            if (!cloud[c]) continue;
            for (int s : step) faces += (cloud[c - s] ? 0 : 1) + (cloud[c + s] ? 0 : 1);
        }
        return faces;
    }
}
