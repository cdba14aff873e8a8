package com.velsavia.dynamic;

import com.velsavia.maths.Correlation;
import com.velsavia.maths.MatrixOps;
import com.velsavia.filter.GaussianBlurFilter;
import com.velsavia.image.InvalidImageException;
import com.velsavia.multisliceimage.MultiSliceImage;
import com.velsavia.multisliceimage.UNC.UNCImage;
import com.velsavia.multisliceimage.UNC.UNCPixFormat;
import com.velsavia.util.CancelledException;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.MonitorWorker;

import java.io.IOException;
import java.util.List;

/**
 * An object for estimating the complete autocorrelation function from the dataset and smoothing it using a spatial Gaussian kernel.
 * <p>
 * The autocorrelation is computed voxel-by-voxel, and the autocorrelations are then <i>tapered</i> with a cosine taper.
 * Finally, each lag of the autocorrelations is considered as a spatial volume, and is smoothed
 * using a Gaussian kernel.
 *
 */
public class AutoCorrelationEstimate
{
   /**
    * The maximum length of the taper applied to the autocorrelations.
    */
   private static final int MAX_TAPER_LAG = 15;

   /**
    * Used to write a "." to the console each time the progress multiplied by PROGRESS_STEP is a multiple of 100.
    */
   private static final int PROGRESS_STEP = 20;
   private final int depth;
   private final int height;
   private final int width;
   private final float pixelXSize;
   private final float pixelYSize;
   private final float pixelZSize;

   /**
    * Estimated autocorrelations.
    */
   private final float autoCorrelations[/*spatial index*/][/*lag*/];

   /**
    * The taper weighting to taper the autocorrelations to force them to decay monotonically to zero.
    */
   private final double taperWeights[];

   /**
    * Computes and smooths the autocorrelations.
    *
    * @param timeSeries   the time series data.
    * @param depth        the number of z slices in a time series volume.
    * @param height       the number of y slices in a time series volume.
    * @param width        the number of x slices in a time series volume.
    * @param pixelXSize   the pixel x size.
    * @param pixelYSize   the pixel y size.
    * @param pixelZSize   the pixel z size.
    * @param monitor      the MonitorWorker to display progress on, or null if none.
    * @param showProgress true to show computation progress on the STDOUT.
    * @throws CancelledException if the user cancels the operation.
    */
   public AutoCorrelationEstimate(final float[][] timeSeries,
                                  final int depth,
                                  final int height,
                                  final int width,
                                  final float pixelXSize,
                                  final float pixelYSize,
                                  final float pixelZSize,
                                  final MonitorWorker monitor,
                                  final boolean showProgress)
           throws CancelledException
   {
      // Keeps the volume dimensions and voxel sizes so the spatial smoothing step can rebuild each
      // lag as a 3-D image.
      this.depth = depth;
      this.height = height;
      this.width = width;
      this.pixelXSize = pixelXSize;
      this.pixelYSize = pixelYSize;
      this.pixelZSize = pixelZSize;

      // One row per voxel. The per-voxel loop fills each row, and the blur then overwrites every
      // entry with its smoothed value, one lag at a time.
      this.autoCorrelations = new float[timeSeries.length][];

      // determine the cosine taper.
      int taperLength = AutoCorrelationEstimate.MAX_TAPER_LAG;
      // timeSeries[0].length is taken as the series length for every voxel, so at least one voxel
      // row is required. The taper length is min(15, series length).
      if (taperLength > timeSeries[0].length)
         taperLength = timeSeries[0].length;
      this.taperWeights = new double[taperLength];
      // Half-cosine weights starting at 1.0 and falling towards 0. With taperLength = 4 they are
      // 1.0, 0.854, 0.5, 0.146.
      for (int taperIndex = 0; taperIndex < taperLength; taperIndex++)
         this.taperWeights[taperIndex] = 0.5 * (1.0 + StrictMath.cos(Math.PI * taperIndex / (double) taperLength));

      // use as many lags as we are tapering, but not more than half the time series.
      int nLags = taperLength - 1;
      // With 20 time points the taper length is 15, so nLags starts at 14 and is capped at 20 / 2
      // = 10.
      if (nLags > timeSeries[0].length / 2)
         nLags = timeSeries[0].length / 2;

      int prevProgress = 0;
      try
      { // compute the autocorrelations per voxel
         for (int i = 0; i < timeSeries.length; i++)
         {  // update the progress display
            // The per-voxel pass fills progress 0 to 49; the blur pass continues from 50.
            int progress = (int) (100.0f * (float) i / (float) timeSeries.length / 2.0f);
            if (progress != prevProgress)
            {
               prevProgress = progress;
               if (monitor != null)
                  monitor.checkCancelled(Integer.valueOf(prevProgress));
               // A dot is printed only when the progress value changes to a multiple of 5, because
               // 5 * PROGRESS_STEP = 100.
               if (showProgress && ((prevProgress * PROGRESS_STEP) % 100 == 0))
                  System.out.print(".");
            }
            // compute the autocorrelations
            this.autoCorrelations[i] = Correlation.autoCorrelation(timeSeries[i],
                                                                   nLags,
                                                                   true);
            // apply the taper
            this.applyTaper(this.autoCorrelations[i]);
         }
         // now smooth the autocorrelations in space
         this.blurAutoCorrelations(monitor, showProgress);
      }
      finally
      {
         // In a finally block, so " done." is printed even when the user cancels or an exception
         // is thrown.
         if (showProgress)
            System.out.println(" done.");
      }

   } // AutoCorrelationEstimate()

   /**
    * Apply the taper weights to this autocorrelation.
    *
    * @param autoCorrelation the autocorrelation to taper, as a float array.
    */
   private void applyTaper(final float[] autoCorrelation)
   {
      for (int i = 0; i < autoCorrelation.length; i++)
      {
         // Lags at or beyond the taper length are set to zero rather than left untapered.
         if (i < this.taperWeights.length)
            autoCorrelation[i] = (float) (this.taperWeights[i] * autoCorrelation[i]);
         else // set it to 0
            autoCorrelation[i] = 0.0f;
      }
   } // applyTaper()


   private void blurAutoCorrelations(final MonitorWorker monitor,
                                     final boolean showProgress)
      throws CancelledException
   {
      final int totalNVolumes = this.autoCorrelations.length;
      // Starts at 50 to continue the progress scale from the per-voxel pass.
      int prevProgress = 50;
      try
      {
         // One volume is reused for every lag. It is refilled, filtered in place and read back
         // before the next lag starts.
         MultiSliceImage smoothAutoCorrelationsVolume = new UNCImage(UNCPixFormat.REAL,
                                                                     3,
                                                                     new int[]{this.width,
                                                                               this.height,
                                                                               this.depth});
         smoothAutoCorrelationsVolume.setPixelXSize(this.pixelXSize);
         smoothAutoCorrelationsVolume.setPixelYSize(this.pixelYSize);
         smoothAutoCorrelationsVolume.setPixelZSize(this.pixelZSize);
         // The smallest of the three voxel sizes is used for all three kernel dimensions, so the
         // smoothing has the same size in each direction.
         float filterSize = this.pixelXSize;
         if (this.pixelYSize < filterSize)
            filterSize = this.pixelYSize;
         if (this.pixelZSize < filterSize)
            filterSize = this.pixelZSize;
         GaussianBlurFilter blurFilter = GaussianBlurFilter.newInstance(smoothAutoCorrelationsVolume,
                                                                        new float[]{filterSize, filterSize, filterSize});
         // The lag count comes from voxel 0; every voxel row is assumed to have the same length.
         for (int lagIndex = 0; lagIndex < this.autoCorrelations[0].length; lagIndex++)
         {
            for (int x = 0; x < this.width; x++)
            {
               // Voxel (x, y, z) is at x*depth*height + y*depth + z, with z fastest. With depth 4
               // and height 3, (1, 2, 3) maps to 12 + 8 + 3 = 23.
               int xOffset = x * this.depth * this.height;
               for (int y = 0; y < this.height; y++)
               {
                  int xyOffset = xOffset + y * this.depth;
                  // Progress grows from 50 as both the lag index and the position within the lag
                  // increase.
                  int progress = 50 + (int) ((float) (lagIndex * totalNVolumes + xyOffset) * 100.0f / (float) totalNVolumes / (float) this.taperWeights.length / 2.0f);
                  if (progress != prevProgress)
                  {
                     prevProgress = progress;
                     if (monitor != null)
                        monitor.checkCancelled(Integer.valueOf(prevProgress));
                     if (showProgress && ((prevProgress * PROGRESS_STEP) % 100 == 0))
                        System.out.print(".");
                  }
                  for (int z = 0; z < this.depth; z++)
                  {
                     smoothAutoCorrelationsVolume.putPix(this.autoCorrelations[xyOffset + z][lagIndex],
                                                         new int[]{x, y, z});
                  }
               } // for y...
            } // for x...
            // do the blurring
            blurFilter.filterInPlace(smoothAutoCorrelationsVolume,
                                     null, // no monitor
                                     false); // no progress report

            // save smoothed volume back in the autocorrelations array
            for (int x = 0; x < this.width; x++)
            {
               // Reads the filtered values back with the same index layout used when filling the
               // volume.
               int xOffset = x * this.depth * this.height;
               for (int y = 0; y < this.height; y++)
               {
                  int xyOffset = xOffset + y * this.depth;
                  for (int z = 0; z < this.depth; z++)
                  {
                     this.autoCorrelations[xyOffset + z][lagIndex] = (Float) smoothAutoCorrelationsVolume.getPix(new int[]{x, y, z});
                  }
               } // for y...
            } // for x...
         } // for lags

      } // try
      catch (InvalidImageException e)
      {
         // These exceptions are rethrown as InternalError, so callers see only CancelledException.
         throw new InternalError(e.getMessage());
      } // catch (InvalidImageException )
      catch (InvalidArgumentException e)
      {
         throw new InternalError(e.getMessage());
      } // catch (InvalidArgumentException )
      catch (IOException e)
      {
         throw new InternalError(e.getMessage());
      }

   } // blurAutoCorrelations


   /**
    * Compute contrast variances, based on these autocorrelations.
    *
    * @param contrasts              the contrasts for which the variances are required.
    * @param x                      the x index of the voxel.
    * @param y                      the y index of the voxel.
    * @param z                      the z index of the voxel.
    * @param Xmatrix                the design matrix.
    * @param robustnessWeightMatrix the GLM fit's weight matrix.
    * @param XtXinv                 the inverse of X.T * W * X.
    * @param df                     the degrees of freedom for the data.
    * @return the contrast variances as a <tt>float[]</tt>.
    */
   public float[] getVarContrasts(final List contrasts,
                                  final int x,
                                  final int y,
                                  final int z,
                                  final float Xmatrix[][],
                                  final float robustnessWeightMatrix[][],
                                  final float[][] XtXinv,
                                  final double df)
   {
      // firstly, create the autocorrelation matrix
      float autoCorrelation[] = this.autoCorrelations[x * this.depth * this.height + y * this.depth + z];

      // Toeplitz matrix: entry (i, j) is the tapered autocorrelation at lag |i - j|. Its size is
      // the column count of Xmatrix.
      float autocorrelationMatrix[][] = new float[Xmatrix[0].length]
              [Xmatrix[0].length];
      for (int i = 0; i < autocorrelationMatrix.length; i++)
      {
         for (int j = 0; j < autocorrelationMatrix.length; j++)
         {
            int modulus = i - j;
            if (modulus < 0)
               modulus *= -1;
            // Lags at or beyond the autocorrelation length keep the array's initial value of zero.
            if (modulus < autoCorrelation.length)
               autocorrelationMatrix[i][j] = autoCorrelation[modulus];
         } // for j..
      } // for i...

      // now compute the effective variances of the contrasts
      int nContrasts = contrasts.size();
      float contrastXXCV[][] = new float[Xmatrix.length][1]; // column vector
      float contrastXXC[][] = new float[1][Xmatrix.length]; // row vector
      // Computed once and shared by all contrasts. Each variance is then c' * (X * V * W) * c for
      // contrast weights c.
      float tempMatrixXXC[][] = MatrixOps.multiply(Xmatrix,
                                                   MatrixOps.multiply(autocorrelationMatrix,
                                                                      robustnessWeightMatrix));

      float unScaledContrastVariances[] = new float[nContrasts];
      for (int i = 0; i < nContrasts; i++)
      {
         float contrastValues[] = ((GLMContrastVector) contrasts.get(i)).getWeights();
         // The two contrast vectors are freshly zeroed for each contrast. A contrast with fewer than
         // Xmatrix.length weights has zeros in the tail.
         contrastXXCV = new float[Xmatrix.length][1];
         contrastXXC = new float[1][Xmatrix.length];
         for (int j = 0; j < contrastValues.length; j++)
         {
            contrastXXCV[j][0] = contrastValues[j];
            contrastXXC[0][j] = contrastValues[j];
         } // for j...
         // now we can compute the unscaled contrast variance
         unScaledContrastVariances[i] = MatrixOps.multiply(contrastXXC,
                                                           MatrixOps.multiply(tempMatrixXXC, contrastXXCV))[0][0];
      } // for i...

      // get the variance scaling factor
      float varianceScaling = (float) (df / MatrixOps.trace(MatrixOps.multiply(XtXinv,
                                                                              autocorrelationMatrix)));

      // Each variance is scaled by df / trace(XtXinv * V). A zero trace makes the scale, and every
      // variance, infinite.
      float[] varContrasts = new float[nContrasts];
      for (int i = 0; i < varContrasts.length; i++)
         varContrasts[i] = unScaledContrastVariances[i] * varianceScaling;

      return varContrasts;
   } // getVarContrasts()


} // AutoCorrelationEstimate
