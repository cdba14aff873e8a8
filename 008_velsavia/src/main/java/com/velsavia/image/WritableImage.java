package com.velsavia.image;

import com.velsavia.dicom.UID;

import java.io.IOException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image whose pixels and parameters can also be written.
 */
public interface WritableImage extends ReadableImage
{
    void setSuggestedFileName(String name);

    /**
     * Sets the orientation of the rows and columns and the position of the first pixel.
     *
     * @param allFrames if true, for every frame, otherwise for the first.
     */
    void setImageOrientationPositionPatient(Vector3f[] orientation, Point3f position, boolean allFrames)
            throws IOException;

    void setImageOrientationPatient(Vector3f[] orientation, int frameIndex);

    void setFrameOfReferenceUID(UID uid);

    /**
     * Writes all the pixels.
     *
     * @param reorient if true, the pixels are reoriented from radiological orientation first.
     */
    void putPix(Object pixels, boolean reorient) throws InvalidImageException;

    /**
     * Writes the pixels of the block from indices to highIndices (inclusive).
     */
    void putPix(Object pixels, int[] indices, int[] highIndices) throws InvalidImageException;

    /**
     * Writes the pixel at the given indices (a pixel array of one pixel).
     */
    void putPix(Object pixels, int[] indices) throws IOException;

    /**
     * Writes the pixels of a slice, given in radiological orientation.
     */
    void putSlice(Object pixels, int sliceIndex) throws InvalidImageException;

    /**
     * Sets the minimum and maximum pixel values recorded with the image.
     */
    void setMinMax(int min, int max) throws InvalidImageException;
}
