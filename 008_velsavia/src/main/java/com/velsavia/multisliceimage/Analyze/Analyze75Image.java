package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PreviewIcon;
import com.velsavia.platform.ExitStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * <p>A class that handles the standard Analyze 7.5 image, comprising an
 * .hdr header file and a separate image file. Pixel data sizes in the image data
 * may be specified in the header.
 * </p>
 */
public class Analyze75Image extends ANZImage
{
    /**
     * The key used to store whether we should create compressed Analyze 7.5 images in preferences.
     */
    private final static String compressedPrefKey = "analyze75Compressed";

    /**
     * The property key used to tell us what to do about compressed Analyze 7.5 images.
     * If not set, or set to neither true nor false, then the preferences setting will be used.
     */
    public static final String COMPRESSED_PROPERTY_KEY = "analyze.compressed";

    /**
     * The default behaviour for preferences, normally false.
     */
    public static final boolean DEFAULT_COMPRESSED = false;

    /**
     * Gets the preference for whether the creation of Analyze 7.5 image pairs should be compressed.
     *
     * @return the preference
     */
    @SuppressWarnings("RedundantIfStatement")
    public static boolean getPreferredCompressed()
    {
        // The system property overrides the stored preference only when it is "true" or "false",
        // ignoring case. Any other value falls through to the preferences.
        final String propertyCompressed = System.getProperty(COMPRESSED_PROPERTY_KEY);
        if (propertyCompressed != null)
            if (propertyCompressed.equalsIgnoreCase(Boolean.TRUE.toString()))
                return true;
            else if (propertyCompressed.equalsIgnoreCase(Boolean.FALSE.toString()))
                return false;

        // This node path must match the one used by savePreferredCompressed, or saved values will
        // not be seen.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        return prefs.getBoolean(Analyze75Image.compressedPrefKey, DEFAULT_COMPRESSED);
    } // getPreferredCompressed()

    @SuppressWarnings("SameParameterValue")
    public static void savePreferredCompressed(boolean compressed)
    {
        // The value persists per user. getPreferredCompressed returns it only when the system
        // property is absent or not a boolean.
        final Preferences prefs = Preferences.userRoot().node("/com/velsavia/multisliceimage/Analyze");
        prefs.putBoolean(Analyze75Image.compressedPrefKey, compressed);
    } // savePreferredCompressed()

    /**
     * No-arg constructor.
     */
    public Analyze75Image()
    {
    } // no-arg constructor

    /**
     * A constructor that creates a new blank {@link Analyze75Image}.
     * Use {@link #putSlice(float[], int)} to write to it.
     *
     * @param cols   the number of columns in the image.
     * @param rows   the number of rows in the image.
     * @param slices the number of slices in the image.
     * @param frames the number of frames in the image.
     * @param format the pixel format to write the data in.
     * @throws ANZException if there is a problem creating the header.
     */
    public Analyze75Image(short cols, short rows, short slices, short frames, ANZPixFormat format)
            throws ANZException
    {
        this(new Analyze75Header(cols, rows, slices, frames, format));
    } // constructor

    /**
     * A constructor that creates a temporary blank {@link Analyze75Image}.
     * Use {@link #putSlice(float[], int)} to write to it.
     *
     * @param format the pixel format of the data in the image; this determines the type of data that must be passed to {@link #putSlice}.
     * @param dims   suggested dimensions of the image, minimum 2, maximum 4.
     * @throws ANZException if there is a problem setting the dimensions or pixel format.
     * @throws IOException  if the image file could not be created.
     */
    public Analyze75Image(ANZPixFormat format, Short... dims)
            throws ANZException, IOException
    {
        this(new Analyze75Header(format, dims));
    } // constructor with PixFormat only

    /**
     * A constructor that creates a blank {@link Analyze75Image} with a file name.
     * Use {@link #putSlice(float[], int)} to write to it.
     *
     * @param fname  image file name: the .hdr extension will be added to it.
     * @param format the pixel format of the data in the image; this determines the type of data that must be passed to {@link #putSlice}.
     * @param dims   suggested dimensions of the image, minimum 2, maximum 4.
     * @throws ANZException if there is a problem setting the dimensions or pixel format.
     * @throws IOException  if the image file could not be created.
     */
    public Analyze75Image(String fname, ANZPixFormat format, Short... dims)
            throws IOException, ANZException
    {
        this(fname, new Analyze75Header(format, dims));
    } // constructor to create a blank image with a file name

    /**
     * Constructor.
     *
     * @param hdr a Analyze header to couple itself with.
     * @throws ANZException if there is a problem creating the image.
     */
    public Analyze75Image(Analyze75Header hdr) throws ANZException
    {
        super(hdr);
    } // constructor public Analyze75Image(Analyze75Header hdr)

    /**
     * A constructor that creates a new blank {@link Analyze75Image}.
     * Use {@link #putSlice(float[], int)} to write to it.
     *
     * @param fname  the image name: ".hdr" will be appended to it.
     * @param cols   the number of columns in the image.
     * @param rows   the number of rows in the image.
     * @param slices the number of slices in the image.
     * @param frames the number of frames in the image.
     * @param format the pixel format to write the data in.
     * @throws IOException  if the image file could not be created.
     * @throws ANZException if there is a problem creating the header file.
     */
    @SuppressWarnings("SameParameterValue")
    public Analyze75Image(String fname,
                          short cols, short rows, short slices, short frames, ANZPixFormat format)
            throws IOException, ANZException
    {
        this(fname, new Analyze75Header(cols, rows, slices, frames, format));
    } // constructor

    /**
     * Constructor.
     *
     * @param hdr an Analyze header to couple itself with.
     * @param f   the file from which the image data was read (or is to be written to).
     * @throws ANZException if there is a problem opening the header file.
     * @throws IOException  if there is a problem opening the header or image file.
     */
    @SuppressWarnings("unused")
    public Analyze75Image(File f, Analyze75Header hdr) throws IOException, ANZException
    {
          this(f.getPath(), hdr);
    } // constructor

    /**
     * Constructor.
     * <p>Creates a new Analyze image with the given name.
     *
     * @param fname the base name of the image file(s).
     * @param hdr   an Analyze header to couple itself with.
     * @throws ANZException if there is a problem opening the header file.
     * @throws IOException  if there is a problem opening the header or image file.
     */
    public Analyze75Image(String fname, Analyze75Header hdr) throws ANZException, IOException
    {
        // This creates a fresh image pair. Any existing .img of that name is replaced by a
        // zero-filled file sized to the pixel data.
        this.diskBasedImage = true;

        // strip off anything from . onwards:
        final String imageName = ANZImage.stripExtension(fname);

        // create the header:
        this.header = new Analyze75Header(imageName, hdr);

        // create the data .img file:
        long byteEstimate;
        try
        {
            // create an Analyze .img file:
            File imgFile = new File(imageName + ".img");
            // The result is discarded. The call makes a path that cannot be resolved throw an
            // IOException before any old .img is deleted.
            imgFile.getCanonicalPath();

            // delete any old .img file:
            if (imgFile.exists())
                imgFile.delete();

            // create the .img file:
            this.randomAccessFile = new RandomAccessFile(imgFile, "rw");

            // get the file name:
            try
            {
                // The canonical path is preferred. The absolute path is the fallback when
                // canonicalisation fails.
                this.setSuggestedFileName(imgFile.getCanonicalPath());
            }
            catch (IOException e)
            {
                this.setSuggestedFileName(imgFile.getAbsolutePath());
            }

            // work out the number of bytes of data:
            byteEstimate = (long) (this.getNPixels()) * (long) (hdr.dataType.getPixelDataType().getBitsPerPixel()) / 8; // this will round down
            // Sizes that are not whole bytes are rounded up. For example, 10 BINARY pixels at 1
            // bit each are 10 bits: 10/8 gives 1, the remainder is 2, so 2 bytes are reserved.
            if (((long) (this.getNPixels()) * (long) (hdr.dataType.getPixelDataType().getBitsPerPixel())) % 8 != 0)
                byteEstimate++;
        }
        catch (IOException e)
        {
            // Failures from creating or sizing the file are reported as one IOException that keeps
            // the original message.
            throw new IOException("I/O error while creating Analyze 7.5 image: " + e.getMessage());
        }

        // write zeros out to the data file:
        byte[] blankData = new byte[512];   // write it out in blocks
        try
        {
            int thisBlockSize;
            while (byteEstimate > 0)
            {
                // The file is written in full blocks with one short final block. For 1300 bytes
                // that is 512, 512, then 276.
                if (byteEstimate > (long) blankData.length) // write out one block:
                    thisBlockSize = blankData.length;
                else
                    thisBlockSize = (int) byteEstimate;
                // Once this loop ends, the file length equals byteEstimate and every pixel reads
                // as zero.
                this.randomAccessFile.write(blankData, 0, thisBlockSize);    // data is initialised to zeros!
                byteEstimate -= (long) thisBlockSize;
            }
        }
        catch (IOException e)
        {
            try
            {
                this.randomAccessFile.close();
            }
            catch (IOException ignore)
            {
                // ignore
            }
            throw new IOException("I/O error while creating image data: " + e.getMessage());
        }
    } // constructor public Analyze75Image(String fname, Analyze75Header hdr)

    /**
     * Constructor for an Analyze image with a given name and mode.
     * <p>Opens an existing Analyze image with the given name and mode.
     * If the name has no .hdr, .hdr.gz, .img or .img.gz extension, filename + .hdr and
     * filename + .hdr.gz are tried, in the order given by the compression preference.
     *
     * @param fname  the base name of the image file(s).
     * @param mode   the access mode: can be <code>r</code> or <code>rw</code>.
     * @throws InvalidImageException if there was a problem reading the image or header file.
     * @throws IOException           if the file was not found, or an I/O error happened while reading the files.
     * @throws FileNotFoundException if there was no image file with the right extension.
     */
    public Analyze75Image(String fname, String mode)
            throws InvalidImageException, IOException, FileNotFoundException
    {
        // The mode is checked before any file is touched. Any value other than "r" or "rw" fails
        // at once.
        if (mode.equals("r") || mode.equals("rw"))
            this.diskBasedImage = true;
        else
            throw new ANZException("invalid open mode for existing Analyze 7.5 image: " + mode);

        // find and load the header:
        String lcFilename = fname.toLowerCase();
        // This check ignores case. A name that already has a header or image extension is passed
        // through unchanged.
        if (lcFilename.endsWith(".hdr")
                || lcFilename.endsWith(".hdr.gz")
                || lcFilename.endsWith(".img")
                || lcFilename.endsWith(".img.gz"))
            this.header = Analyze75Image.openHeader(fname, mode);
        else
        {
            String[] extensions;
            // The preferred variant is tried first, so it wins when both .hdr and .hdr.gz exist.
            if (Analyze75Image.getPreferredCompressed())
                extensions = new String[] {".hdr.gz", ".hdr"};
            else
                extensions = new String[] {".hdr", ".hdr.gz"};

            for (String extension : extensions)
            {
                String imgName = fname + extension;
                try
                {
                    this.header = Analyze75Image.openHeader(imgName, mode);
                    // The loop stops at the first extension whose header opens.
                    break;
                }
                catch (FileNotFoundException e)
                {
                    // A missing file or unreadable header for this extension just moves on to the
                    // next one. Other IOExceptions propagate to the caller.
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open NIFTIHeader " + imgName + " threw " + e.toString());
                    // no action
                }
                catch (ANZException e)
                {
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open NIFTIHeader " + imgName + " threw " + e.toString());
                    // no action
                }
            } // for ( extensions )
        }
        
        // This is reached with no header when every candidate extension failed.
        if (this.header == null)
            throw new FileNotFoundException("Analyze 7.5 image " + fname + " not found");

        // The pixel data and colour-mapping files are found from the name with its extension
        // removed.
        String imageName = stripExtension(fname);

        // load the data from the image:
        this.loadPixelData(imageName, mode, this.header.isCompressed());

        // try to get a colour mapping for the image:
        try
        {
            // A colour mapping is optional. If it is missing or unreadable, the image opens
            // without one.
            this.colourMapping = ANZColourMapping.getColourMapping(imageName);
        }
        catch (FileNotFoundException fnfe)
        {
            // ignored
        }
        catch (ANZException ae)
        {
            // ignored
        }

        // The suggested name always refers to the .img file, even when the header came from
        // .hdr.gz.
        File imgFile = new File(imageName + ".img");

        // set the file name:
        try
        {
            this.setSuggestedFileName(imgFile.getCanonicalPath());
        }
        catch (IOException e)
        {
            this.setSuggestedFileName(imgFile.getAbsolutePath());
        }
        if (ANZDebug.isOn())
            System.err.println("ANZDebug: opened Analyze 7.5 image " + this.getSuggestedFileName() + " with mode " + mode);

    } // constructor Analyze75Image(String fname, String mode)

    /**
     * Opens an Analyze header file. This may be gzipped or not.
     *
     * @param fname the name of the header file.
     * @param mode   the access mode: can be <code>r</code> or <code>rw</code>.
     * @return an {@link Analyze75Header} read from the file.
     * @throws ANZException if there is a problem with the header information.
     * @throws java.io.IOException if there was a problem reading the header data.
     */
    private static Analyze75Header openHeader(String fname, String mode) throws IOException, ANZException
    {
        Analyze75Header header;
        InputStream inputStream = null;
        try
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header from file " + fname);
            // Only a gzipped header is read through a stream, detected ignoring case. An
            // uncompressed header is opened by name with the requested mode.
            if (fname.toUpperCase().endsWith(".HDR.GZ"))
            {
                try
                {
                    inputStream = new FileInputStream(fname);
                    inputStream = new GZIPInputStream(inputStream);
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: reading Analyze75Header from gzipped file " + fname);
                    header = new Analyze75Header(inputStream, true);
                }
                catch (IOException e)
                {
                    if (ANZDebug.isOn())
                        System.err.println("ANZDebug: attempting to open gzipped Analyze75Header " + fname + " threw " + e.toString());
                    throw e;
                }
                finally
                {
                    // The stream is closed whether or not the header was read. A failure on close
                    // is ignored so it cannot replace the result or the original exception.
                    try
                    {
                        if (inputStream != null)
                            inputStream.close();
                    }
                    catch (IOException ignore)
                    {
                        // ignore
                    }
                }
            }
            else
                header = new Analyze75Header(fname, mode);
        }
        catch (ANZException e)
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header " + fname + " threw " + e.toString());
            // This is rethrown unchanged after logging, so the constructor's extension loop can
            // catch it and try the next extension.
            throw e;
        }
        catch (FileNotFoundException e)
        {
            if (ANZDebug.isOn())
                System.err.println("ANZDebug: attempting to open Analyze75Header " + fname + " threw " + e.toString());
            // Like ANZException, this passes through so the caller can fall back to another
            // extension.
            throw e;
        }
        return header;
    }

    /**
     * Gets an icon so users can see what's in a file.
     *
     * @param file    the File to make the icon from.
     * @param loadImage true if we should load the image, otherwise will just make default icon.
     * @return an Icon, or null if it could not be obtained.
     */
    public static PreviewIcon getPreviewIcon(File file, boolean loadImage)
    {
        Analyze75Image image;
        if (null != file)
        {
            try
            {
                if (loadImage)
                {
                    // The whole image is opened read-only to build a preview of its contents.
                    image = new Analyze75Image(file.toString(), "r");
                    return new PreviewIcon(Analyze75Image.getCommonName(), image);
                }
                else // just make default icon:
                {
                    // Only the header is read, which is enough for the dimensions shown by the
                    // default icon.
                    ANZHeader header = openHeader(file.toString(), "r");
                    return new PreviewIcon(Analyze75Image.getCommonName(), header.getNCols(), header.getNRows(), header.getNSlices(), header.getNFrames());
                }
            }
            catch (InvalidImageException ignored)
            {
            }
            catch (IOException ignored)
            {
            }
        }
        // This returns null for a null file, or when opening or reading fails.
        return null;
    } // getPreviewIcon()


    /**
     * Determines if this Analyze 7.5 image is flipped in left-right orientation.
     *
     * @return true if the image is stored flipped.
     */
    public boolean isFlipped()
    {
        // orientation codes of 3 and above denote flipped storage
        return ((com.velsavia.multisliceimage.Analyze.Analyze75Header) this.header).orient >= 3;
    } // isFlipped()

    /**
     * Gets the orientation of this Analyze 7.5 image.
     *
     * @return an orientation value (see the <code>static</code> declarations in Analyze75Header).
     * @throws InvalidImageException if there is a problem reading the orientation from this AnalyzeImage's header.
     */
    public byte getOrient() throws InvalidImageException
    {
        // The cast assumes the header was created as an Analyze75Header, which every constructor
        // here ensures.
        return ((com.velsavia.multisliceimage.Analyze.Analyze75Header) this.header).orient;

    } // getOrient

    /**
     * Not supported.
     *
     * @param position   the position of the slice
     * @param sliceIndex the slice index to set the position for.
     */
    @Override
    public void setImagePositionPatient(Point3f position, int sliceIndex)
    {
        return; // does nothing
    }

    /**
     * Not supported.
     *
     * @param orientation orientation of the slice
     * @param sliceIndex  the slice index to set the orientation for.
     */
    @Override
    public void setImageOrientationPatient(Vector3f[] orientation, int sliceIndex)
    {
        return; // does nothing
    } // setImageOrientationPatient

    /**
     * Gets the intensity rescale slope and intercepts.
     *
     * @return the slope and intercept; (1.0, 0.0) if not present.
     */
    @Override
    public float[] getIntensityRescale()
    {
        // Slope 1 and intercept 0 mean stored pixel values are used as-is.
        return new float[]{1.0f, 0.0f};
    }

    /**
     * Not supported.
     * @param rescale slope and offset
     *
     */
    @Override
    public void setIntensityRescale(float[] rescale)
    {
        return;
    }

    /**
     * Not supported.
     *
     * @param units the rescale units.
     */
    @Override
    public void setRescaleUnits(RescaleUnits units)
    {
        return; // does nothing
    } // setRescaleUnits

    /**
     * Sets the orientation value for this Analyze 7.5 image.
     *
     * @param orient the new orientation, as defined in the final static declarations of the
     * enclosed {@link com.velsavia.multisliceimage.Analyze.Analyze75Header} class.
     * @throws ANZException if the orientation byte is out of range, or the ANZImage is read-only.
     */
    public void setOrient(byte orient)
            throws ANZException
    {
        // The read-only check comes first, so a rejected call does not mark the image modified.
        if (this.mode.equalsIgnoreCase("r"))
            throw new ANZException("cannot set orientation: image was opened read-only");
        this.setModified();
        ((com.velsavia.multisliceimage.Analyze.Analyze75Header) this.header).setOrient(orient);
    } // setOrient

    /**
     * Not supported.
     *
     * @param key   the key.
     * @param value the value to append.
     */
    @Override
    public void appendAuditInfo(String key, String value)
    {
        return; // does nothing
    } // appendAuditInfo

    /**
     * Always return null for Analyze images.
     * @return the patient position
     */
    @Override
    public PatientPosition getPatientPosition()
    {
        return null;
    } // getPatientPosition()

    /**
     * Does nothing for Analyze images.
     * @param patientPosition the patient position to set.
     */
    @Override
    public void setPatientPosition(PatientPosition patientPosition)
    {
        return;
    } // setPatientPosition()

    /**
     * Does nothing for Analyze images.
     *
     * @param tr the value to set.
     */
    @Override
    public void setScanTR(Float tr)
    {
        return; // does nothing
    } // setScanTR()

    /**
     * Does nothing for Analyze images.
     *
     * @param ti the value to set.
     */
    @Override
    public void setScanTI(Float ti)
    {
        return; // does nothing
    } // setScanTI()

    /**
     * Does nothing for Analyze images.
     *
     * @param te the value to set.
     */
    @Override
    public void setScanTE(Float te)
    {
        return; // does nothing
    } // setScanTE()

    /**
     * Does nothing for Analyze images.
     *
     * @param te the value to set.
     * @param frameNumber not used
     */
    @Override
    public void setScanTE(Float te, int frameNumber)
    {
        return; // does nothing
    } // setScanTE()

    /**
     * Does nothing for Analyze images.
     *
     * @param flipAngle the value to set.
     */
    @Override
    public void setFlipAngle(Float flipAngle)
    {
        return; // does nothing
    } // setFlipAngle()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the slice thickness, in mm.
     */
    @Override
    public Float getSliceThickness()
    {
        return null;
    } // getSliceThickness( )

    /**
     * Does nothing.
     *
     * @param sliceThickness the slice thickness to set, in mm.
     */
    @Override
    public void setSliceThickness(Float sliceThickness)
    {
        return;
    } // setSliceThickness( Float )

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the date of the scan.
     */
    @Override
    public Date getScanDate()
    {
        return null;
    } // getScanDate( )

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param scanDate the date of the scan.
     */
    @Override
    public void setScanDate(Date scanDate)
    {
        return;
    } // setScanDate

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return null (not used for Analyze images).
     */
    @Override
    public String getPulseSequence()
    {
        return null;
    } // getPulseSequence()

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param sequence the pulse sequence used.
     */
    @Override
    public void setPulseSequence(String sequence)
    {
        return;
    } // setPulseSequence

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the scanning sequence.
     */
    @Override
    public ScanningSequence getScanningSequence()
    {
        return null;
    } // getScanningSequence()

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param scanningSequence the pulse sequence used.
     */
    @Override
    public void setScanningSequence(ScanningSequence scanningSequence)
    {
        return;
    } // setScanningSequence

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the sequence variant.
     */
    @Override
    public SequenceVariant getSequenceVariant()
    {
        return null;
    } // getSequenceVariant()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the series description.
     */
    @Override
    public String getSeriesDescription()
    {
        return null;
    } // getSeriesDescription()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the series number.
     */
    @Override
    public Integer getSeriesNumber()
    {
        return null;
    } // getSeriesNumber()

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param sequenceVariant the sequence variant used.
     */
    @Override
    public void setSequenceVariant(SequenceVariant sequenceVariant)
    {
        return;
    } // setSequenceVariant

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param seriesNum the series number.
     */
    @Override
    public void setSeriesNumber(Integer seriesNum)
    {
        return;
    } // setSeriesNumber

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param seriesDesc the series description.
     */
    @Override
    public void setSeriesDescription(String seriesDesc)
    {
        return;
    } // setSeriesDescription

    /**
     * Always returns {@link Modality#OTHER}
     * for Analyze 7.5 images.
     * @return the modality
     */
    @Override
    public Modality getModality()
    {
        return Modality.OTHER;
    } // getModality()

    /**
     * Does nothing for Analyze 7.5 images.
     * @param modality the modality
     */
    @Override
    public void setModality(Modality modality)
    {
    } // setModality()

    /**
     * Always returns null for Analyze 7.5 images.
     * @return the body part imaged.
     */
    @Override
    public BodyPart getBodyPart()
    {
         return null;
    } // getBodyPart()

    /**
     * Does nothing for Analyze 7.5 images.
     * @param bodyPart the body part imaged.
     */
    @Override
    public void setBodyPart(BodyPart bodyPart)
    {
    } // setBodyPart()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the patient name.
     */
    @Override
    public String getPatientName()
    {
        return null;
    } // getPatientName

    /**
     * Gets the patient ID.
     *
     * @return the patient ID.
     */
    @Override
    public String getPatientID()
    {
        // The patient ID is the one patient field kept in the Analyze 7.5 header. The other
        // patient fields are fixed or null.
        return ((com.velsavia.multisliceimage.Analyze.Analyze75Header) this.header).getPatientID();
    } // getPatientID

    /**
     * Always returns null for Analyze 7.5 images.
     * @return the patients date of birth.
     */
    @Override
    public Date getPatientDoB()
    {
        return null;
    } // getPatientDoB()

    /**
     * Always returns {@link PatientSex#OTHER}
     * for Analyze 7.5 images.
     *
     * @return the patient's sex.
     */
    @Override
    public PatientSex getPatientSex()
    {
        return PatientSex.OTHER;
    } // getPatientSex

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the study ID.
     */
    @Override
    public String getStudyID()
    {
        return null;
    } // getStudyID()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the scan TR, in ms.
     */
    @Override
    public Float getScanTR()
    {
        return null;
    } // getScanTR()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the scan TI, in ms.
     */
    @Override
    public Float getScanTI()
    {
        return null;
    } // getScanTI()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the scan TE, in ms.
     */
    @Override
    public Float getScanTE()
    {
        return null;
    } // getScanTE()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @param frameNumber ignored.
     * @return the scan TE, in ms.
     */
    @Override
    public Float getScanTE(int frameNumber)
    {
        return null;
    } // getScanTE()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @return the flip angle, in degrees.
     */
    @Override
    public Float getFlipAngle()
    {
        return null;
    } // getFlipAngle()

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @param frameNumber ignored.
     * @return null - b values are not allowed for Analyze type data.
     */
    @Override
    public Float getDWbValue(int frameNumber)
    {
        return null;
    } // getDWbValue

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param bValue the b value in s/mm<sup>2</sup> units.
     * @param frameNumber ignored.
     */
    @Override
    public void setDWbValue(float bValue, int frameNumber)
    {
        return;
    } // setDWbValue

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @param frameNumber ignored.
     * @return null - gradient vectors are not allowed for Analyze type data.
     */
    @Override
    public Vector3f getDWGradientVector(int frameNumber)
    {
        return null;
    } // getDWGradientVector

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param gradientVector the gradient vector, normalised to unity magnitude.
     * @param frameNumber ignored.
     */
    @Override
    public void setDWGradientVector(Vector3f gradientVector, int frameNumber)
    {
        return;
    } // setDWGradientVector

    /**
     * Always returns null for Analyze 7.5 images.
     *
     * @param frameNumber ignored.
     * @return null.
     */
    @Override
    public float[] getDWBMatrix(int frameNumber)
    {
        return null;
    } // getDWBMatrix

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param bMatrix the b-matrix.
     * @param frameNumber ignored.
     */
    @Override
    public void setDWBMatrix(float[] bMatrix, int frameNumber)
    {
        return;
    } // setDWBMatrix

    /**
     * Always returns RescaleUnits.US for Analyze 7.5 images.
     *
     * @return the units of the rescaled image data.
     */
    @Override
    public RescaleUnits getRescaleUnits()
    {
        return RescaleUnits.US;
    } // getRescaleUnits()

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param patientName the patient's name
     */
    @Override
    public void setPatientName(String patientName)
    {
        return;
    } // setPatientName


    @Override
    public void setPatientID(String patientID)
    {
        ((com.velsavia.multisliceimage.Analyze.Analyze75Header) this.header).setPatientID(patientID);
    } // setPatientID

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param patientDoB the patients date of birth.
     */
    @Override
    public void setPatientDoB(Date patientDoB)
    {
        return;
    } // setPatientDoB

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param patientSex the patient's sex, encoded as {@link PatientSex}.
     */
    @Override
    public void setPatientSex(PatientSex patientSex)
    {
        return;
    } // setPatientSex

    /**
     * Does nothing for Analyze 7.5 images.
     *
     * @param studyID The study ID.
     */
    @Override
    public void setStudyID(String studyID)
    {
        return;
    } // setStudyID

    /**
     * Gets the minimum pixel intensity in the image as recorded in the header.
     *
     * @return the minimum pixel intensity.
     * @throws ANZException if the maximum is less than the minimum.
     */
    @Override
    public Double getMin() throws ANZException
    {
        // Analyze seems to get min and max set as 0 when they are unused.

        if ((this.header.glMin == 0) && (this.header.glMax == 0)) // implies unused
            return null;

        // Min and max both 0 is treated as unset and returns null. Otherwise an inverted pair is
        // rejected, while equal values such as 5 and 5 give 5.0.
        if (this.header.glMin > this.header.glMax)
            throw new ANZException("invalid Min / Max");

        return (double)this.header.glMin;

    } // getMin()

    /**
     * Gets the maximum pixel intensity in the image as recorded in the header.
     *
     * @return the maximum pixel intensity.
     * @throws ANZException if the maximum is less than the minimum.
     */
    @Override
    public Double getMax() throws ANZException
    {
        // Analyze seems to get min and max set as 0 when they are unused.

        if ((this.header.glMin == 0) && (this.header.glMax == 0)) // implies unused
            return null;

        // This uses the same rule as getMin, so the two methods always agree on whether the range
        // is unset or invalid.
        if (this.header.glMin > this.header.glMax)
            throw new ANZException("invalid Min / Max");

        return (double)this.header.glMax;

    } // getMax()

    /**
     * Gets the common name for Analyze 7.5 image files, for the user interface.
     * @return common name of the image type.
     */
    @Override
    public String getImageTypeName()
    {
        return getCommonName();
    }

    public static String getCommonName()
    {
        // This is the name used both for preview icons and for getImageTypeName.
        return "Analyze";
    }


    /**
     * For testing purposes.
     *
     * @param arg the name of an Analyze .img file to test.
     */
    public static void main(String[] arg)
    {
        final int nCols = 64;
        final int nRows = 48;
        final int nSlices = 12;
        final int nFrames = 1;

        // One slice-sized buffer is refilled and reused for every slice.
        float[] image = new float[nCols * nRows];
        Analyze75Image awi = null;
        System.out.println("Testing " + Analyze75Image.class.getName());

        try
        {

            // try and open some Analyze 7.5 images:
            for (String filename : arg)
            {
                System.out.print("Testing opening " + filename + ": ");
                // Each named file is opened read-write and then closed, to check that the existing
                // image opens.
                awi = new Analyze75Image(filename, "rw");
                System.out.println("opened OK.");
                awi.close();
            }

            // create a new Analyze 7.5 image:
            awi = new Analyze75Image((short) nCols, (short) nRows, (short) nSlices, (short) nFrames, ANZPixFormat.FLOAT);
            awi.setPixelXSize(1.0f);
            awi.setPixelYSize(2.0f);
            awi.setPixelZSize(5.0f);

            // fill it with data:
            for (int f = 0; f < nSlices; f++)
            {
                for (int r = 0; r < nRows; r++)
                    for (int c = 0; c < nCols; c++)
                        image[r * nCols + c] = (float) Math.random() + (float) f;
                // The loop variable f is used as the slice index.
                awi.putSlice(image, f);
            }
            awi.close();
        }
        catch (ANZException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (InvalidImageException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }
        catch (IOException e)
        {
            System.err.println(Analyze75Image.class.getName() + ": FAILED: " + e.getMessage());
            e.printStackTrace();
            System.exit(ExitStatus.UNIT_TEST_FAIL.getStatus());
        }

        System.out.println(Analyze75Image.class.getName() + ": PASSED");
    } // main()


} // class Analyze75Image
