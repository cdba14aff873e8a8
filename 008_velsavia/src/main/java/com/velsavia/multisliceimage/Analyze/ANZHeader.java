package com.velsavia.multisliceimage.Analyze;

import java.io.IOException;
import java.nio.ByteOrder;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The header of an Analyze-family image: its dimensions, pixel format, voxel sizes and recorded
 * intensity range.
 */
public abstract class ANZHeader
{
    /**
     * The pixel format.
     */
    ANZPixFormat dataType;

    /**
     * The recorded maximum and minimum pixel values (both 0 when not recorded).
     */
    int glMax;
    int glMin;

    /**
     * Determines whether the image files are gzipped.
     */
    abstract boolean isCompressed();

    abstract int getNCols();

    abstract int getNRows();

    abstract int getNSlices();

    abstract int getNFrames();

    /**
     * Gets the number of dimensions of the image (2 to 4).
     */
    abstract int getNDim();

    /**
     * Gets the byte order of the image's files.
     */
    abstract ByteOrder getByteOrder();

    /**
     * Gets a voxel size (1: x, 2: y, 3: z, in mm) or the time between frames (4).
     */
    abstract float getPixDim(int index);

    /**
     * Sets a voxel size or the time between frames.
     *
     * @see #getPixDim(int)
     */
    abstract void setPixDim(int index, float value);

    /**
     * Gets the patient directions of the rows, columns and slices.
     */
    abstract Vector3f[] getOrientation();

    /**
     * Sets the orientation from the patient directions of the rows and columns.
     */
    abstract void setOrientation(Vector3f[] orientation);

    /**
     * Gets the patient coordinates of the first voxel.
     */
    abstract Point3f getPosition();

    /**
     * Writes the header to its file.
     */
    abstract void write() throws IOException;
}
