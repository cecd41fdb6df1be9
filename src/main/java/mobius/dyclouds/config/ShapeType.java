/*
 * Cloud shape kinds; their ordinal order indexes the per-type voxel scale arrays.
 */
package mobius.dyclouds.config;

public enum ShapeType {
    CUMULUS,
    STRATOCUMULUS,
    STRATUS,
    ALTOCUMULUS,
    NIMBOSTRATUS,
    CIRRUS,
    CUMULONIMBUS
}
