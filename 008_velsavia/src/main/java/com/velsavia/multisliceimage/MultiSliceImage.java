package com.velsavia.multisliceimage;

import com.velsavia.dicom.DicomDictionary;
import com.velsavia.dicom.DicomStandard;
import com.velsavia.dicom.DicomTag;
import com.velsavia.dicom.UID;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.ComplexMode;
import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.MostLikePlane;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelOp;
import com.velsavia.image.ReadableImage;
import com.velsavia.image.WritableImage;
import com.velsavia.platform.ExitStatus;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * An abstract base class for multi-slice images, whose pixel data is held either in memory
 * or in a random-access file.
 */
public abstract class MultiSliceImage implements WritableImage, Cloneable
{
    // -------------------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------------------
    /**
     * Node name for saving MultiSliceImage preferences.
     */
    static final String PREFERENCES_NODE_NAME = "/com/velsavia/multisliceimage";

    /**
     * Name for the Patient_Name information.
     */
    public static final String PATIENT_NAME_NAME = "Patient_Name";

    /**
     * Name for the Patient_ID information.
     */
    public static final String PATIENT_ID_NAME = "Patient_ID";

    /**
     * Name for the Patient_Birth_Date information.
     */
    public static final String BIRTH_DATE_NAME = "Patient_Birth_Date";

    /**
     * Name for the Patient_Sex information.
     */
    public static final String PATIENT_SEX_NAME = "Patient_Sex";

    /**
     * Name for the Study_ID information.
     */
    public static final String STUDY_ID_NAME = "Study_ID";

    /**
     * Name for the Scan_Date information.
     */
    public static final String SCAN_DATE_NAME = "Scan_Date";

    // use an internal scanDateTimeFormat for internal consistency
    private static final DateFormat scanDateTimeFormat = DateFormat.getDateTimeInstance( DateFormat.LONG, DateFormat.SHORT, Locale.US );
    // a date format for dates without a time component
    private static final DateFormat dateFormat = DateFormat.getDateInstance( DateFormat.LONG, Locale.US );

    /**
     * Name for the Modality information.
     */
    public static final String MODALITY_NAME = "Modality";

    /**
     * Name for the Body_Part information.
     */
    public static final String BODY_PART_NAME = "Body_Part";

    /**
     * Name for the Pulse_Sequence information.
     */
    public static final String PULSE_SEQUENCE_NAME = "Pulse_Sequence";

    /**
     * Name for the Scanning_Sequence information.
     */
    public static final String SCANNING_SEQUENCE_NAME = "Scanning_Sequence";

    /**
     * Name for the Sequence_Variant information.
     */
    public static final String SEQUENCE_VARIANT_NAME = "Sequence_Variant";

    /**
     * Name for the Series_Number information.
     */
    public static final String SERIES_NUMBER_NAME = "Series_Number";

    /**
     * Name for the Series_Description information.
     */
    public static final String SERIES_DESCRIPTION_NAME = "Series_Description";

    /**
     * Name for the Repetition_Time information.
     */
    public static final String REPETITION_TIME_NAME = "Repetition_Time";

    /**
     * Name for the Inversion_Time information.
     */
    public static final String INVERSION_TIME_NAME = "Inversion_Time";

    /**
     * Name for the Echo_Time information.
     */
    public static final String ECHO_TIME_NAME = "Echo_Time";

    /**
     * Name for the Flip_Angle information.
     */
    public static final String FLIP_ANGLE_NAME = "Flip_Angle";

    /**
     * Name for the DW_B_Value information.
     */
    public static final String DW_B_VALUE_NAME = "DW_B_Value";

    /**
     * Name for the DW_Gradient_Vector information.
     */
    public static final String DW_GRADIENT_VECTOR_NAME = "DW_Gradient_Vector";

    /**
     * Name for the DW_B_MATRIX information.
     */
    public static final String DW_B_MATRIX_NAME = "DW_B_MATRIX";

    /**
     * Name for the Colour_Mapping information.
     */
    public static final String COLOUR_MAPPING_NAME = "Colour_Mapping";

    /**
     * Name for the pixel_x_size (mm) information.
     */
    public static final String PIXEL_X_SIZE_NAME = "pixel_x_size";

    /**
     * Name for the pixel_y_size (mm) information.
     */
    public static final String PIXEL_Y_SIZE_NAME = "pixel_y_size";

    /**
     * Name for the pixel_z_size (mm) information.
     */
    public static final String PIXEL_Z_SIZE_NAME = "pixel_z_size";

    /**
     * Name for the Time_Between_Frames (ms) information.
     */
    public static final String TIME_BETWEEN_FRAMES_NAME = "Time_Between_Frames";

    /**
     * Name for the Frame_Of_Reference_UID information.
     */
    public static final String FRAME_OF_REFERENCE_UID_NAME = "Frame_Of_Reference_UID";

    /**
     * Name for the Image_Position_Patient_Coordinates information.
     */
    public static final String IMAGE_POSITION_PATIENT_NAME = "Image_Position_Patient_Coordinates";

    /**
     * Name for the Image_Orientation_Patient_Coordinates information.
     */
    public static final String IMAGE_ORIENTATION_PATIENT_NAME = "Image_Orientation_Patient_Coordinates";

    /**
     * Name for the Pixel_Spacing_mm information.
     */
    public static final String PIXEL_SPACING_NAME = "Pixel_Spacing_mm";

    /**
     * Name for the Patient_Position information.
     */
    public static final String PATIENT_POSITION_NAME = "Patient_Position";

    /**
     * Name for the Slice_Thickness_mm information.
     */
    public static final String SLICE_THICKNESS_NAME = "Slice_Thickness_mm";

    /**
     * Name for the Intensity_Rescale_Slope information.
     */
    public static final String INTENSITY_RESCALE_SLOPE_NAME = "Intensity_Rescale_Slope";

    /**
     * Name for the Intensity_Rescale_Intercept information.
     */
    public static final String INTENSITY_RESCALE_INTERCEPT_NAME = "Intensity_Rescale_Intercept";

    /**
     * Name for the Intensity_Rescale_Units information.
     */
    public static final String INTENSITY_RESCALE_UNITS_NAME = "Intensity_Rescale_Units";

    /**
     * The String that is put in the audit trail
     * to indicate that information has been added.
     */
    public static final String AUDIT_TRAIL_ACTION_TEXT = "Audit info added";

    /**
     *  The size of the read or write buffer (in bytes).
     */
    static final int BUFFER_SIZE = 5 * 1024;

    /**
     * The in-memory pixel array, or null if the pixels are not held in memory.
     */
    protected PixArray pixArray = null;

    /**
     * The random access file holding the pixel data, or null if there is none.
     */
    protected RandomAccessFile randomAccessFile = null;

    /**
     * Set to either "r" or "rw".
     */
    protected String mode = "rw";

    /**
     * Set by every write path and by setModified(); nothing in this class sets it back to false,
     * so once set it stays set for the life of the object.
     */
    private boolean modified = false;

    /**
     * Has this MultiSliceImage had information modified since it was instantiated?
     */
    public boolean isModified()
    {
        return this.modified;
    }

    /**
     * Sets this MultiSliceImage as having been modified.
     */
    public void setModified()
    {
        this.modified = true;
    }

    /**
     * A suggested filename for this MultiSliceImage.
     */
    private String suggestedFileName = null;

    // -------------------------------------------------------------------------------------
    // Method definitions
    // -------------------------------------------------------------------------------------

    /**
     * Constructs an instance.
     */
    protected MultiSliceImage()
    {
    }

    /**
     * Return the index of the slice dimension (0 for a 2-dimensional image).
     */
    protected int getSliceDim() throws IndexOutOfBoundsException
    {
        // The slice dimension is taken as third from last. For example, nDim 3 gives 0, nDim 4
        // gives 1 and nDim 5 gives 2. nDim 2 gives -1, which is mapped to 0, and nDim 1 gives -2,
        // which is rejected.
        int sliceDim = this.getNDim() - 3;
        if ( sliceDim < -1 )
            throw new IndexOutOfBoundsException( "not a planar image" );
        else if ( sliceDim == -1 )
            // 2-dimensional image
            sliceDim = 0;
        return sliceDim;
    }

    /**
     * Return the index of the frame dimension (0 for a 2- or 3-dimensional image).
     */
    protected int getFrameDim() throws IndexOutOfBoundsException
    {
        // The frame dimension is taken as fourth from last. For example, nDim 4 gives 0 and nDim 5
        // gives 1. nDim 2 or 3 give -2 or -1, both mapped to 0, and nDim 1 gives -3, which is
        // rejected. For a 4-dimensional image the frame dimension is therefore 0 and the slice
        // dimension is 1.
        int frameDim = this.getNDim() - 4;
        if ( frameDim < -2 )
            throw new IndexOutOfBoundsException( "not a planar image" );
        else if ( frameDim < 0 )
            // 2-dimensional or 3-dimensional image
            frameDim = 0;
        return frameDim;
    }

    /**
     * Sets the suggested file name for this MultiSliceImage (used by {@link #getSuggestedFileName()}).
     * @param suggestedFileName a suggested file name.
     */
    @Override
    public void setSuggestedFileName( String suggestedFileName )
    {
        this.suggestedFileName = suggestedFileName;
    }

    /**
     * Gets the suggested file name for this MultiSliceImage.
     * @return a suggested file name (which may be <code>null</code>).
     */
    @Override
    public String getSuggestedFileName()
    {
        return this.suggestedFileName;
    }

    /**
     * Return the byte ordering for reading or writing binary data.
     *
     * @return The byte ordering of binary data associated with this image.
     */
    protected abstract ByteOrder getByteOrder();

    /**
     * Return the offset (in bytes) at which binary data starts.
     */
    protected abstract int getFileDataOffset();

    /**
     * Sets the image x-size (mm).
     *
     * @param pixelXSize the x size of the pixels (mm).
     * @throws IOException          if there was a problem writing the file.
     * @throws IllegalArgumentException if pixelXSize is not valid.
     */
    public abstract void setPixelXSize( float pixelXSize ) throws IllegalArgumentException, IOException;

    /**
     * Sets the image y-size (mm).
     *
     * @param pixelYSize the y size of the pixels (mm).
     * @throws IOException          if there was a problem writing the file.
     * @throws IllegalArgumentException if pixelYSize is not valid.
     */
    public abstract void setPixelYSize( float pixelYSize ) throws IllegalArgumentException, IOException;

    /**
     * Sets the image z-size (mm).
     *
     * @param pixelZSize the z size of the pixels (mm).
     * @throws IOException          if there was a problem writing the file.
     * @throws IllegalArgumentException if pixelZSize is not valid.
     */
    public abstract void setPixelZSize( float pixelZSize ) throws IllegalArgumentException, IOException;

    /**
     * Sets the time between each frame of the image (ms).
     *
     * @param timeBetweenFrames the time between frames (ms).
     * @throws IOException          if there was a problem writing the file.
     * @throws IllegalArgumentException if timeBetweenFrames is not valid.
     */
    public abstract void setTimeBetweenFrames( float timeBetweenFrames ) throws IllegalArgumentException, IOException;

    /**
     * Sets the image orientation and slice position in the patient coordinate system.
     *
     * @param ImageOrientationPatient an array of vectors that define the orientation of the slices.
     * @param SlicePositionPatient    the position in the patient coordinate system of the slice.
     * @param allFrames               true if the information should be applied to all frames of the image.
     * @throws IOException              if the ImageOrientationPatient could not be set.
     * @throws IndexOutOfBoundsException if an index is out of range.
     */
    @Override
    public abstract void setImageOrientationPositionPatient( Vector3f[] ImageOrientationPatient,
                                                             Point3f SlicePositionPatient,
                                                             boolean allFrames ) throws IOException, IndexOutOfBoundsException;

    /**
     * Get the slice orientation (sagittal, coronal or axial) that this image most closely resembles.
     *
     * @return the plane that the image orientation most closely resembles.
     * @see #getImageOrientationPatient()
     */
    @Override
    public MostLikePlane getMostLikePlane()
    {
        // The plane is derived only from the image orientation, so it follows whatever
        // getImageOrientationPatient() currently returns.
        return MostLikePlane.getInstance( this.getImageOrientationPatient() );
    }

    /**
     * Sets the information contained in the ImageOrientationPatient vector for all slices within a single frame of this image.
     *
     * @param ImageOrientationPatient an array of vectors that define the orientation of the slices.
     * @param frameIndex              the index of the frame to set the orientation for. Note: frameIndex starts from zero.
     * @throws IndexOutOfBoundsException if the frameIndex is out of range.
     */
    @Override
    public abstract void setImageOrientationPatient( Vector3f[] ImageOrientationPatient,
                                            int frameIndex ) throws IndexOutOfBoundsException;

    /**
     * Get the Frame of Reference UID for this image, if it is an InfoStorer.
     *
     * @return the UID, or null if none found.
     */
    @Override
    public UID getFrameOfReferenceUID()
    {
        // Only images that are InfoStorers can carry this UID; any other image gets null.
        if ( this instanceof InfoStorer )
        {
            InfoStorer storer = (InfoStorer)this;
            // first try the most likely way it'll be stored
            try
            {
                return UID.create( storer.getInfo( FRAME_OF_REFERENCE_UID_NAME ), "Frame of Reference UID" );
            }
            catch ( InfoNotFoundException e )
            {
                // try again, assuming its name was stored as a Dicom tag
                try
                {
                    // Fallback key: the string form of the DICOM dictionary entry for DicomTag.UF.
                    // A value stored under that key is found here, even though
                    // setFrameOfReferenceUID() only ever writes FRAME_OF_REFERENCE_UID_NAME.
                    return UID.create( storer.getInfo( DicomDictionary.forStandard( DicomStandard.DICOM ).get( DicomTag.UF ).toString() ), "Frame of Reference UID" );
                }
                catch ( InfoNotFoundException ex )
                {
                    // do nothing
                }
                catch ( NoSuchElementException ex )
                {
                    // With assertions disabled, a failed dictionary lookup falls through and the
                    // method returns null.
                    assert false : ex.getMessage(); // should never happen
                }
            }
        }

        return (UID) null;
    }

    /**
     * Set the Frame of Reference UID for this MultiSliceImage, if it is an InfoStorer.
     *
     * @param uid the UID to set, or <code>null</code> to clear the current UID.
     */
    @Override
    public void setFrameOfReferenceUID( UID uid )
    {
        // Images that are not InfoStorers ignore the call without any error.
        if ( this instanceof InfoStorer )
        {
            InfoStorer storer = (InfoStorer)this;
            // An IOException from the storer is swallowed, so the caller gets no signal that the
            // UID was not stored or removed.
            try
            {
                // Only FRAME_OF_REFERENCE_UID_NAME is removed, so after clearing,
                // getFrameOfReferenceUID() can still return a value held under the DICOM
                // dictionary key.
                if ( uid == null )
                    storer.removeInfo( FRAME_OF_REFERENCE_UID_NAME );
                else
                {
                    storer.putInfo( FRAME_OF_REFERENCE_UID_NAME, uid.toString() );
                }
            }
            catch ( IOException e )
            {
                // can't set
            }
        }
    }

    /**
     * Gets the date format used for formatting patient birth dates and other dates with time components removed / ignored.
     * @return the date format.
     */
    public static DateFormat getDateFormat()
    {
        // DateFormat instances are mutable and not thread-safe, so each caller gets its own clone
        // rather than the shared static instance. Both formats use Locale.US, so formatted text
        // does not depend on the default locale.
        return ( DateFormat )dateFormat.clone();
    }


    /**
     * Gets the scan date-time format used for formatting scan dates.
     * @return the date-time format.
     */
    public static DateFormat getScanDateFormat()
    {
        // Same cloning rule as getDateFormat(). Scan dates use the long date style plus the short
        // time style.
        return ( DateFormat )scanDateTimeFormat.clone();
    }

    /**
     * Returns all the pixels of this image.
     *
     * @param reorient if true, the returned pixel array will be reoriented into radiological orientation.
     *                 If false the pixels will be as they are stored, without reorientation.
     * @see #putPix(Object,boolean)
     * @return an Object of the type described by the {@link #getPixelDataType()} method.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getPix( boolean reorient ) throws InvalidImageException
    {
        // Full-image read: the low index is 0 and the high index is dims[i]-1 on every axis. For
        // example, dims {3, 256, 256} give highIndices {2, 255, 255}.
        int nDim = getNDim();
        int[] dims = getDims();

        int[] indices = new int[nDim];
        int[] highIndices = new int[nDim];

        for ( int i = 0; i < nDim; i++ )
        {
            indices[i] = 0;
            highIndices[i] = dims[i] - 1;
        }

        // A null buffer makes the region read allocate a new array.
        Object pix = getPix( null, indices, highIndices );
        // Reorientation happens after the read and acts on the returned array. With reorient false
        // the data stays in stored order.
        if ( reorient )
            ImageUtils.reorientRadiological( this, pix );
        return pix;
    }

    /**
     * Returns all the pixels of this image, as they are stored, without reorientation.
     *
     * @see #putPix(Object)
     * @return an Object of the type described by the {@link #getPixelDataType()} method.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getPix() throws InvalidImageException
    {
        return getPix( false );
    }

    /**
     * Returns a region of the pixel array, as the pixels are stored.
     *
     * <p>The <code>pixels</code> parameter can be used to supply a buffer for the pixel data.
     * If it is null, a new pixel array is returned.</p>
     *
     * @see #putPix(Object, int[], int[])
     * @param pixels if it is not null, it must be a single-dimensional array of the correct type
     *               and length to hold all the elements in the region of the pixel array being read.
     *
     * @param indices the indices of the first element of the multidimensional pixel array to be read back.
     *                This is an integer array of length <code>nDims</code> (the number of dimensions of the image).
     *
     * @param highIndices the indices of the last element of the multidimensional pixel array to be read back.
     *                    This is an integer array of length <code>nDims</code>,
     *                    and highIndices[i] must be greater than or equal to indices[i] for each i.
     *
     * @return an Object of the type described by the {@link #getPixelDataType()} method.
     * @throws IllegalArgumentException if a high index is less than the corresponding low index.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getPix( Object pixels,
                          int[] indices,
                          int[] highIndices )
           throws InvalidImageException, IllegalArgumentException
    {
        ImageUtils.checkIndices( this, indices );
        ImageUtils.checkIndices( this, highIndices );

        int nDim = this.getNDim();
        int[] dims = this.getDims();

        for ( int i = 0; i < nDim; i++ )
        {
            // Equal low and high indices are allowed and select one element on that axis. For
            // example, indices {1, 0, 0} with highIndices {1, 255, 255} read the whole of slice 1
            // of a 3x256x256 image.
            if ( highIndices[i] < indices[i] )
                throw new IllegalArgumentException( "invalid high index (" + highIndices[i] + ") for dimension " + i +
                                                    ": must be greater than or equal to low index (" + indices[i] + ")" );
        }

        // An in-memory pixel array takes precedence; the file is used only when pixArray is null.
        if ( this.pixArray != null ) // memory-held image
        {
            if ( MultiSliceImageDebug.isOn() )
                System.err.println( "MSIDebug: getting pixels from in-memory MultiSliceImage datatype " + this.pixArray.dataType  + "." );
            return this.pixArray.getPutPix( pixels, indices, highIndices, PixelOp.GET );
        }
        else if ( this.randomAccessFile != null ) // random access file
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                System.err.println( "MSIDebug: getting pixels from random-access file. Original MultiSliceImage has dimensions:" );
                for ( int i = 0; i < nDim; i++ )
                    System.err.println( "MSIDebug: 0.." + ( dims[i] - 1 ) );
            }
            try
            {
                // The file path needs the subclass's byte order and data offset, since pixel data
                // starts getFileDataOffset() bytes into the file.
                return PixArray.getPutPix( pixels,
                                           this.randomAccessFile,
                                           this.getByteOrder(),
                                           this.getFileDataOffset(),
                                           this.getPixelDataType(),
                                           nDim, dims, indices, highIndices, PixelOp.GET );
            }
            catch ( IOException e )
            {
                // Only the message of the IOException is carried into the InvalidImageException.
                throw new InvalidImageException( "invalid image: " + e.getMessage() );
            }
        }
        else
            throw new InternalError( "pixel data not accessible" );
    }

    /**
     * Writes all the pixel data of a MultiSliceImage, optionally reorienting
     * the pixels from radiological orientation first.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param pixels the pixels to write.
     * @param reorient if <code>true</code> a copy of the pixels is reoriented before it is written.
     * @throws InvalidImageException if there is a problem writing the file
     */
    @Override
    public void putPix( Object pixels, boolean reorient ) throws InvalidImageException
    {
        int nDim = getNDim();
        int[] dims = getDims();

        int[] indices = new int[nDim];
        int[] highIndices = new int[nDim];

        for ( int i = 0; i < nDim; i++ )
        {
            indices[i] = 0;
            highIndices[i] = dims[i] -1;
        }

        // reorientRadiological() works on the array it is given, so it is applied to the
        // copyPixels() result rather than to the caller's argument.
        if ( reorient )
        {
            pixels = this.getPixelDataType().copyPixels( pixels );
            ImageUtils.reorientRadiological( this, pixels );
        }
        this.putPix( pixels, indices, highIndices );
    }

    /**
     * Writes all the pixel data of a MultiSliceImage, without reorientation.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param pixels the pixels to write.
     *
     * @throws InvalidImageException if there is a problem writing the file
     */
    public void putPix( Object pixels ) throws InvalidImageException
    {
        this.putPix( pixels, false );
    }

    /**
     * Writes pixel data to a region of a MultiSliceImage.
     * <p>The <code>pixels</code> parameter must be a single-dimensional array of the correct type
     * and length to hold all the elements in the region of the pixel array being written.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param pixels the pixels to write.
     *
     * @param indices the indices of the first element of the multidimensional pixel array to be written.
     * This is an integer array of length <code>nDims</code> (the number of dimensions of the image).
     *
     * @param highIndices the indices of the last element of the multidimensional pixel array to be written.
     * This is an integer array of length <code>nDims</code>,
     * and highIndices[i] must be greater than or equal to indices[i] for each i.
     *
     * @throws IllegalArgumentException if a high index is less than the corresponding low index.
     * @throws InvalidImageException if there is a problem writing the file
     */
    @Override
    public void putPix( Object pixels,
                        int[] indices,
                        int[] highIndices ) throws InvalidImageException
    {
        // Any mode other than "r" (compared case-insensitively) is treated as writable.
        if ( this.mode.equalsIgnoreCase( "r" ) )
            throw new InvalidImageException( "cannot write pixel data: image was opened read-only" );
        this.modified = true;

        ImageUtils.checkIndices( this, indices );
        ImageUtils.checkIndices( this, highIndices );

        int nDim = getNDim();
        int[] dims = getDims();
        for ( int i = 0; i < nDim; i++ )
        {
            if ( highIndices[i] < indices[i] )
                throw new IllegalArgumentException( "invalid high index (" + highIndices[i] + ") for dimension " + i +
                                                    ": must be greater than or equal to low index (" + indices[i] + ")" );
        }

        if ( this.pixArray != null ) // memory-held image
        {
            if ( MultiSliceImageDebug.isOn() )
                System.err.println( "MSIDebug: putting pixels to in-memory MultiSliceImage  " + this.pixArray.getClass().toString() + "." );
            this.pixArray.getPutPix( pixels, indices, highIndices, PixelOp.PUT );
        }
        else if ( this.randomAccessFile != null ) // random access file
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                System.err.println( "MSIDebug: putting pixels to random-access file. Original MultiSliceImage has dimensions:" );
                for ( int i = 0; i < nDim; i++ )
                    System.err.println( "MSIDebug: 0.." + ( dims[i] - 1 ) );
            }
            try
            {
                // An IOException during the write is converted to InvalidImageException, as in the
                // region read.
                PixArray.getPutPix( pixels,
                                    this.randomAccessFile,
                                    this.getByteOrder(),
                                    this.getFileDataOffset(),
                                    this.getPixelDataType(),
                                    nDim, dims, indices, highIndices, PixelOp.PUT );
            }
            catch ( IOException e )
            {
                throw new InvalidImageException( "invalid image: " + e.getMessage() );
            }
        }
        else
            throw new InternalError( "pixel data not accessible" );
    }

    /**
     * Returns a single pixel value, as it is stored.
     *
     * @param indices the position of the pixel value required. This integer array
     * must have dimension {@link #getNDim} and the indices must be within the image dimensions.
     * @return the pixel value, depending on the image type.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getPix( int[] indices ) throws InvalidImageException
    {
        int nDim = getNDim();
        int[] dims = getDims();

        ImageUtils.checkIndices( this, indices );

        int i = 0;

        if ( this.pixArray != null ) // memory-held image
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                StringBuilder buf = new StringBuilder();
                for ( int d = 0; d < nDim; d++ )
                    buf.append( "[" + indices[d] +"]" );
                System.err.println( "MSIDebug: getting pixel " + buf.toString() + " from in-memory MultiSliceImage datatype " + this.pixArray.dataType  + "." );
            }
            // Single-pixel access returns the value as stored; unlike getSlice(), no reorientation
            // is applied.
            return this.pixArray.getPutPix( null, indices, PixelOp.GET );
        }
        else if ( this.randomAccessFile != null ) // random access file
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                String indexString = "";
                for ( int d = 0; d < nDim; d++ )
                    indexString += "[" + indices[d] + "]";
                System.err.println( "MSIDebug: getting pixel " + indexString + " from random access file." );
            }
            try
            {
                return PixArray.getPutPix( null,
                                           indices,
                                           this.randomAccessFile,
                                           this.getByteOrder(),
                                           this.getFileDataOffset(),
                                           this.getPixelDataType(),
                                           nDim, dims, PixelOp.GET );
            }
            catch ( IOException e )
            {
                throw new InvalidImageException( "invalid image: " + e.getMessage() );
            }
        }
        else
            throw new InternalError( "pixel data not accessible in getPix()" );
    }

    /**
     * Writes a single pixel.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param pixels the pixel value to write.
     * @param indices the index of the pixel to write.
     *
     * @throws IOException if there is a problem writing the pixel, or the MultiSliceImage was opened in read mode.
     */
    @Override
    public void putPix( Object pixels, int[] indices ) throws IOException
    {
        // This single-pixel write reports the read-only case and file errors as IOException, not
        // as InvalidImageException like the other write methods.
        if ( this.mode.equalsIgnoreCase( "r" ) )
            throw new IOException( "cannot write pixel data: image was opened read-only" );
        int nDim = getNDim();
        int[] dims = getDims();

        ImageUtils.checkIndices( this, indices );

        int i=0;

        if ( this.pixArray != null ) // memory-held image
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                StringBuilder buf = new StringBuilder();
                for ( int d = 0; d < nDim; d++ )
                    buf.append( "[" + indices[d] +"]" );
                System.err.println( "MSIDebug: putting pixel " + buf.toString() + " to in-memory MultiSliceImage." );
            }
            this.pixArray.getPutPix( pixels, indices, PixelOp.PUT );
        }
        else if ( this.randomAccessFile != null ) // random access file
        {
            if ( MultiSliceImageDebug.isOn() )
            {
                String indexString = "";
                for ( int d = 0; d < nDim; d++ )
                    indexString += "[" + indices[d] + "]";
                System.err.println( "MSIDebug: putting pixel " + indexString + " to random access file." );
            }
            // An IOException from the file write propagates directly to the caller here.
            PixArray.getPutPix( pixels,
                                indices,
                                this.randomAccessFile,
                                this.getByteOrder(),
                                this.getFileDataOffset(),
                                this.getPixelDataType(),
                                nDim, dims, PixelOp.PUT );
        }
        else
            throw new InternalError( "pixel data not accessible in MultiSliceImage.putPix()" );

        // The modified flag is set only after the pixel has been written; an exception above
        // leaves it unchanged.
        this.modified = true;
    }

    /**
     * Returns the pixels in a slice of the pixel data, reoriented into radiological orientation.
     *
     * @param sliceIndex the index (starting from zero) of the slice.
     * @return an object of the correct type to be cast to the pixel data type described by {@link #getPixelDataType}.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getSlice( int sliceIndex ) throws InvalidImageException
    {
        // Passing null asks for a newly allocated slice array.
        return getSlice( null, sliceIndex );
    }

    /**
     * Returns the pixels in a slice of the pixel data, reoriented into radiological orientation.
     *
     * <p>The method is declared to return an {@link  Object} so that it is possible to pass in
     * the desired return <code>Object</code> as an argument. If it is null, a new pixel array is returned,
     * e.g. by writing:</p>
     *
     * <code><pre>
     * int[] pixelValues = (int[]) myImage.getSlice( null, sliceIndex );
     * </pre></code>
     *
     * @param pixels if it is not null, it must be a single-dimensional array of the correct type
     * and length to hold all the elements in the slice being read.
     *
     * @param sliceIndex the index (starting from zero) of the slice.
     *
     * @return an object of the correct type to be cast to the pixel data type described by {@link #getPixelDataType}.
     *
     * @throws IndexOutOfBoundsException if the image has fewer than 2 dimensions, or a non-zero slice is requested from a 2-dimensional image.
     * @throws InvalidImageException if there is a problem with some aspect of the image data.
     */
    @Override
    public Object getSlice( Object pixels, int sliceIndex ) throws InvalidImageException, IndexOutOfBoundsException
    {
        int nDim = getNDim();
        // A 2-dimensional image has exactly one slice, index 0. Any other index is rejected before
        // any pixel access.
        if ( nDim < 2 )
            throw new IndexOutOfBoundsException( "can't getSlice() from a " + nDim + "-dimensional image" );
        else if ( ( nDim == 2 ) && sliceIndex != 0 )
            throw new IndexOutOfBoundsException( "can only get slice 0 from a 2-dimensional image; requested slice was " + sliceIndex );

        Object slicePix;

        if ( this.pixArray != null ) // memory-held image
            slicePix = this.pixArray.getPutSlice( pixels, sliceIndex, PixelOp.GET );
        else if ( this.randomAccessFile != null ) // random access file
        {
            try
            {
                slicePix = PixArray.getPutSlice( pixels,
                                            sliceIndex,
                                            this.randomAccessFile,
                                            this.getByteOrder(),
                                            this.getFileDataOffset(),
                                            this.getPixelDataType(),
                                            nDim, getDims(), PixelOp.GET );
            }
            catch ( IOException e )
            {
                throw new InvalidImageException( "invalid image: " + e.getMessage() );
            }
        }
        else
            throw new InternalError( "pixel data not accessible" );
        // Unlike getPix(), slices are always reoriented into radiological orientation. This
        // includes a caller-supplied buffer, which is reoriented in place.
        ImageUtils.reorientRadiological( this, slicePix );
        return slicePix;
    }

    /**
     * Writes to the pixel data at the specified slice, reorienting a copy of the pixels first.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param pixels the pixel data to write.
     * @param sliceIndex the index (starting from zero) of the slice to be written.
     *
     * @throws InvalidImageException if there is a problem writing the pixel data.
     */
    @Override
    public void putSlice( Object pixels, int sliceIndex ) throws InvalidImageException
    {
        // Defaults to reorienting, to match getSlice(), which always returns radiologically
        // reoriented pixels.
        this.putSlice( pixels, sliceIndex, true );
    }

    /**
     * Writes to the pixel data at the specified slice.
     * @param pixels the pixel data to write.
     * @param sliceIndex the index (starting from zero) of the slice to be written.
     * @param reorient true if a copy of the pixels is to be reoriented before it is written, false otherwise.
     * @throws InvalidImageException if there is a problem writing the pixel data.
     */
    void putSlice( Object pixels, int sliceIndex, boolean reorient ) throws InvalidImageException
    {
        // With reorient false the pixels are written as given, in stored order. Only code in this
        // package can request that.
        if ( this.mode.equalsIgnoreCase( "r" ) )
            throw new InvalidImageException( "cannot write pixel data: image was opened read-only" );
        this.modified = true;

        int nDim = getNDim();
        // These dimension errors are IllegalArgumentException, whereas getSlice() reports the same
        // cases as IndexOutOfBoundsException.
        if ( nDim < 2 )
            throw new IllegalArgumentException( "can't putSlice() to a " + nDim + "-dimensional image" );
        else if ( ( nDim == 2 ) && sliceIndex != 0 )
            throw new IllegalArgumentException( "can only put slice 0 to a 2-dimensional image" );

        if ( reorient )
        {
            // As in putPix(), reorientation is applied to the copyPixels() result, so the caller's
            // array is not passed to reorientRadiological().
            pixels = this.getPixelDataType().copyPixels( pixels );
            ImageUtils.reorientRadiological( this, pixels );
        }

        if ( this.pixArray != null ) // memory-held image
            this.pixArray.getPutSlice( pixels, sliceIndex, PixelOp.PUT );
        else if ( this.randomAccessFile != null ) // random access file
        {
            try
            {
                PixArray.getPutSlice( pixels,
                                      sliceIndex,
                                      this.randomAccessFile,
                                      this.getByteOrder(),
                                      this.getFileDataOffset(),
                                      this.getPixelDataType(),
                                      nDim, getDims(), PixelOp.PUT );
            }
            catch ( IOException e )
            {
                throw new InvalidImageException( "invalid image: " + e.getMessage() );
            }
        }
        else
            throw new InternalError( "pixel data not accessible" );
    }

    /**
     * Sets the image Min/Max range.
     *
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param minMax an int array of at least 2 elements containing the new min/max values:
     * <ul>
     * <li> minMax[0] is the minimum pixel intensity </li>
     * <li> minMax[1] is the maximum pixel intensity </li>
     * </ul>
     *
     * @throws InvalidImageException if the Min/Max array is null, or if there are too few elements in the array,
     * or if the MultiSliceImage was opened in read mode.
     */
    public void setMinMax( int[] minMax ) throws InvalidImageException
    {
        if ( this.mode.equalsIgnoreCase( "r" ) )
            throw new InvalidImageException( "cannot set min/max: image was opened read-only" );
        this.modified = true;
        if ( minMax == null )
            throw new InvalidImageException( "Min/Max array is null" );
        if ( minMax.length < 2 )
            throw new InvalidImageException( "Min/Max array has only " + minMax.length + " element" );
        // Only the first two elements are used; any further elements are ignored.
        this.setMinMax( minMax[0], minMax[1] );
    }

    /**
     * Sets the image Min/Max range.
     * <p>This method should only be called if the MultiSliceImage was opened in read-write mode.
     *
     * @param min the new minimum pixel intensity.
     * @param max the new maximum pixel intensity.
     * @throws InvalidImageException if the Min/Max range cannot be set.
     */
    @Override
    public abstract void setMinMax( int min, int max ) throws InvalidImageException;

    /**
     * Gets the ROIs that are defined for this <code>MultiSliceImage</code> (currently not implemented).
     *
     * @return null.
     */
    @Override
    public List getROIs()
    {
        // Always returns null; callers must handle a null list.
        return (List)null;
    }

    /**
     * Creates and returns a copy of this {@link MultiSliceImage} object.
     *
     * <p>The returned MultiSliceImage is always read-write, and holds its pixels in memory
     * rather than sharing a file pointer with this image. You may wish to call:
     * <code><pre>
     *   MultiSliceImage newImage = (MultiSliceImage)oldImage.clone();
     *   oldImage.close();
     * </pre></code>
     * @return a clone of the MultiSliceImage.
     */
    @Override
    public MultiSliceImage clone()
    {
        try
        {
            // super.clone() is shallow, so the pixel fields copied from this image are replaced
            // below before the clone is returned.
            MultiSliceImage clonedImage = (MultiSliceImage)super.clone();
            // The clone starts without a suggested file name.
            clonedImage.suggestedFileName = null;
            clonedImage.modified = true;

            // Set up the pixel data
            if ( this.pixArray != null )
            {
                // memory-held image
                clonedImage.pixArray = this.pixArray.clone();
            }
            else if ( this.randomAccessFile != null )
            {
                // A file-backed image is loaded into a new in-memory array, and the clone drops
                // its copy of the file reference. The clone therefore no longer depends on this
                // image's open file.
                clonedImage.randomAccessFile = null;
                clonedImage.pixArray = PixArray.getInstance( this.getPixelDataType(),
                                                             this.randomAccessFile,
                                                             this.getByteOrder(),
                                                             this.getFileDataOffset(),
                                                             this.getNDim(),
                                                             this.getDims() );

            }
            // The clone is writable even when this image was opened read-only.
            clonedImage.mode = "rw";

            return clonedImage;
        }
        catch ( IOException e )
        {
            // A read failure while copying file-backed pixels surfaces as InternalError, not as a
            // checked exception.
            throw new InternalError( e.getMessage() );
        }
        catch ( CloneNotSupportedException e )
        {
            // can't happen
            throw new AssertionError( e );
        }
    }

    /**
     * Parses a String to extract a multi-valued numeric item of information, such as a patient position or pixel size.
     *  The String is assumed to contain a number of single values separated by '\'.
     * @param s the String, e.g. "0\256\256".
     * @param length the expected number of single values in the String.
     */
    protected static double[] parseMultiValuedString( String s, int length ) throws ParseException
    {
        // Example: "0\256\256" with length 3 gives {0.0, 256.0, 256.0}. Each of the first length-1
        // values must be followed by a backslash, and whatever remains is parsed as the last
        // value.
        double[] result = new double[length];
        int i=0; // array index
        int forwardSlashPos = 0;
        try
        {
            // Extra values are not ignored: "1\2\3\4" with length 3 leaves "3\4" as the last
            // value, which fails to parse. With length 1 this loop is skipped and the whole string
            // is parsed as a single value.
            for ( i = 0; i < ( length - 1 ); i++ )
            {
                forwardSlashPos = s.indexOf( "\\" );
                if ( forwardSlashPos < 0 )
                    throw new ParseException( "couldn't parse value " + ( i + 1 ) + "/" + length + " from String \"" + s + "\"", 0 );
                result[i] = Double.parseDouble( s.substring( 0, forwardSlashPos ) );
                s = s.substring( forwardSlashPos + 1, s.length() );
            } // for
            // i is set before the last parse, so a NumberFormatException there reports value
            // length/length.
            i = length - 1;
            // A trailing backslash, as in "1\2\" for length 3, leaves an empty remainder and is
            // rejected here.
            if ( s.length() <= 0 )
                throw new ParseException( "couldn't parse value " + length + "/" + length + "(null String)", 0 );
            result[i] = Double.parseDouble( s );
        }
        catch ( NumberFormatException e )
        {
            // The error offset is always 0; the message names the failing value by its 1-based
            // position.
            throw new ParseException( "couldn't parse value " + ( i + 1 ) + "/" + length + " from String \"" + s + "\" " + e.getMessage(), 0 );
        }
        return result;
    } //  parseMultiValuedString()

    /**
     * A <code>main()</code> method for testing only.
     * This method will open a file for reading and attempt to write it to GIF format.
     * @param args first argument specifies the file name.
     */
    public static void main( String[] args )
    {
        System.out.println( "Testing MultiSliceImage:" );
        System.out.println( "Known classes are: " );

        for( Class cls: (List<Class>) ImageUtils.getWritableImageClasses() )
            System.out.println( "  " + cls.getSimpleName() );

        System.out.println( "Preferred image class is " + ImageUtils.getPreferredImageClass().getSimpleName() );

        try
        {
            // args[0] must name an image file. The GIF is written beside it, with ".gif" appended
            // to the name.
            ReadableImage multiSliceImage = ImageUtils.getReadableImage( args[0] );
            ImageUtils.export( multiSliceImage, "GIF", args[0]+".gif", ColourMapping.RBOW2, 0.0, 750.0, (ComplexMode)null, 5 );
        }
        catch ( IOException e )
        {
            e.printStackTrace();
            // Any I/O or image error ends the JVM with the unit-test failure status, so PASSED is
            // printed only when the export succeeded.
            System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
        }
        catch ( InvalidImageException e )
        {
            e.printStackTrace();
            System.exit( ExitStatus.UNIT_TEST_FAIL.getStatus() );
        }
        System.out.println( "MultiSliceImage: *** PASSED ***" );
    } // main()


} // class MultiSliceImage
