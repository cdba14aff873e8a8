package com.velsavia.multisliceimage.roi;

import com.velsavia.image.ComplexMode;
import com.velsavia.image.Histogram;
import com.velsavia.image.PixelDataType;
import com.velsavia.util.LocaleIndependentFormats;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.zip.Adler32;

public class ROIStats
{
    public final double area;

    public final double mean;

    public final double stddev;

    public final double min;

    public final double max;

    /*
     * The stored histogram for the ROI, or null if none was stored. Used by getMedian().
     */
    public Histogram histo = null;

    public final boolean validIntensityStats;

    /**
     * Area-only statistics. The intensity fields are zero and must not be used, since
     * validIntensityStats is false.
     */
    public ROIStats(double area)
    {
        this.area = area;
        this.mean = 0.0D;
        this.stddev = 0.0D;
        this.min = 0.0D;
        this.max = 0.0D;
        this.validIntensityStats = false;
    } // constructor

    public ROIStats(final double area, final double mean, final double stddev, final double min, final double max)
    {
        this.area = area;
        this.mean = mean;
        this.stddev = stddev;
        this.min = min;
        this.max = max;
        this.validIntensityStats = true;
    } // constructor

    public ROIStats(final double area, final double mean, final double stddev, final double min, final double max,
		    final Histogram histo)
    {
        this.area = area;
        this.mean = mean;
        this.stddev = stddev;
        this.min = min;
        this.max = max;
        this.histo = histo;
        this.validIntensityStats = true;
    } // constructor

    /**
     * Deep-copies the histogram, so clearing or merging one object's histogram does not affect the
     * other.
     */
    public ROIStats(final ROIStats stats)
    {
        this.area = stats.area;
        this.mean = stats.mean;
        this.stddev = stats.stddev;
        this.min = stats.min;
        this.max = stats.max;
        if (stats.histo!=null)
            this.histo = new Histogram(stats.histo);
        this.validIntensityStats = stats.validIntensityStats;
    } // copy constructor

    /**
     * Creates an ROIStats object with a new area, but other characteristics all copied from an old one.
     *
     * @param stats the ROIStats object to copy.
     * @param area  the new ROI area.
     */
    public ROIStats(final ROIStats stats,
		    final double area)
    {
        this.area = area;
        this.mean = stats.mean;
        this.stddev = stats.stddev;
        this.min = stats.min;
        this.max = stats.max;
        if (stats.histo!=null)
            this.histo = new Histogram(stats.histo);
        this.validIntensityStats = stats.validIntensityStats;
    } // constructor

    /**
     * Return whether valid intensity statistics have been calculated.
     *
     * @return <code>true</code> if intensity statistics have been calculate.
     */
    public boolean getValidIntensityStats()
    {
        return this.validIntensityStats;
    } // getValidIntensityStats

    /**
     * Clears the histogram, which can use up a lot of memory.
     */
    public synchronized void clearHisto()
    {
        // After this call, getMedian() throws ROIException, and getWriteDescription() writes "N/A"
        // for the median.
        this.histo = null;
    } // clearHisto

    /**
     * Gets the median from the stored histogram.
     *
     * @return the median of the stored histogram.
     * @throws ROIException if no histogram was stored.
     */
    public double getMedian()
	    throws ROIException
    {
        if (this.histo != null)
        {
            return this.histo.getMedian();
        } // if

        throw new ROIException("median value was not calculated");

    } // getMedian

    /**
     * Get a description of the ROI statistics, suitable for saving in a text file.
     *
     * @param dt The data type of the image from which this ROI was derived.
     * @param cm the complex display mode.
     */
    String getSaveDescription(final PixelDataType dt, final ComplexMode cm)
    {
        // Intensity values are written only when valid, so an area-only ROI saves as just
        // "Area=…".
        String desc = "Area=" + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area);
        if (this.validIntensityStats)
        {
            desc += "; " + "Mean" + "=" + LocaleIndependentFormats.getPixelValueString(this.mean, dt, cm) +
                    "; " + "Std" + " " + "Dev" + "=" + LocaleIndependentFormats.getPixelValueString(this.stddev, dt, cm) +
                    "; " + "Min" + "=" + LocaleIndependentFormats.getPixelValueString(this.min, dt, cm) +
                    "; " + "Max" + "=" + LocaleIndependentFormats.getPixelValueString(this.max, dt, cm);
        } // if

        return desc;
    } // getSaveDescription

    /**
     * Updates the given Adler checksum with the area and intensity information.
     *
     * @param adler the checksum to update.
     * @param dt    The data type of the image from which this ROI was derived.
     * @param cm    the complex display mode.
     */
    void updateChecksum(Adler32 adler, final PixelDataType dt, final ComplexMode cm)
    {
        // A null checksum is silently ignored.
        if (adler == null)
            return;

        try
        {
            double dblValue;
            try
            {
                // The area is rounded to the text form it is saved in and then re-read, so the
                // checksum matches what a reloaded file would give rather than the full-precision
                // value.
                dblValue = Double.parseDouble(LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area));
                adler.update(Double.toString(dblValue).getBytes("UTF-8"));
            } // try
            catch (NumberFormatException impossible)
            {
                throw new InternalError("error parsing area from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area) + "; area = " + this.area);
            } // catch

            // Values are fed in the order area, mean, stddev, min, max. Changing the order or the
            // formatting changes every checksum.
            if (this.validIntensityStats)
            {
                try
                {
                    // Uses the same pixel formatting as getSaveDescription, so the checksum tracks
                    // the saved text.
                    dblValue = Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.mean, dt, cm));
                    adler.update(Double.toString(dblValue).getBytes("UTF-8"));
                } // try
                catch (NumberFormatException impossible)
                {
                    throw new InternalError("error parsing mean from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.mean) + "; mean = " + this.mean);
                } // catch

                try
                {
                    dblValue = Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.stddev, dt, cm));
                    adler.update(Double.toString(dblValue).getBytes("UTF-8"));
                } // try
                catch (NumberFormatException impossible)
                {
                    throw new InternalError("error parsing stddev from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.stddev) + "; stddev = " + this.stddev);
                } // catch

                try
                {
                    dblValue = Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.min, dt, cm));
                    adler.update(Double.toString(dblValue).getBytes("UTF-8"));
                } // try
                catch (NumberFormatException impossible)
                {
                    throw new InternalError("error parsing min from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.min) + "; min = " + this.min);
                } // catch

                try
                {
                    dblValue = Double.parseDouble(LocaleIndependentFormats.getPixelValueString(this.max, dt, cm));
                    adler.update(Double.toString(dblValue).getBytes("UTF-8"));
                } // try
                catch (NumberFormatException impossible)
                {
                    throw new InternalError("error parsing max from String " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.max) + "; max = " + this.max);
                } // catch

            } // if
        } // try
        catch (UnsupportedEncodingException uee)
        {
            throw new InternalError(uee.getMessage()); // should never happen for UTF-8 encoding
        } // catch
    } // updateChecksum

    /**
     * Get a description of the ROI statistics, as required.
     *
     * @param includeArea   include ROI area
     * @param includeMean   include ROI mean
     * @param includeStddev include ROI standard deviation
     * @param includeMin    include ROI minimum
     * @param includeMax    include ROI maximum
     * @param includeMedian include ROI median
     * @param dt            The data type of the image from which this ROI was derived.
     * @param cm            the complex display mode.
     */
    public String getWriteDescription(final boolean includeArea, final boolean includeMean, final boolean includeStddev,
				      final boolean includeMin, final boolean includeMax, final boolean includeMedian,
				      final PixelDataType dt, final ComplexMode cm)
    {
        String desc = "";

        // Values are space-separated columns. A column that is not requested is left out rather
        // than left blank.
        if (includeArea)
            desc += LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area) + " ";

        // Without valid intensity statistics, only the area column can appear.
        if (this.validIntensityStats)
        {
            if (includeMean)
                desc += LocaleIndependentFormats.getPixelValueString(this.mean, dt, cm) + " ";
            if (includeStddev)
                desc += LocaleIndependentFormats.getPixelValueString(this.stddev, dt, cm) + " ";
            if (includeMin)
                desc += LocaleIndependentFormats.getPixelValueString(this.min, dt, cm) + " ";
            if (includeMax)
                desc += LocaleIndependentFormats.getPixelValueString(this.max, dt, cm) + " ";
            if (includeMedian)
            {
                try
                {
                    // No stored histogram, for example after clearHisto(), gives "N/A" instead of
                    // an exception.
                    double medianVal = this.getMedian();
                    desc += LocaleIndependentFormats.getPixelValueString(medianVal, dt, cm);
                } // try
                catch (ROIException e)
                {
                    desc += "N/A";
                } // catch
            } // if

            // note that we do not add a space character after the last value
        } // if

        return desc;
    } // getWriteDescription

    /**
     * Pools the statistics of a list of ROIStats into one. Area-weighted mean and stddev come from
     * combining each entry's mean of squares, stddev² + mean². For example, two ROIs of area 1,
     * one with mean 0 and stddev 1 and one with mean 2 and stddev 1, give means of squares 1 and
     * 5, so the pooled mean is 1 and the stddev is sqrt(6/2 − 1) = sqrt(2). Every element must be
     * a ROIStats, or the cast throws ClassCastException.
     */
    public static ROIStats getCumulativeStats(final List list,
					      final PixelDataType dt)
    {
        double totArea = 0.0D;
        double totMeanSquaredArea = 0.0D;
        double totMean = 0.0D;
        double totStddev;
        // Start at the opposite infinities so the first valid entry always replaces them.
        double newMin = +(Double.POSITIVE_INFINITY);
        double newMax = -(Double.POSITIVE_INFINITY);
        Histogram histo = null;
        boolean histoComplete = true;
        boolean validStats = true;

        boolean nullAreas = true;
        if ((list != null) && (list.size() > 0))
        {
            for (Object o : list)
            {
                ROIStats stats = (ROIStats) o;
                // Only a strictly positive area counts. If every area is zero or negative, entries
                // are weighted equally rather than by area.
                if (stats.area > 0)
                {
                    nullAreas = false; // got at least one non-zero area
                    break;
                } // if
            } // for

            double meanSquared;
            for (final Object o : list)
            {
                ROIStats stats = (ROIStats) o;
                // One entry without intensity statistics makes the whole result area-only. That
                // area sums only the entries that did have valid statistics.
                if (!stats.validIntensityStats)
                    validStats = false;
                else
                {
                    /* we can only calculate totals for valid statistics */
                    totArea += stats.area;
                    if (nullAreas) // ROIs have no area
                    {
                        totMean += stats.mean;
                        meanSquared = (stats.stddev * stats.stddev) + (stats.mean * stats.mean);
                        totMeanSquaredArea += meanSquared;
                    } // if
                    else  // ROIs have an area
                    {
                        totMean += (stats.area * stats.mean);
                        // Mean of squares, needed to pool variances across ROIs with different
                        // means.
                        meanSquared = (stats.stddev * stats.stddev) + (stats.mean * stats.mean);
                        totMeanSquaredArea += (stats.area * meanSquared);
                    } // else

                    if (stats.min < newMin) newMin = stats.min;
                    if (stats.max > newMax) newMax = stats.max;
                    // An entry without a histogram discards the histogram gathered so far and any
                    // that follow.
                    if (!histoComplete || stats.histo == null)
                    {
                        histo = null;
                        histoComplete = false;
                    } // if
                    else if (histo == null)
                        histo = new Histogram(stats.histo);
                    else
                        // already got a histogram, so just add the new one to it
                        histo = histo.add(stats.histo, dt); // results in a new Histogram

                } // else
            } // for

            if (validStats)
            {
                if (nullAreas)
                {
                    // Equal weighting. Dividing by list.size() holds because every entry had to be
                    // valid to reach here.
                    double newMean = totMean / (double) list.size();
                    totStddev = Math.sqrt((totMeanSquaredArea / (double) list.size()) - (newMean * newMean));
                    return new ROIStats(totArea, newMean, totStddev, newMin, newMax, histo);
                } // if
                else
                {
                    // Area weighting. totArea is positive here because at least one area was above
                    // zero.
                    double newMean = totMean / totArea;
                    totStddev = Math.sqrt((totMeanSquaredArea / totArea) - (newMean * newMean));
                    return new ROIStats(totArea, newMean, totStddev, newMin, newMax, histo);
                } // else
            } // if
        } // if

        // Also covers a null or empty list, which gives area 0 and invalid intensity statistics.
        return new ROIStats(totArea);

    } // getCumulativeStats

    @Override
    public String toString()
    {
        String s = "ROIStats area = " + LocaleIndependentFormats.SIX_DP_FORMAT.format(this.area);
        // Intensity values are printed at full double precision, unlike the saved and written
        // formats.
        if (validIntensityStats)
            s += " mean=" + this.mean + " stddev=" + this.stddev + " min=" + min + " max=" + max;
        else
            s += " (invalid intensity stats)";

        return s;
    } // toString

} // ROIStats class
