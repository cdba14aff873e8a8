/*
 * Masker checks for a license, then either masks an image from command-line arguments or opens a
 * MaskerWindow and waits for it to close. In command-line mode, parseArguments fills the masking
 * settings and opens the input image. The mask file is then read as ROIs sized to that image, and
 * if that fails it is read as an image. A MaskingWorker receives either the ROIs or the mask image
 * and does the masking, and its result becomes the process exit status. Options are built once in
 * the static block and shared by parsing and printHelp.
 */
package com.velsavia.apps.mask;

import com.velsavia.image.ImageUtils;
import com.velsavia.image.InvalidImageException;
import com.velsavia.image.ParameterNotSetException;
import com.velsavia.image.ReadableImage;
import com.velsavia.license.License;
import com.velsavia.multisliceimage.roi.CombineMode;
import com.velsavia.multisliceimage.roi.MaskAction;
import com.velsavia.multisliceimage.roi.MaskMode;
import com.velsavia.multisliceimage.roi.ROI;
import com.velsavia.platform.ExitStatus;
import com.velsavia.platform.MessageType;
import com.velsavia.util.Build;
import com.velsavia.util.CommonOptions;
import com.velsavia.util.InvalidArgumentException;
import com.velsavia.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.OptionGroup;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.UnrecognizedOptionException;

/*
 * Class to mask image using an image or an ROI file. Can work with a GUI or from the command line.
 */
public class Masker
{

	// constants

	public static final String APP_NAME = "Masker";

  /**
   * The name of the product that this class is a part of.
   */
	private static final String PRODUCT_NAME = "JimTools";

	// member data

	private double backgroundValue = 0.0D;
	/**
	 * Default is XOR, replaced by UNION for -u or INTERSECTION for -t; the usage text says this
	 * setting only matters when the mask is an ROI file.
	 */
	private CombineMode combineMode = CombineMode.XOR;
	/**
	 * Default is hard masking of the outside; -i, -I and -O select the other three actions, and
	 * there is no switch for this default.
	 */
	private MaskAction maskAction = MaskAction.MASK_OUTSIDE;
	/**
	 * Default is HALF; -m replaces it with the mode that MaskMode.getInstance returns for the
	 * given text.
	 */
	private MaskMode maskMode = MaskMode.HALF;
	private boolean verbose = false;
	/**
	 * Stays null until parseArguments opens the first positional argument; the ROI branch of the
	 * constructor reads its pixel sizes and dimensions.
	 */
	private ReadableImage inputImage = null;
	private String outputFileName = null;
	private String maskFileName = null;

	// Switches for options
  private static final Option unionOption;
  private static final Option intersectionOption;
  private static final Option backgroundOption;
  private static final Option insideOption;
  private static final Option insideSoftOption;
  private static final Option outsideSoftOption;
  /**
   * Its description is not set through OptionBuilder but later in the static block, from the
   * MaskMode values.
   */
  public static final Option maskModeOption;
  private static final Options options;
  private static final OptionGroup combineModeGroup;
  private static final OptionGroup maskActionGroup;


	/**
	 * OptionBuilder keeps its settings in static state until create is called, so each option's
	 * builder calls must stay together and end with create before the next option begins.
	 */
	static
	{
		// initialize the Options
	  OptionBuilder.hasArg(false);
	  OptionBuilder.withDescription("Combines ROIs by union, rather than the default XOR. (Only effective when masking" +
		  " using an ROI file - ignored when masking using an image).");
		OptionBuilder.withLongOpt("union");
		unionOption = OptionBuilder.create("u");

	  OptionBuilder.hasArg(false);
	  OptionBuilder.withDescription("Combines ROIs by inTersection, rather than the default XOR. (Only effective when masking" +
		  " using ROIs - ignored when masking using an image).");
		OptionBuilder.withLongOpt("intersection");
		intersectionOption = OptionBuilder.create("t");

	  OptionBuilder.hasArg(true);
	  OptionBuilder.withDescription("Sets the pixel intensity value for the background pixels to <number>. " +
		  "Pixels that are in the background are set to this intensity. Default is zero.");
		OptionBuilder.withArgName("number");
		OptionBuilder.withLongOpt("background");
		backgroundOption = OptionBuilder.create("b");

	  OptionBuilder.hasArg(false);
	  OptionBuilder.withDescription("Sets the region inside the mask to the background, rather than the default" +
		  " which is to set the region outside the mask to the background.");
		OptionBuilder.withLongOpt("inside");
		insideOption = OptionBuilder.create("i");

	  OptionBuilder.hasArg(false);
	  OptionBuilder.withDescription("Soft inside masking - pixels that are on the border of ROIs are soft masked." +
		  " (Only effective for masking using ROIs - ignored when masking using an image).");
		OptionBuilder.withLongOpt("inside-soft");
		insideSoftOption = OptionBuilder.create("I");

	  OptionBuilder.hasArg(false);
	  OptionBuilder.withDescription("Soft outside masking - pixels that are on the border of ROIs are soft masked." +
		  " (Only effective for masking using ROIs - ignored when masking using an image).");
		OptionBuilder.withLongOpt("outside-soft");
		outsideSoftOption = OptionBuilder.create("O");
		
	  OptionBuilder.hasArg(true);
		OptionBuilder.withLongOpt("mask-mode");
		OptionBuilder.withArgName("mode");
		OptionBuilder.withType(""); // the type of mode is irrelevant, as it has to be parsed as a String anyway.
		maskModeOption = OptionBuilder.create("m");

		options = new Options();
		combineModeGroup = new OptionGroup();
		maskActionGroup = new OptionGroup();
		options.addOption(CommonOptions.HELP);
		options.addOption(CommonOptions.VERSION);
		options.addOption(CommonOptions.VERBOSE);

		options.addOption(unionOption);
		options.addOption(intersectionOption);
		options.addOption(backgroundOption);
		options.addOption(insideOption);
		options.addOption(insideSoftOption);
		options.addOption(outsideSoftOption);

		// dynamically construct the description of the mask mode option
		StringBuilder maskModeOptionDescription = new StringBuilder("Sets the masking mode. The mode may be one of: ");
		// The description is built from MaskMode.values(), so it lists every mode by its
		// lower-cased name together with its tooltip text.
		for (MaskMode mode : MaskMode.values())
			maskModeOptionDescription.append("\"" + mode.name().toLowerCase() + "\" (pixels that are " +
				mode.getToolTipString() + " ROIs are defined to be inside the mask) ");
		maskModeOptionDescription.append(".");
		maskModeOptionDescription.append(" (Only effective for hard masking using ROIs - ignored when masking using an image or when soft masking).");
		maskModeOption.setDescription(maskModeOptionDescription.toString());
		options.addOption(maskModeOption);

		// An OptionGroup allows at most one of its options on a command line, so giving both -u
		// and -t makes parse fail with a ParseException, which is handled in parseArguments.
		combineModeGroup.addOption(unionOption);
		combineModeGroup.addOption(intersectionOption);

		// Only one of -i, -I and -O may be given, so each command line sets the mask action at
		// most once.
		maskActionGroup.addOption(insideOption);
		maskActionGroup.addOption(insideSoftOption);
		maskActionGroup.addOption(outsideSoftOption);

		// The groups are added after their options were added one by one; Options.addOptionGroup
		// also registers each option of the group.
		options.addOptionGroup(combineModeGroup);
		options.addOptionGroup(maskActionGroup);
	}

	/**
	 * Production constructor.
	 *
	 * @param argv Command line arguments.
	 */
	private Masker(final String[] argv)
	{
		// The license is obtained first, and a null result ends the process with NO_LICENSE before
		// any other work starts.
		final License license = License.obtain(PRODUCT_NAME, Build.getMajorVersion());
		if (license == null)
			System.exit(ExitStatus.NO_LICENSE.getStatus());

		// The application is registered before the isCommandLineMode check below.
		MessageType.registerApplication(APP_NAME, license);

		// check for duplicate options in the Options before we
		// attempt to parse the arguments

		CommonOptions.checkForDuplicateOptions(options);

  	  // The command-line branch ends in System.exit on every path, so the final exit at the end of
  	  // the constructor is reached only from the window branch.
  	  if (MessageType.isCommandLineMode())
  	  {
    		// following call may terminate the application
    		this.parseArguments(argv);

        // first, try to open the mask as a set of ROIs
  	    ReadableImage maskImage = null;
  	    List<ROI> rois = null;
  	    String roiErrorMessage = "";
  	    try
  	    {
  	      // The ROI file is read using the input image's pixel sizes and its column and row
  	      // counts. A ParameterNotSetException raised here or by getROIs is caught below, and the
  	      // mask is then tried as an image.
  	      Float pixSizeX = this.inputImage.getPixelXSize();
  	      Float pixSizeY = this.inputImage.getPixelYSize();
  	      Integer nCols = this.inputImage.getNCols();
  	      Integer nRows = this.inputImage.getNRows();
  	      rois = ROI.getROIs(new File(this.maskFileName), pixSizeX, pixSizeY, nCols, nRows);
        }
  	    // if it fails, try to open it as an image
        catch (ParameterNotSetException e)
        {
          // The ROI error message is kept so that, if the image attempt also fails, both errors
          // can be reported.
          roiErrorMessage = e.getMessage();
        }
        catch (IOException e)
        {
          roiErrorMessage = e.getMessage();
        }
  	    // rois is still null when either exception was caught, and also when getROIs itself
  	    // returns null.
  	    if (rois == null)
        {
          try
          {
            maskImage = ImageUtils.getReadableImage(this.maskFileName);
          }
          catch (InvalidImageException e2)
          {
            // Both failure reasons are printed before the process exits with IMAGE_OPEN_ERROR.
            System.err.println(APP_NAME + ": ERROR: could not open mask file as an ROI file, error message was: " +
            roiErrorMessage + ".");
            System.err.println(APP_NAME + ": ERROR: could not open mask file as an image, error message was: " +
            e2.getMessage() + ".");
            System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
          }
        }

        // When rois is non-null, maskImage is still null; otherwise maskImage holds the image
        // opened above. The worker receives both, plus the mask file name.
        MaskingWorker worker = null;
        // now instantiates a thread that masks the image in the background
        try
        {
          worker = new MaskingWorker(this.inputImage,
                                     maskImage,
                                     rois,
                                     this.maskFileName,
                                     this.backgroundValue,
                                     this.combineMode,
                                     this.maskAction,
                                     this.maskMode,
                                     this.outputFileName,
                                     this.verbose);
        }
        catch (InvalidArgumentException e)
        {
          // The constructor's InvalidArgumentException and IOException end the process with
          // different statuses, so worker is never null past this try.
          System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
          System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
        }
        catch (IOException e)
        {
          System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + ".");
          System.exit(ExitStatus.IO_ERROR.getStatus());
        }
        // start the background thread and wait for the result
        worker.execute();
        ExitStatus exitStatus;
        try
        {
          // The worker's result is cast to ExitStatus and becomes the exit status, after any error
          // message the worker stored is printed.
          exitStatus = (ExitStatus) worker.get();
          if (worker.errorMessage != null)
            System.err.println(APP_NAME + ": ERROR: " + worker.errorMessage + '.');
          System.exit(exitStatus.getStatus());
        }
        catch (InterruptedException | CancellationException e)
        {
          // An interrupted wait or a cancelled worker both end with CANCELLED_BY_USER.
          System.exit(ExitStatus.CANCELLED_BY_USER.getStatus());
        }
        catch (ExecutionException e)
        {
          // An ExecutionException prints its message and stack trace and exits with
          // INTERNAL_ERROR.
          System.err.println(APP_NAME + ": ERROR: " + e.getMessage() + '.');
          e.printStackTrace();
          System.exit(ExitStatus.INTERNAL_ERROR.getStatus());
        }
      }
      else // we're not running from the command-line
      {
        // The user.dir property is changed only when the preferred startup directory exists and is
        // a directory; otherwise it keeps its value.
        File startDir = Util.getPreferredStartupDirectory();

        if ((startDir != null) && startDir.exists() && startDir.isDirectory())
          System.setProperty("user.dir", startDir.getPath()); // set current directory

        MaskerWindow window = new MaskerWindow();

        window.setVisible(true);

        // This thread checks the window's quitMe flag every 100 ms. An interrupt is ignored and
        // the loop keeps polling, so only quitMe ends it.
        while (!window.quitMe)
        {
          try
          {
            Thread.sleep(100);
          }
          catch (InterruptedException e2)
          {
          }
        }
      }
		System.exit(ExitStatus.NORMAL.getStatus());
	}

	/**
	 * Parse and check the command-line arguments.
	 *
	 * @param argv the command-line arguments.
	 */
	private void parseArguments(String argv[])
	{
		// All options are matched against the shared static Options; arguments that are not
		// options are returned by getArgs.
		CommandLineParser parser = new GnuParser();

		try
		{
			CommandLine line = parser.parse(options, argv);

			// Help and version are checked before anything else and exit at once, so they work
			// without the three file arguments.
			if (line.hasOption(CommonOptions.HELP.getOpt()))
			{
				CommonOptions.printUsage(APP_NAME,
																 options,
																 "inputImage mask outputImage");
				System.exit(ExitStatus.HELP_REQUESTED.getStatus());
			}
			if (line.hasOption(CommonOptions.VERSION.getOpt()))
			{
				Build.printVersion();
				System.exit(ExitStatus.NORMAL.getStatus());
			}

			if (line.hasOption(CommonOptions.VERBOSE.getOpt()))
				this.verbose = true;

			// user may have specified combination mode option
			if (line.hasOption(unionOption.getOpt()))
				this.combineMode = CombineMode.UNION;
			// The combine-mode group makes -u with -t a parse error, so at most one of these two
			// assignments runs.
			if (line.hasOption(intersectionOption.getOpt()))
				this.combineMode = CombineMode.INTERSECTION;

			// user may have specified masking action
			if (line.hasOption(insideOption.getOpt()))
				this.maskAction = MaskAction.MASK_INSIDE;
			if (line.hasOption(insideSoftOption.getOpt()))
				this.maskAction = MaskAction.MASK_INSIDE_SOFT;
			if (line.hasOption(outsideSoftOption.getOpt()))
				this.maskAction = MaskAction.MASK_OUTSIDE_SOFT;
			
			// user may have specified masking mode
			if (line.hasOption(maskModeOption.getOpt()))
			{
				String maskModeString = line.getOptionValue(maskModeOption.getOpt());
				try
				{
					// The text after -m is converted by MaskMode.getInstance; an
					// InvalidArgumentException prints the rejected text and exits with
					// INVALID_ARGUMENT.
					this.maskMode = MaskMode.getInstance(maskModeString);
				}
				catch (InvalidArgumentException e)
				{
					System.err.println(APP_NAME + ": ERROR: mask mode: " + maskModeString + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// user may have specified background value
			if (line.hasOption(backgroundOption.getOpt()))
			{
				String backgroundValueString = line.getOptionValue(backgroundOption.getOpt());
				try
				{
					// Double.valueOf accepts forms such as "-b 100" giving 100.0 or "-b 1e3"
					// giving 1000.0; text such as "abc" throws NumberFormatException and exits
					// with INVALID_ARGUMENT.
					this.backgroundValue = Double.valueOf(backgroundValueString);
				}
				catch (NumberFormatException e)
				{
					System.err.println(APP_NAME + ": ERROR: bad background value: " + backgroundValueString + ".");
					System.exit(ExitStatus.INVALID_ARGUMENT.getStatus());
				}
			}

			// get file names, if specified
			String[] args = line.getArgs();
			// There must be exactly three positional arguments: input image, mask, output image.
			// For example, "in.tif mask.roi" gives two and exits with NOT_ENOUGH_ARGUMENTS, and a
			// fourth name exits with TOO_MANY_ARGUMENTS.
			if (args == null || args.length < 3)
			{
				System.out.println(APP_NAME + ": ERROR: not enough arguments.");
				printHelp();
				System.exit(ExitStatus.NOT_ENOUGH_ARGUMENTS.getStatus());
			}
			if (args.length > 3)
			{
				System.out.println(APP_NAME + ": ERROR: too many arguments.");
				printHelp();
				System.exit(ExitStatus.TOO_MANY_ARGUMENTS.getStatus());
			}

			// all argument counts OK - get the images
			this.inputImage = null;
			try
			{
				// Only the input is opened here; the mask is stored as a name because the
				// constructor decides later whether it is an ROI file or an image.
				this.inputImage = ImageUtils.getReadableImage(args[0]);
			}
			catch (InvalidImageException e)
			{
				System.err.println(APP_NAME + ": ERROR: opening input file: " + e.getMessage() + ".");
				System.exit(ExitStatus.IMAGE_OPEN_ERROR.getStatus());
			}

			// The mask and output names are stored without checking that the files exist.
			this.maskFileName = args[1];

			this.outputFileName = args[2];
		}
		catch (UnrecognizedOptionException e)
		{
			// UnrecognizedOptionException extends ParseException, so it is caught before the
			// general case; both print the message and help and exit with UNRECOGNIZED_ARGUMENT.
			System.err.println(e.getMessage());
			printHelp();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
		catch (ParseException e)
		{
			System.err.println(e.getMessage());
			printHelp();
			System.exit(ExitStatus.UNRECOGNIZED_ARGUMENT.getStatus());
		}
	}


	/**
	 * Print help for this application.
	 */
	static void printHelp()
	{
		// The same usage call as the help option, followed by lines that explain how image masks
		// and ROI masks are applied.
		CommonOptions.printUsage(APP_NAME,
																 options,
																 "inputImage mask outputImage");
		System.out.println("Mask can either be the name of an image, or of an ROI file.");
		System.out.println("When using an image as a mask, zero-intensity pixels in the mask image");
		System.out.println("are set to the background intensity in the output image.");
		System.out.println("When using an ROI file as a mask, ROIs in each slice are combined using");
		System.out.println("a combination operation (XOR, Union or Intersection; default: XOR), and");
		System.out.println("and the resulting shape is used as a mask.");
	}



	/**
	 * Main entry-point for the application.
	 */
	public static void main(final String[] argv)
	{
		// All work happens in the constructor, which always ends the process with System.exit.
		new Masker(argv);
	}
}
