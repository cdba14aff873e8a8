package com.velsavia.image;

import javax.vecmath.Vector3f;

/**
 * The anatomical plane that an image slice lies closest to.
 */
public enum MostLikePlane
{
    AXIAL,
    CORONAL,
    SAGITTAL;

    /**
     * Finds the plane closest to a slice from its orientation: the plane whose normal is nearest
     * the slice normal (the cross product of the row and column directions).
     *
     * @param orientation the row and column direction cosines (in patient x, y, z), or null.
     * @return the plane; AXIAL when the orientation is unknown.
     */
    public static MostLikePlane getInstance(Vector3f[] orientation)
    {
        if (orientation == null || orientation.length < 2 || orientation[0] == null || orientation[1] == null)
            return AXIAL;
        final Vector3f normal = new Vector3f();
        normal.cross(orientation[0], orientation[1]);
        final float x = Math.abs(normal.x);
        final float y = Math.abs(normal.y);
        final float z = Math.abs(normal.z);
        if (x > y && x > z)
            return SAGITTAL;
        if (y > z)
            return CORONAL;
        return AXIAL;
    }
}
