package com.velsavia.filter;

import com.velsavia.image.InvalidImageException;
import com.velsavia.image.PixelDataType;
import com.velsavia.image.ReadableImage;
import com.velsavia.util.CancelledException;
import com.velsavia.util.MonitorWorker;

import javax.swing.JPanel;

/**
 * A filter that changes an image's pixels in place, each output pixel depending on its neighbours.
 * Each filter class also has the statics <code>getName()</code>, <code>getOptionName()</code>,
 * <code>getOptions()</code>, <code>newInstance(CommandLine, ReadableImage)</code> and
 * <code>getSpecifierPanel(String)</code>, which <code>FilterSelection</code> calls by name.
 */
public interface SpatialFilter
{
	/**
	 * Filters an array of image pixels in place.
	 *
	 * @param samples   the pixels, in the array type of dataType.
	 * @param dataType  the data type of the samples.
	 * @param ncols     the number of columns.
	 * @param nrows     the number of rows.
	 * @param nslices   the number of slices.
	 * @param worker    a progress monitor, or <code>null</code>.
	 * @param isVerbose if true, progress is printed to standard out.
	 * @throws CancelledException if the worker was cancelled.
	 */
	void filterInPlace(Object samples, PixelDataType dataType, int ncols, int nrows, int nslices,
					   MonitorWorker worker, boolean isVerbose)
		throws CancelledException;

	/**
	 * A panel on which the user sets a filter's parameters.
	 */
	abstract class SpecifierPanel extends JPanel
	{
		/**
		 * Gets the filter set on the panel.
		 *
		 * @param image the image to be filtered.
		 * @throws InvalidImageException if the filter cannot be applied to the image.
		 */
		public abstract SpatialFilter getFilter(ReadableImage image) throws InvalidImageException;
	} // SpecifierPanel class

} // SpatialFilter interface
