package com.velsavia.image;

import com.velsavia.dicom.UID;

import java.io.IOException;
import java.util.List;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An image whose pixels and parameters can be read.
 * <p>
 * An image has getNDim() dimensions; getDims() gives their sizes, the first varying slowest and
 * the last (columns) fastest, so a 4-dimensional image is indexed [frame, slice, row, column].
 * Pixel arrays are one-dimensional, of the kind {@link PixelDataType} describes.
 */
public interface ReadableImage
{
    /**
     * Gets the number of dimensions.
     */
    int getNDim();

    /**
     * Gets the size of each dimension (a new array).
     */
    int[] getDims();

    /**
     * Gets the number of columns (the size of the last dimension).
     */
    int getNCols();

    /**
     * Gets the number of rows (the size of the last but one dimension).
     */
    int getNRows();

    /**
     * Gets the number of planes of rows and columns, through all the outer dimensions.
     */
    int getTotalNSlices();

    /**
     * Gets the pixel data type.
     */
    PixelDataType getPixelDataType();

    /**
     * Gets the width of a pixel, in mm.
     *
     * @throws ParameterNotSetException if the image does not know it.
     */
    float getPixelXSize() throws ParameterNotSetException;

    /**
     * Gets the height of a pixel, in mm.
     *
     * @throws ParameterNotSetException if the image does not know it.
     */
    float getPixelYSize() throws ParameterNotSetException;

    /**
     * Gets the distance between slices, in mm.
     *
     * @throws ParameterNotSetException if the image does not know it.
     */
    float getPixelZSize() throws ParameterNotSetException;

    /**
     * Gets the patient coordinates (mm) of the centre of the first pixel (a new object).
     */
    Point3f getImagePositionPatient();

    /**
     * Gets the patient directions of the rows, the columns and the slices (new objects).
     */
    Vector3f[] getImageOrientationPatient();

    /**
     * Gets the anatomical plane the slices lie closest to.
     */
    MostLikePlane getMostLikePlane();

    /**
     * Gets the UID of the frame of reference of the patient coordinates, or null.
     */
    UID getFrameOfReferenceUID();

    /**
     * Gets the name of the file the image is or would be saved in, or null.
     */
    String getSuggestedFileName();

    /**
     * Gets all the pixels, as they are stored.
     */
    Object getPix() throws InvalidImageException;

    /**
     * Gets all the pixels.
     *
     * @param reorient if true, the pixels are reoriented into radiological orientation.
     */
    Object getPix(boolean reorient) throws InvalidImageException;

    /**
     * Gets the pixel at the given indices, as a pixel array of one pixel.
     */
    Object getPix(int[] indices) throws InvalidImageException;

    /**
     * Gets the pixels of the block from indices to highIndices (inclusive).
     *
     * @param pixels an array to fill, or null for a new one.
     */
    Object getPix(Object pixels, int[] indices, int[] highIndices) throws InvalidImageException;

    /**
     * Gets the pixels of a slice, in radiological orientation.
     */
    Object getSlice(int sliceIndex) throws InvalidImageException;

    /**
     * Gets the pixels of a slice, in radiological orientation.
     *
     * @param pixels an array to fill, or null for a new one.
     */
    Object getSlice(Object pixels, int sliceIndex) throws InvalidImageException;

    /**
     * Gets the regions of interest stored with the image, or null.
     */
    List getROIs();

    /**
     * Closes the image, saving any changes.
     */
    void close() throws InvalidImageException, IOException;
}
