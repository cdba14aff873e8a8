package com.velsavia.apps.mask;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.multisliceimage.Analyze.ANZPixFormat;
import com.velsavia.multisliceimage.Analyze.Analyze75Image;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.util.InvalidArgumentException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Masks an image in the background, slice by slice, with a mask image or with ROIs, and writes the
 * result as a new Analyze 7.5 image of the input's pixel type. The result of the work is an
 * ExitStatus; on failure errorMessage says why.
 * <p>
 * With a mask image, a pixel is inside the mask where the mask pixel is non-zero; a mask with
 * fewer slices than the input is repeated (a volume mask for each frame). With ROIs, the ROIs of
 * each slice (and those drawn onto no slice) are combined by the combine mode and mask the slice
 * by the mask action and mode; a slice without ROIs is all outside.
 */
public class MaskingWorker extends SwingWorker<Object, Void>
{
    /**
     * Why the masking failed, or null.
     */
    String errorMessage = null;

    private final ReadableImage input;
    private final ReadableImage mask;
    private final List<ROI> rois;
    private final String maskFileName;
    private final double background;
    private final CombineMode combineMode;
    private final MaskAction action;
    private final MaskMode mode;
    private final String outputFileName;
    private final boolean verbose;

    /**
     * Creates a worker; execute() starts it.
     *
     * @param input the image to mask.
     * @param mask the mask image, or null to mask with the ROIs.
     * @param rois the ROIs, or null to mask with the mask image.
     * @param maskFileName the name of the mask's file (for messages).
     * @param background the value given to the pixels that are masked.
     * @param combineMode how the ROIs of a slice are combined.
     * @param action which side of the mask is set to the background, hard or soft.
     * @param mode which pixels on the edge of an ROI are inside, for hard masking.
     * @param outputFileName the name of the image to write.
     * @param verbose whether to report each slice on the standard output.
     * @throws InvalidArgumentException if there is no mask, or the mask image does not fit the
     *                                  input.
     * @throws IOException if the output's folder cannot be written.
     */
    public MaskingWorker(ReadableImage input, ReadableImage mask, List<ROI> rois, String maskFileName,
                         double background, CombineMode combineMode, MaskAction action, MaskMode mode,
                         String outputFileName, boolean verbose)
        throws InvalidArgumentException, IOException
    {
        if (mask == null && rois == null)
            throw new InvalidArgumentException("no mask image or ROIs in " + maskFileName);
        if (mask != null && input != null && (mask.getNCols() != input.getNCols() || mask.getNRows() != input.getNRows()
                || input.getTotalNSlices() % mask.getTotalNSlices() != 0))
            throw new InvalidArgumentException("mask image " + maskFileName + " does not fit the input image");
        final File folder = new File(outputFileName).getAbsoluteFile().getParentFile();
        if (folder == null || !folder.isDirectory() || !folder.canWrite())
            throw new IOException("cannot write the output image in " + folder);
        this.input = input;
        this.mask = mask;
        this.rois = rois;
        this.maskFileName = maskFileName;
        this.background = background;
        this.combineMode = combineMode;
        this.action = action;
        this.mode = mode;
        this.outputFileName = outputFileName;
        this.verbose = verbose;
    }

    @Override
    protected Object doInBackground()
    {
        if (this.input == null)
        {
            this.errorMessage = "no input image";
            return ExitStatus.IMAGE_OPEN_ERROR;
        }
        final int nCols = this.input.getNCols();
        final int nRows = this.input.getNRows();
        final int nSlices = this.input.getTotalNSlices();
        final int[] dims = this.input.getDims();
        final int slicesPerVolume = dims.length > 2 ? dims[dims.length - 3] : 1;
        final PixelDataType type = this.input.getPixelDataType();

        final Analyze75Image output;
        try
        {
            final Short[] sizes = new Short[dims.length];
            for (int d = 0; d < dims.length; d++)
                sizes[d] = (short) dims[dims.length - 1 - d];
            output = new Analyze75Image(this.outputFileName, ANZPixFormat.getInstance(type), sizes);
            output.setPixelXSize(pixelSize(this.input, 'X'));
            output.setPixelYSize(pixelSize(this.input, 'Y'));
            if (dims.length > 2)
                output.setPixelZSize(pixelSize(this.input, 'Z'));
        }
        catch (InvalidImageException | IOException e)
        {
            this.errorMessage = "creating output image " + this.outputFileName + ": " + e.getMessage();
            return ExitStatus.IMAGE_CREATE_ERROR;
        }

        try
        {
            for (int s = 0; s < nSlices; s++)
            {
                if (this.isCancelled())
                {
                    closeQuietly(output);
                    return ExitStatus.CANCELLED_BY_USER;
                }
                if (this.verbose)
                    System.out.println(Masker.APP_NAME + ": masking slice " + (s + 1) + " of " + nSlices);
                final Object pixels;
                try
                {
                    pixels = this.input.getSlice(s);
                }
                catch (InvalidImageException e)
                {
                    this.errorMessage = "reading input image: " + e.getMessage();
                    closeQuietly(output);
                    return ExitStatus.IMAGE_OPEN_ERROR;
                }
                if (this.mask != null)
                {
                    final Object maskPixels;
                    try
                    {
                        maskPixels = this.mask.getSlice(s % this.mask.getTotalNSlices());
                    }
                    catch (InvalidImageException e)
                    {
                        this.errorMessage = "reading mask image " + this.maskFileName + ": " + e.getMessage();
                        closeQuietly(output);
                        return ExitStatus.IMAGE_OPEN_ERROR;
                    }
                    // soft masking is ignored with a mask image
                    final boolean inside = this.action == MaskAction.MASK_INSIDE || this.action == MaskAction.MASK_INSIDE_SOFT;
                    final PixelDataType maskType = this.mask.getPixelDataType();
                    for (int i = 0; i < nCols * nRows; i++)
                        if ((maskType.getDoubleValue(maskPixels, i) != 0.0) == inside)
                            type.setValue(pixels, i, this.background);
                }
                else
                {
                    final List<ROI> sliceRois = new ArrayList<ROI>();
                    for (ROI roi : this.rois)
                        if (roi.getSlice() < 0 || roi.getSlice() == s % slicesPerVolume)
                            sliceRois.add(roi);
                    if (sliceRois.isEmpty())
                    {
                        if (this.action == MaskAction.MASK_OUTSIDE || this.action == MaskAction.MASK_OUTSIDE_SOFT)
                            for (int i = 0; i < nCols * nRows; i++)
                                type.setValue(pixels, i, this.background);
                    }
                    else
                        ROI.getStats(sliceRois, pixels, type, nCols, nRows, 0,
                                     pixelSize(this.input, 'X'), pixelSize(this.input, 'Y'),
                                     this.combineMode, this.action, this.mode, this.background,
                                     ComplexMode.MAGNITUDE);
                }
                output.putSlice(pixels, s);
                this.setProgress(100 * (s + 1) / nSlices);
            }
            output.close();
        }
        catch (InvalidImageException | IOException e)
        {
            this.errorMessage = "writing output image " + this.outputFileName + ": " + e.getMessage();
            closeQuietly(output);
            return ExitStatus.IO_ERROR;
        }
        return ExitStatus.NORMAL;
    }

    /**
     * Closes the image, ignoring any error, when the work stops early.
     */
    private static void closeQuietly(Analyze75Image image)
    {
        try
        {
            image.close();
        }
        catch (Exception e)
        {
            // the result already says why the work stopped
        }
    }

    /**
     * Gets the image's pixel size along an axis, or 1 mm if it is not set.
     */
    private static float pixelSize(ReadableImage image, char axis)
    {
        try
        {
            return axis == 'X' ? image.getPixelXSize() : axis == 'Y' ? image.getPixelYSize() : image.getPixelZSize();
        }
        catch (ParameterNotSetException e)
        {
            return 1.0f;
        }
    }
}
