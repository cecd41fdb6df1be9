/*
 * Quality presets, each pairing a multiplier on the configured cloud draw distance with a left
 * shift applied to per-shape voxel sizes.
 */
package mobius.dyclouds.config;

public enum CloudQuality {
    MAXIMUM(1.0, 0),
    HIGH(0.6, 0),
    MEDIUM(0.35, 1),
    LOW(0.15, 2);

    private final double distanceScale;
    private final int voxelShift;

    CloudQuality(double distanceScale, int voxelShift) {
        this.distanceScale = distanceScale;
        this.voxelShift = voxelShift;
    }

    public double distanceScale() {
        return distanceScale;
    }

    public int voxelShift() {
        return voxelShift;
    }
}
