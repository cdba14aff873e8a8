package com.velsavia.multisliceimage;

import com.velsavia.image.InvalidImageException;
import com.velsavia.util.InfoList;

import java.io.IOException;

/**
 * Interface to store information from a header file.
 * <p>
 * It supports getting and storing information at sub-volume level,
 * for slices or frames, as well as at whole-volume level.
 *
 */
public interface InfoStorer
{
    /**
     * Returns the header info associated with a given tag (generic version).
     * @param tag   the header tag.
     * @return the string associated with the tag.
     * @throws InfoNotFoundException if the tag was not found either globally or locally.
     */
    public String getInfo(String tag)
            throws InfoNotFoundException;

    /**
     * Sets the header associated with a given tag.
     * If either of the parameters are on the header list, its value is overwritten.
     * @param tag   the header tag.
     * @param info  the string associated with the tag.
     * @throws IOException if the write fails.
     */
    public void putInfo(String tag, int info)
            throws IOException;

    /**
     * Sets the header associated with a given tag.
     * If either of the parameters are on the header list, its value is overwritten.
     * @param tag   the header tag.
     * @param info  the string associated with the tag.
     * @throws IOException if the write fails.
     */
    public void putInfo(String tag, float info)
            throws IOException;

    /**
     * Sets the header associated with a given tag.
     * If either of the parameters are on the header list, its value is overwritten.
     * @param tag   the header tag.
     * @param info  the string associated with the tag.
     * @throws IOException if the write fails.
     */
    public void putInfo(String tag, String info)
            throws IOException;

    /**
     * Returns the header info associated with a given tag.
     * If there are N slices in a {@link com.velsavia.multisliceimage.MultiSliceImage MultiSliceImage} and M frames, the possible values for sliceIndex are
     * 0, 1, 2, ... (N - 1), -1, and those for frameIndex 0, 1, 2, ... (M - 1), -1.
     * If sliceIndex = -1 and frameIndex = -1, the frame and slice header lists are not searched.
     * @param tag   the header tag.
     * @param sliceIndex the index of the slice in the image from which to read the header.
     * @param frameIndex the index of the frame in the image from which to read the header.
     * @return the string associated with the tag.
     * @throws InfoNotFoundException  if the tag was not found.
     */
    public String getInfo(String tag, int sliceIndex, int frameIndex)
            throws InfoNotFoundException;

    /**
     * Sets the header associated with a given tag.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage} and the given sliceIndex or frameIndex match that of
     * a slice or frame header, the corresponding slice or frame header value is modified.
     * Otherwise the global list is modified.
     * A sliceIndex or frameIndex of -1 will not match any slice or frameIndex of a slice or frame header.
     *
     * @param tag         the header tag.
     * @param info        the string associated with the tag.
     * @param sliceIndex  the slice index to associate with the tag, or -1.
     * @param frameIndex  the frame index to associate with the tag, or -1.
     * @throws IndexOutOfBoundsException  if the indices are invalid.
     * @throws IOException if an I/O error occurred.
     */
    public void putInfo(String tag, int info, int sliceIndex, int frameIndex)
            throws IOException, IndexOutOfBoundsException;

    /**
     * Sets the header associated with a given tag.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage} and the given sliceIndex or frameIndex match that of
     * a slice or frame header, the corresponding slice or frame header value is modified.
     * Otherwise the global list is modified.
     * A sliceIndex or frameIndex of -1 will not match any slice or frameIndex of a slice or frame header.
     *
     * @param tag         the header tag.
     * @param info        the string associated with the tag.
     * @param sliceIndex  the slice index to associate with the tag, or -1.
     * @param frameIndex  the frame index to associate with the tag, or -1.
     * @throws IndexOutOfBoundsException  if the indices are invalid.
     * @throws IOException if an I/O error occurred.
     */
    public void putInfo(String tag, float info, int sliceIndex, int frameIndex)
            throws IOException, IndexOutOfBoundsException;

    /**
     * Sets the header associated with a given tag.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage} and the given sliceIndex or frameIndex match that of
     * a slice or frame header, the corresponding slice or frame header value is modified.
     * Otherwise the global list is modified.
     * A sliceIndex or frameIndex of -1 will not match any slice or frameIndex of a slice or frame header.
     *
     * @param tag         the header tag.
     * @param info        the string associated with the tag.
     * @param sliceIndex  the slice index to associate with the tag, or -1.
     * @param frameIndex  the frame index to associate with the tag, or -1.
     * @throws IndexOutOfBoundsException  if the indices are invalid.
     * @throws IOException if an I/O error occurred.
     */
    public void putInfo(String tag, String info, int sliceIndex, int frameIndex)
            throws IOException, IndexOutOfBoundsException;

    /**
     * Gets a piece of miscellaneous information from a slice header in this image,
     * without having to retrieve the entire header.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage}, the slice header list already should
     * have been loaded in from disk, so this method just looks through it.
     * Otherwise, the raw data file must be read.
     *
     * @param tag        the header tag.
     * @param sliceIndex the index of the slice.
     * @return the string associated with the tag.
     * @throws InfoNotFoundException  if the tag was not found.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    public String getSliceInfo(String tag, int sliceIndex)
            throws InfoNotFoundException;

    /**
     * Gets a piece of miscellaneous information from a frame header in this image,
     * without having to retrieve the entire header.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage}, the frame header list already should
     * have been loaded in from disk, so this method just looks through it.
     * Otherwise, the raw data file must be read.
     *
     * @param tag        the header tag.
     * @param frameIndex the index of the frame.
     * @return the string associated with the tag.
     * @throws InfoNotFoundException  if the tag was not found.
     * @throws IndexOutOfBoundsException if the index is out of range.
     */
    public String getFrameInfo(String tag, int frameIndex)
            throws InfoNotFoundException;

    /**
     * Sets a slice info header.
     * @param key the tag for the header to add.
     * @param info the string information associated with the key.
     * @param sliceIndex the slice to which the header applies.
     * @throws IndexOutOfBoundsException if the frame or slice index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void putSliceInfo(String key, String info, int sliceIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Sets a frame info header.
     * @param key the tag for the header to add.
     * @param info the string information associated with the key.
     * @param frameIndex the frame to which the header applies.
     * @throws IndexOutOfBoundsException if the frame or slice index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void putFrameInfo(String key, String info, int frameIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Sets a slice info {@link InfoList}, deleting any existing header for that slice.
     * @param infoList the info to set.
     * @param sliceIndex the slice to which the header applies.
     * @throws IndexOutOfBoundsException if the frame or slice index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void putSliceInfo(InfoList infoList, int sliceIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Sets a frame info {@link InfoList}, deleting any existing header for that frame.
     * @param infoList the info to set.
     * @param frameIndex the frame to which the header applies.
     * @throws IndexOutOfBoundsException if the frame or slice index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void putFrameInfo(InfoList infoList, int frameIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Removes the header associated with a given tag.
     *
     * @param tag the tag of the header to remove.
     * @throws IOException if the write fails.
     */
    public void removeInfo(String tag)
            throws IOException;

    /**
     * Removes info associated with a given tag.
     * If this is a {@link com.velsavia.multisliceimage.TFormatMultiSliceImage TFormatMultiSliceImage} and the given sliceIndex or frameIndex match that of
     * a slice or frame header, the corresponding slice or frame info is removed.
     * Otherwise the global header is removed.
     * A sliceIndex or frameIndex of -1 will not match a frameIndex of a slice or frame header.
     * If frameIndex and sliceIndex are both -1, no change is made.
     *
     * @param tag         the info tag.
     * @param sliceIndex  the slice index to associate with the info, or -1.
     * @param frameIndex  the frame index to associate with the header, or -1.
     * @throws IndexOutOfBoundsException  if the indices are invalid.
     * @throws IOException                if an I/O error occurred.
     */
    public void removeInfo(String tag, int sliceIndex, int frameIndex)
            throws IOException, IndexOutOfBoundsException;

    /**
     * Gets the global header list associated with this object.
     * DO NOT modify the list returned from this method because the changes will not be saved to disk!
     * @return the header list.
     */
    public InfoList getInfoList();

    /**
     * Sets the global header list associated with this object, overwriting any existing global list.
     * You should take great care not to overwrite existing tags that may contain important information.
     * @param infoList the information to set.
     * @throws IOException  if an I/O error occurred.
     */
    public void setInfoList(InfoList infoList)
            throws IOException;

    /**
     * Gets the header list associated with this object, i.e. global, slice and frame headers together.
     * DO NOT modify the list returned from this method because the changes will not be saved to disk!
     * @param sliceIndex the slice index for the slice header; if less than zero, no slice header is returned.
     * @param frameIndex the frame index for the frame header; if less than zero, no frame header is returned.
     * @return the header list.
     * @throws IndexOutOfBoundsException if an invalid frame or slice index is given.
     */
    public InfoList getInfoList(int sliceIndex,
                                int frameIndex)
            throws IndexOutOfBoundsException;

    /**
     * Gets the slice header list associated with the given slice.
     * DO NOT modify the list returned from this method because the changes will not be saved to disk!
     * @param sliceIndex the slice index for the slice header; if less than zero, an {@link IndexOutOfBoundsException} is thrown.
     * @return the header list for the specified slice.
     * @throws IndexOutOfBoundsException if an invalid frame or slice index is given.
     */
    public InfoList getSliceInfoList(int sliceIndex)
            throws IndexOutOfBoundsException;

    /**
     * Gets the frame header list associated with the given frame.
     * @param frameIndex the frame index for the frame header; if less than zero, an {@link IndexOutOfBoundsException} is thrown.
     * @return the header list for the specified frame.
     * @throws IndexOutOfBoundsException if an invalid frame or slice index is given.
     */
    public InfoList getFrameInfoList(int frameIndex)
            throws IndexOutOfBoundsException;

    /**
     * Sets the header list associated with a specific slice and frame.
     * Any current slice or frame headers of this image are deleted.
     * @param infoList the information to set.
     * @param sliceIndex the slice to which the header applies, or -1 to apply to no slice.
     * @param frameIndex the frame to which the header applies, or -1 to apply to no frame.
     * @throws IndexOutOfBoundsException if an invalid frame or slice index is given.
     * @throws IOException if an I/O error occurred.
     */
    public void setInfoList(InfoList infoList,
                            int sliceIndex,
                            int frameIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Sets the slice header list associated with this object, for the given slice.
     * Any current slice header is overwritten.
     * @param sliceInfoList  the information to set.
     * @param sliceIndex the slice to which the header applies.
     * @throws IndexOutOfBoundsException if the slice index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void setSliceInfoList(InfoList sliceInfoList,
                                 int sliceIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Sets the frame info list associated with this object, for the given frame.
     * Any current frame header for that frame is overwritten.
     * @param frameInfoList the information to set.
     * @param frameIndex the frame to which the header applies.
     * @throws IndexOutOfBoundsException if the frame index is not valid.
     * @throws IOException if an I/O error occurred.
     */
    public void setFrameInfoList(InfoList frameInfoList,
                                 int frameIndex)
            throws IndexOutOfBoundsException, IOException;

    /**
     * Appends a list of headers for this image, without overwriting any existing information on the list.
     * Any existing tags in the header that are not on the infoList remain unchanged.
     * If infoList is null, we do nothing.
     * @param infoList the information to add.
     * @throws IOException if the image header could not be written to.
     */
    public void appendInfoList(InfoList infoList)
            throws IOException;

    /**
     * Appends a header list for this image, without overwriting any existing information.
     * If infoList is null, we do nothing.
     * If sliceIndex and frameIndex are both -1, this is just the same as {@link #appendInfoList(InfoList)}.
     * Any existing tags in the header that are not on the infoList remain unchanged.
     *
     * @param infoList   the information to set.
     * @param sliceIndex the index of the slice to which the header applies, or -1 to append to the global header.
     * @param frameIndex the index of the frame to which the header applies, or -1 to append to the global header.
     * @throws InvalidImageException  if there is an obvious problem with the <code>sliceIndex</code> and/or the <code>frameIndex</code>.
     * @throws IndexOutOfBoundsException  if an invalid sliceIndex or frameIndex is given.
     * @throws IOException                if an I/O error occurred.
     */
    public void appendInfoList(InfoList infoList,
                               int sliceIndex,
                               int frameIndex)
            throws InvalidImageException, IndexOutOfBoundsException, IOException;
} // interface InfoStorer
