package com.velsavia.multisliceimage.Analyze;

import com.velsavia.dicom.BodyPart;
import com.velsavia.dicom.Modality;
import com.velsavia.dicom.PatientPosition;
import com.velsavia.dicom.PatientSex;
import com.velsavia.dicom.RescaleUnits;
import com.velsavia.dicom.ScanningSequence;
import com.velsavia.dicom.SequenceVariant;
import com.velsavia.image.ColourMapping;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixArray;
import com.velsavia.image.PixelDataType;
import com.velsavia.multisliceimage.MultiSliceImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/**
 * The base of the Analyze-family images: an image described by an {@link ANZHeader}, whose pixel
 * data is held in memory (a new image) or in the image's .img file, read and written in place. A
 * gzipped .img.gz is unpacked to a temporary file while the image is open, and packed again on
 * close when the image was changed.
 */
public abstract class ANZImage extends MultiSliceImage
{
    /**
     * The image header.
     */
    ANZHeader header = null;

    /**
     * The colour mapping saved with the image, or null.
     */
    ColourMapping colourMapping = null;

    /**
     * True when the pixel data is in a file rather than in memory.
     */
    boolean diskBasedImage = false;

    private String imageName = null;
    private File unpackedFile = null;

    /**
     * Creates an image whose header and pixel data the subclass sets up.
     */
    ANZImage()
    {
    }

    /**
     * Creates a new image in memory, with every pixel zero.
     *
     * @param header the image header.
     * @throws ANZException if the header's pixel format has no pixel data.
     */
    ANZImage(ANZHeader header) throws ANZException
    {
        this.header = header;
        if (header.dataType == ANZPixFormat.UNKNOWN)
            throw new ANZException("cannot create an image of unknown pixel format");
        this.pixArray = new PixArray(this.getPixelDataType(), this.getNDim(), this.getDims());
    }

    /**
     * Removes an Analyze extension (.hdr, .img, either followed by .gz) from a file name.
     *
     * @param fileName the file name.
     * @return the image name.
     */
    static String stripExtension(String fileName)
    {
        String name = fileName;
        if (name.toLowerCase().endsWith(".gz"))
            name = name.substring(0, name.length() - 3);
        final String lc = name.toLowerCase();
        if (lc.endsWith(".hdr") || lc.endsWith(".img"))
            name = name.substring(0, name.length() - 4);
        return name;
    }

    /**
     * Opens the pixel data file of an existing image: imageName.img, or imageName.img.gz when
     * compressed.
     *
     * @param imageName the image name, without extension.
     * @param mode "r" or "rw".
     * @param compressed true if the data file is gzipped.
     * @throws IOException if the file cannot be opened.
     * @throws InvalidImageException if it is too short for the header's dimensions.
     */
    void loadPixelData(String imageName, String mode, boolean compressed) throws IOException, InvalidImageException
    {
        this.imageName = imageName;
        this.mode = mode;
        File dataFile = new File(imageName + ".img");
        if (compressed)
        {
            this.unpackedFile = File.createTempFile("anz", ".img");
            this.unpackedFile.deleteOnExit();
            final FileInputStream fileIn = new FileInputStream(imageName + ".img.gz");
            final InputStream in;
            try
            {
                in = new GZIPInputStream(fileIn);
            }
            catch (IOException e)
            {
                fileIn.close();
                throw e;
            }
            try
            {
                Files.copy(in, this.unpackedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            finally
            {
                in.close();
            }
            dataFile = this.unpackedFile;
        }
        this.randomAccessFile = new RandomAccessFile(dataFile, mode);
        final long needed = ((long) this.getNPixels() * this.getPixelDataType().getBitsPerPixel() + 7) / 8;
        final long length = this.randomAccessFile.length();
        if (length < needed)
        {
            this.randomAccessFile.close();
            this.randomAccessFile = null;
            if (this.unpackedFile != null)
            {
                this.unpackedFile.delete();
                this.unpackedFile = null;
            }
            throw new ANZException("image data " + imageName + (compressed ? ".img.gz" : ".img") + " has " +
                    length + " bytes; the header needs " + needed);
        }
    }

    /**
     * Gets the number of pixels of the image.
     */
    int getNPixels()
    {
        int n = 1;
        for (int d : this.getDims())
            n *= d;
        return n;
    }

    /**
     * Closes the image. When it was opened (or created) for writing and changed, its header is
     * written, and a gzipped data file is packed again.
     */
    @Override
    public void close() throws IOException
    {
        final boolean save = this.isModified() && !this.mode.equalsIgnoreCase("r");
        if (this.randomAccessFile != null)
        {
            this.randomAccessFile.close();
            this.randomAccessFile = null;
            if (save)
                this.header.write();
        }
        if (this.unpackedFile != null)
        {
            if (save)
            {
                final OutputStream out = new GZIPOutputStream(new FileOutputStream(this.imageName + ".img.gz"));
                try
                {
                    Files.copy(this.unpackedFile.toPath(), out);
                }
                finally
                {
                    out.close();
                }
            }
            this.unpackedFile.delete();
            this.unpackedFile = null;
        }
    }

    @Override
    protected ByteOrder getByteOrder()
    {
        return this.header.getByteOrder();
    }

    @Override
    protected int getFileDataOffset()
    {
        return 0;
    }

    private void setPixDim(int index, float value) throws IllegalArgumentException, IOException
    {
        if (!(value > 0.0f))
            throw new IllegalArgumentException("a size must be positive, not " + value);
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot change the image: it was opened read-only");
        this.header.setPixDim(index, value);
        this.setModified();
    }

    private float getPixDim(int index, String what) throws ParameterNotSetException
    {
        final float size = this.header.getPixDim(index);
        if (!(size > 0.0f))
            throw new ParameterNotSetException(what + " is not set");
        return size;
    }

    @Override
    public void setPixelXSize(float size) throws IllegalArgumentException, IOException
    {
        this.setPixDim(1, size);
    }

    @Override
    public void setPixelYSize(float size) throws IllegalArgumentException, IOException
    {
        this.setPixDim(2, size);
    }

    @Override
    public void setPixelZSize(float size) throws IllegalArgumentException, IOException
    {
        this.setPixDim(3, size);
    }

    @Override
    public void setTimeBetweenFrames(float time) throws IllegalArgumentException, IOException
    {
        this.setPixDim(4, time);
    }

    /**
     * Sets the plane of the slices from the orientation; Analyze 7.5 keeps no position, so the
     * position is not kept.
     */
    @Override
    public void setImageOrientationPositionPatient(Vector3f[] orientation, Point3f position, boolean allFrames)
            throws IOException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new IOException("cannot change the image: it was opened read-only");
        this.header.setOrientation(orientation);
        this.setModified();
    }

    @Override
    public void setMinMax(int min, int max) throws InvalidImageException
    {
        if (this.mode.equalsIgnoreCase("r"))
            throw new InvalidImageException("cannot set min/max: image was opened read-only");
        this.header.glMin = min;
        this.header.glMax = max;
        this.setModified();
    }

    @Override
    public int getNDim()
    {
        return this.header.getNDim();
    }

    @Override
    public int[] getDims()
    {
        final int nDim = this.getNDim();
        final int[] sizes = {this.header.getNCols(), this.header.getNRows(), this.header.getNSlices(), this.header.getNFrames()};
        final int[] dims = new int[nDim];
        for (int d = 0; d < nDim; d++)
            dims[nDim - 1 - d] = sizes[d];
        return dims;
    }

    @Override
    public int getNCols()
    {
        return this.header.getNCols();
    }

    @Override
    public int getNRows()
    {
        return this.header.getNRows();
    }

    @Override
    public int getTotalNSlices()
    {
        return this.getNPixels() / (this.getNCols() * this.getNRows());
    }

    @Override
    public PixelDataType getPixelDataType()
    {
        return this.header.dataType.getPixelDataType();
    }

    @Override
    public float getPixelXSize() throws ParameterNotSetException
    {
        return this.getPixDim(1, "pixel width");
    }

    @Override
    public float getPixelYSize() throws ParameterNotSetException
    {
        return this.getPixDim(2, "pixel height");
    }

    @Override
    public float getPixelZSize() throws ParameterNotSetException
    {
        return this.getPixDim(3, "slice spacing");
    }

    @Override
    public Point3f getImagePositionPatient()
    {
        return this.header.getPosition();
    }

    @Override
    public Vector3f[] getImageOrientationPatient()
    {
        return this.header.getOrientation();
    }

    // The scan and patient attributes of the DICOM-like image formats, each Analyze format
    // keeping what its header can hold.

    public abstract void setImagePositionPatient(Point3f position, int sliceIndex);

    public abstract float[] getIntensityRescale();

    public abstract void setIntensityRescale(float[] rescale);

    public abstract void setRescaleUnits(RescaleUnits units);

    public abstract RescaleUnits getRescaleUnits();

    public abstract void appendAuditInfo(String key, String value);

    public abstract PatientPosition getPatientPosition();

    public abstract void setPatientPosition(PatientPosition patientPosition);

    public abstract void setScanTR(Float tr);

    public abstract void setScanTI(Float ti);

    public abstract void setScanTE(Float te);

    public abstract void setScanTE(Float te, int frameNumber);

    public abstract void setFlipAngle(Float flipAngle);

    public abstract Float getSliceThickness();

    public abstract void setSliceThickness(Float sliceThickness);

    public abstract Date getScanDate();

    public abstract void setScanDate(Date scanDate);

    public abstract String getPulseSequence();

    public abstract void setPulseSequence(String sequence);

    public abstract ScanningSequence getScanningSequence();

    public abstract void setScanningSequence(ScanningSequence scanningSequence);

    public abstract SequenceVariant getSequenceVariant();

    public abstract void setSequenceVariant(SequenceVariant sequenceVariant);

    public abstract String getSeriesDescription();

    public abstract void setSeriesDescription(String seriesDesc);

    public abstract Integer getSeriesNumber();

    public abstract void setSeriesNumber(Integer seriesNum);

    public abstract Modality getModality();

    public abstract void setModality(Modality modality);

    public abstract BodyPart getBodyPart();

    public abstract void setBodyPart(BodyPart bodyPart);

    public abstract String getPatientName();

    public abstract void setPatientName(String patientName);

    public abstract String getPatientID();

    public abstract void setPatientID(String patientID);

    public abstract Date getPatientDoB();

    public abstract void setPatientDoB(Date patientDoB);

    public abstract PatientSex getPatientSex();

    public abstract void setPatientSex(PatientSex patientSex);

    public abstract String getStudyID();

    public abstract void setStudyID(String studyID);

    public abstract Float getScanTR();

    public abstract Float getScanTI();

    public abstract Float getScanTE();

    public abstract Float getScanTE(int frameNumber);

    public abstract Float getFlipAngle();

    public abstract Float getDWbValue(int frameNumber);

    public abstract void setDWbValue(float bValue, int frameNumber);

    public abstract Vector3f getDWGradientVector(int frameNumber);

    public abstract void setDWGradientVector(Vector3f gradientVector, int frameNumber);

    public abstract float[] getDWBMatrix(int frameNumber);

    public abstract void setDWBMatrix(float[] bMatrix, int frameNumber);

    public abstract Double getMin() throws ANZException;

    public abstract Double getMax() throws ANZException;

    public abstract String getImageTypeName();
}
