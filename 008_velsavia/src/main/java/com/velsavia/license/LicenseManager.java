package com.velsavia.license;

import com.velsavia.platform.Os;
import com.velsavia.platform.Platform;
import com.velsavia.util.JTextAreaOutputStream;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Reads and validates license files.
 * <p>
 * A license file is searched for at the location given by the system property
 * {@value #LICENSE_FILENAME_PROPERTY}, in the user's home directory, and next to each
 * class path entry. A valid license line has the form:
 * <pre>
 *     FEATURE program version dd-MMM-yyyy key HOSTID hostid ISSUER issuer [MAXUSERS n]
 * </pre>
 * If no Node-Locked license can be found, a floating license from a license server may be tried.
 */

public class LicenseManager
{
  /**
   * System property to examine to find if license debugging is enabled. Debugging is enabled
   * unless the property is unset or "false".
   */
  public static final String LICENSE_DEBUG_PROPERTY = "license.debug";

  /**
   * System property giving the path of the license file.
   */
  public static final String LICENSE_FILENAME_PROPERTY = "license.filename";

  /**
   * The name of the license file. The program will look for it in various places.
   */
  public static final String LICENSE_FILE_NAME = "license.txt";

  /**
   * Path of the preferences node that we will read/write.
   */
  static final String PREFS_NODE_PATH = "/com/velsavia/apps/jim";

  /**
   * Preferences key under which the time of the last run is stored.
   */
  private static final String CAL_MIN_KEY = "calMin";

  /**
   * Keyword used in the license file to indicate a Feature line.
   */
  static final String FEATURE_KEYWORD = "FEATURE";
  static final String HOSTID_KEYWORD = "HOSTID";
  static final String ISSUER_KEYWORD = "ISSUER";
  static final String MAX_USERS_KEYWORD = "MAXUSERS";

  /**
   * The name of software package.
   */
  private final String programName;

  /**
   * The version number of the software package.
   */
  private final String version;

  private static final SimpleDateFormat dateFormat =
          (SimpleDateFormat) DateFormat.getDateInstance( DateFormat.SHORT, Locale.US );
  static
  {
    dateFormat.applyPattern( "dd-MMM-yyyy" );
  }

  /**
   * The style of date format for license expiry dates.
   */
  static final int DATE_STYLE = java.text.DateFormat.SHORT;

  /**
   * The last date of validity of this license.
   */
  private final Date expiryDate;

  /**
   * The node for which the license is valid.
   */
  private final String hostId;

  /**
   * Not positive for a Node-Locked license. Otherwise this is the maximum number of users for the floating license.
   */
  private final int maxUsers;

  /**
   * Time of the previous run: if we try to run the program with a clock set more than a day
   * further back than this, then we consider the license invalid.
   */
  private static long calibrationTime = ( new java.util.Date() ).getTime();

  /*
   * Static initializer: loads the time of the previous run and records the current time.
   */
  static
  {
    final Preferences prefs = Preferences.userRoot().node( LicenseManager.PREFS_NODE_PATH );
    calibrationTime = prefs.getLong( LicenseManager.CAL_MIN_KEY,
                                     ( new java.util.Date() ).getTime() );
    prefs.putLong( LicenseManager.CAL_MIN_KEY, ( new java.util.Date() ).getTime() );
  }


  /**
   * Obtains a license for the given software package and version number.
   *
   * @param programName the name of the software package.
   * @param version     the version of the software package.
   * @return the license, or <code>null</code> if none could be obtained.
   */
  public static LicenseManager obtain( final String programName,
                                       final String version
  )
  {
    return obtainLicense( programName, version, false, System.out, System.out );
  } // obtain


  /**
   * Obtains either a Node-Locked license or a floating license for the given software package and version number.
   *
   * @param programName     the name of the software package.
   * @param version         the version of the software package.
   * @param serverRequested if true, then only floating (server) licenses are accepted from license files.
   *                        If false, then only node-locked licenses are accepted from license files.
   * @return the requested license, or <code>null</code> if none could be obtained.
   */
  public static LicenseManager obtain( final String programName,
                                       final String version,
                                       final boolean serverRequested
  )
  {
    return obtainLicense( programName, version, serverRequested, System.out, System.out );
  } // obtain


  /**
   * Obtains a license for the given software package and version number.
   *
   * @param programName     the name of the software package.
   * @param version         the version of the software package.
   * @param serverRequested if true, then only floating (server) licenses are accepted from license files.
   * @param debugStream     a stream for debugging messages.
   * @param errStream       a PrintStream to which the final error message will be written,
   *                        or <code>null</code> if messages are not required.
   * @return the requested license, or <code>null</code> if none could be obtained.
   */
  private static LicenseManager obtainLicense( final String programName,
                                               final String version,
                                               final boolean serverRequested,
                                               final PrintStream debugStream,
                                               final PrintStream errStream
  )
  {
    final boolean debug = isDebugEnabled();
    String errMsgPrefix = "";
    List<String> hostIds;

    try
    {
      if ( debug )
        debugStream.println( "License debug: this JVM is running under " + Os.getJvmDescription() );

      String errMsg = ( "License denied for " + programName + " v. " + version + "." ) + Platform.NEWLINE;
      try
      {
        hostIds = Platform.getHostIds();
      }
      catch ( final IOException e )
      {
        if ( debug )
          debugStream.println( "License debug: Platform.getHostIDs() threw IOException: " + e.getMessage() );

        errMsg = errMsg + "Could not determine this computer's Host ID: " + e.getMessage() + Platform.NEWLINE +
                 "Please contact support@vendor.example for assistance.";
        throw new LicenseException( errMsg );
      }

      if ( hostIds.size() == 1 )
        errMsg = errMsg + "This computer's Host ID is \"" + hostIds.get( 0 ) + "\"" + Platform.NEWLINE +
                 "Please e-mail this to license@vendor.example to receive a license file." + Platform.NEWLINE;
      else
      {
        errMsg = errMsg + "This computer's Host IDs are:" + Platform.NEWLINE;
        for ( final String hostId : hostIds )
          errMsg = errMsg + "      \"" + hostId + "\"" + Platform.NEWLINE;

        errMsg = errMsg + "Please e-mail one of these to license@vendor.example to receive a license file." +
                 Platform.NEWLINE +
                 "You have multiple ethernet adapters. Please do not send the MAC address" + Platform.NEWLINE +
                 "of a REMOVABLE adapter (e.g. a USB/PCMCIA wired or wireless adapter)." + Platform.NEWLINE +
                 "If you do, and later remove the adapter, then Jim will stop working." +
                 Platform.NEWLINE +
                 "Please choose a permanent network adapter. To find out which MAC" + Platform.NEWLINE +
                 "address corresponds to each adapter, please do the following." + Platform.NEWLINE +
                 Platform.getAdapterHelp() + Platform.NEWLINE;
      }

      if ( ( new java.util.Date() ).getTime() + 86400000L < LicenseManager.calibrationTime )
      {
        if ( debug )
          debugStream.println( "License debug: license has expired." );

        errMsg = errMsg + "License has expired.";
        throw new LicenseException( errMsg );
      }

      // try to find a system property with the name of the license file
      errMsg = errMsg + "No license was found." + Platform.NEWLINE + Platform.NEWLINE +
               "These are the places I looked for a valid license, " +
               "with their respective error messages:" + Platform.NEWLINE;

      final String filename1 = System.getProperty( LICENSE_FILENAME_PROPERTY );
      if ( filename1 != null )
        try
        {
          return readLicenseFile( filename1, programName, version, serverRequested, debug, debugStream );
        }
        catch ( final LicenseException e )
        {
          errMsg = errMsg + filename1 + " (from system property " + LICENSE_FILENAME_PROPERTY +
                   "):" + Platform.NEWLINE +
                   "        " + e.getMessage() + Platform.NEWLINE;
        }
        catch ( final FileNotFoundException e )
        {
          errMsg = errMsg + filename1 + " (from system property " + LICENSE_FILENAME_PROPERTY +
                   "):" + Platform.NEWLINE +
                   "        " + e.getMessage() + Platform.NEWLINE;
        }

      // try the user.home property
      final String filename4 = System.getProperty( "user.home" );
      if ( filename4 != null )
        try
        {
          return readLicenseFile( new File( filename4, LICENSE_FILE_NAME ), programName, version, serverRequested, debug, debugStream );
        }
        catch ( final LicenseException e )
        {
          errMsg = errMsg + new File( filename4, LICENSE_FILE_NAME ).getAbsolutePath() +
                   " (from system property user.home):" + Platform.NEWLINE +
                   "        " + e.getMessage() + Platform.NEWLINE;
        }
        catch ( final FileNotFoundException e )
        {
          errMsg = errMsg + new File( filename4, LICENSE_FILE_NAME ).getAbsolutePath() +
                   " (from system property user.home):" + Platform.NEWLINE +
                   "        " + e.getMessage() + Platform.NEWLINE;
        }

      // try the directories of the java.class.path entries.
      // Save filenames in a tree set to stop any copies of the same file name being checked twice.
      final String filename5 = System.getProperty( "java.class.path" );
      final TreeSet<String> filenamesToCheck = new TreeSet<>();

      if ( filename5 != null )
      {
        String pathSeparator = System.getProperty( "path.separator" );
        if ( pathSeparator == null || pathSeparator.isEmpty() )
        {
          pathSeparator = ":";
          if ( Os.isWindows() )
            pathSeparator = ";";
        }

        final String[] tokens = filename5.split( pathSeparator );
        for ( int i = 0; i < tokens.length; i++ )
        {
          final File element = new File( tokens[i] );
          if ( !element.exists() )
            continue;
          if ( element.isDirectory() )
            filenamesToCheck.add( ( new File( element, LICENSE_FILE_NAME ) ).getPath() );
          else
            filenamesToCheck.add( ( new File( element.getParentFile(),
                                              LICENSE_FILE_NAME ) ).getPath() );
        }

      }


      for ( final String aFilenamesToCheck : filenamesToCheck )
      {
        if ( aFilenamesToCheck != null && aFilenamesToCheck.length() > 0 )
          try
          {
            return readLicenseFile( aFilenamesToCheck, programName, version, serverRequested, debug, debugStream );
          }
          catch ( final LicenseException e )
          {
            errMsg = errMsg + aFilenamesToCheck + " (from classpath):" + Platform.NEWLINE +
                     "        " + e.getMessage() + Platform.NEWLINE;
          }
          catch ( final FileNotFoundException e )
          {
            errMsg = errMsg + aFilenamesToCheck + " (from classpath):" + Platform.NEWLINE +
                     "        " + e.getMessage() + Platform.NEWLINE;
          }
      }


      errMsg = errMsg + Platform.NEWLINE +
               "If your license is not in one of these locations, try starting the" + Platform.NEWLINE +
               "java interpreter with -D" + LICENSE_FILENAME_PROPERTY + "=PathOfYourLicenseFile" +
               Platform.NEWLINE +
               "where PathOfYourLicenseFile is the complete path of your license file." +
               Platform.NEWLINE + Platform.NEWLINE +
               "To debug licensing problems, either click the button below, or " +
               Platform.NEWLINE +
               "in text-mode start your java interpreter with the option:" + Platform.NEWLINE +
               "   -D" + LICENSE_DEBUG_PROPERTY + "=true" + Platform.NEWLINE +
               "Licensing will then print out messages about what it has found." +
               Platform.NEWLINE;
      throw new LicenseException( errMsg ); // reached if all tries fail
    }
    catch ( final LicenseException e )
    {
      String errMsg = "Could not obtain a Node-Locked license. " + Platform.NEWLINE +
                      e.getMessage();

      try
      {
        // a floating license is only tried if it was not requested and a license server address has been saved
        if ( !serverRequested && LicenseServerDialog.loadSavedAddress() != null )
        {
          try
          {
            return FloatingLicense.obtain( programName, version );
          }
          catch ( final LicenseException ex )
          {
            if ( debug )
              errMsg = "Could not obtain a Floating License: " + Platform.NEWLINE +
                       ex.getMessage() + Platform.NEWLINE +
                       "You may wish to purchase further floating licenses." + Platform.NEWLINE +
                       Platform.NEWLINE + errMsg;
            else
            {
              errMsg = "Could not obtain a Floating License: " + Platform.NEWLINE +
                       ex.getMessage() + Platform.NEWLINE +
                       "You may wish to purchase further floating licenses." + Platform.NEWLINE +
                       Platform.NEWLINE;
              try
              {
                hostIds = Platform.getHostIds();
                if ( hostIds.size() == 1 )
                {
                  errMsg = errMsg +
                           "No Node-Locked license for Host ID \"" + hostIds.get( 0 ) + "\"" + Platform.NEWLINE;
                }
                else
                {
                  errMsg = errMsg +
                           "No Node-Locked licenses for Host IDs:" + Platform.NEWLINE;
                  for ( final String hostId : hostIds )
                    errMsg = errMsg + "      \"" + hostId + "\"" + Platform.NEWLINE;
                }
              }
              catch ( final IOException e2 )
              {
                errMsg = errMsg + "Could not determine this computer's Host ID for a node-locked license: " +
                         e2.getMessage() + Platform.NEWLINE +
                         "Please contact support@vendor.example for assistance.";
              }
            }
          }
        }
      }
      catch ( final UnknownHostException ex )
      {
        // no usable license server address: no floating license is tried
      }

      if ( !Platform.isHeadless() && !serverRequested )
      {
        try
        {
          final String[] buttons = { "Debug", "Connect to License Server", "Cancel" };

          // create the text area to contain the error messages
          final JTextArea errTextArea = new JTextArea();
          errTextArea.setEditable( false );
          errTextArea.setText( errMsg );
          final JScrollPane topPanel = new JScrollPane( errTextArea );
          topPanel.setPreferredSize( new Dimension( 512, 512 ) );

          // now ask for what to do next
          switch ( JOptionPane.showOptionDialog( null, topPanel,
                                                 "No License for " + programName +
                                                 " " + version,
                                                 JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.INFORMATION_MESSAGE,
                                                 null, buttons, buttons[0] ) )
          {
            case 0: // DEBUG
              final JTextArea
                      debugTextArea = new JTextArea( 100, 100 );
              final PrintStream debugStreamB = new PrintStream( new JTextAreaOutputStream( debugTextArea ) );
              // re-read the licenses with debugging set to true
              System.setProperty( LICENSE_DEBUG_PROPERTY, "true" );
              System.setProperty( "TextMode", "true" );
              obtainLicense( programName, version, serverRequested, debugStreamB, null );
              final JScrollPane textScrollPane = new JScrollPane( debugTextArea );
              textScrollPane.setPreferredSize( new Dimension( 512, 512 ) );
              JOptionPane.showMessageDialog( null, textScrollPane,
                                             "License Debugging Messages",
                                             JOptionPane.INFORMATION_MESSAGE );
              break;

            case 1: // CONNECT TO LICENSE SERVER
              try
              {
                final LicenseServerDialog dialog = new LicenseServerDialog( (JDialog) null );
                dialog.setVisible( true );
                if ( !dialog.isConfirmed() )
                  return FloatingLicense.obtain( programName, version );
              }
              catch ( final LicenseException ex )
              {
                JOptionPane.showMessageDialog( null, "Could not get floating license: " + ex.getMessage(),
                                               "No License for " + programName +
                                               " " + version,
                                               JOptionPane.ERROR_MESSAGE );
              }
              break;

            default: // CANCEL
              // does nothing
              break;
          }
        }
        catch ( final HeadlessException e2 )
        {
          // do nothing - can't use the graphical interface
        }
      }

      if ( errStream != null )
        errStream.println( errMsg );
    }

    return (LicenseManager) null; // reached if no license found

  } // obtainLicense


  /**
   * Reads the license file.
   *
   * @param filename        name of the license file.
   * @param programName     name of the software package for which we are trying
   *                        to get a license.
   * @param version         the version of the software package.
   * @param serverRequested if true, then we will only return Floating Licenses (license servers).
   *                        If false, then we will only return Node-Locked Licenses.
   * @param debug           if true, debug information will be written.
   * @param debugStream     a PrintStream to which debugging messages will be written, with a newline
   *                        after each message.
   * @return the license for the software package in question.
   * @throws FileNotFoundException if the license file is not found.
   * @throws LicenseException      if the license file is invalid for any reason,
   *                               or does not contain the required license.
   */
  private static LicenseManager readLicenseFile( final String filename,
                                                 final String programName,
                                                 final String version,
                                                 final boolean serverRequested,
                                                 final boolean debug,
                                                 final PrintStream debugStream
  )
          throws FileNotFoundException, LicenseException
  {
    return readLicenseFile( new File( filename ), programName, version, serverRequested, debug, debugStream );
  } // readLicenseFile


  /**
   * Reads the license file.
   *
   * @param licenseFile     the license File
   * @param programName     name of the software package for which we are trying
   *                        to get a license.
   * @param version         the version of the software package.
   * @param serverRequested if true, then we will only return Floating Licenses (license servers).
   *                        If false, then we will only return Node-Locked Licenses.
   * @param debug           if true, debug information will be written.
   * @param debugStream     a PrintStream to which debugging messages will be written, with a newline
   *                        after each message.
   * @return the license for the software package in question.
   * @throws FileNotFoundException if the license File is not found.
   * @throws LicenseException      if the license File is invalid for any reason,
   *                               or does not contain the required license.
   */
  private static LicenseManager readLicenseFile( final File licenseFile,
                                                 final String programName,
                                                 final String version,
                                                 final boolean serverRequested,
                                                 final boolean debug,
                                                 final PrintStream debugStream
  )
          throws FileNotFoundException, LicenseException
  {

    if ( !licenseFile.exists() )
    {
      if ( debug )
        debugStream.println( "License debug: trying license file " +
                             licenseFile.getAbsolutePath() + ": file not found" );
      throw new FileNotFoundException( "file not found" );
    }

    if ( !licenseFile.canRead() )
    {
      if ( debug )
        debugStream.println( "License debug: trying license file " +
                             licenseFile.getAbsolutePath() +
                             ": file is not readable" );
      throw new FileNotFoundException( "file is not readable" );
    }

    // try to read the license stream
    try
    {
      final LicenseManager lm = readLicenseStream( new FileInputStream( licenseFile ),
                                                   programName,
                                                   version,
                                                   serverRequested,
                                                   debug,
                                                   debugStream );
      if ( debug )
        debugStream.println( "License debug: got license from " + licenseFile.getAbsolutePath() + "." );
      return lm;
    }
    catch ( final LicenseException e )
    {
      if ( debug )
        debugStream.println( "License debug: trying license file " +
                             licenseFile.getAbsolutePath() + " gave error: " +
                             e.getMessage() );
      throw e;
    }
  } // readLicenseFile


  /**
   * Read the license from an InputStream.
   *
   * @param is              the InputStream.
   * @param programName     the name of the software package.
   * @param version         the version of the software package.
   * @param serverRequested if true, then we will only return Floating Licenses (license servers).
   *                        If false, then we will only return Node-Locked Licenses.
   * @param debug           if true, diagnostics will be written to debugStream.
   * @param debugStream     a PrintStream to which debugging messages will be written, with a newline
   *                        after each message.
   * @return the license that we have found.
   * @throws LicenseException if the license file is invalid for any reason,
   *                          or does not contain the required license.
   */
  private static LicenseManager readLicenseStream( final InputStream is,
                                                   final String programName,
                                                   final String version,
                                                   final boolean serverRequested,
                                                   final boolean debug,
                                                   final PrintStream debugStream
  )
          throws LicenseException
  {
    // use a StreamTokenizer for scanning the text
    final StreamTokenizer st = new StreamTokenizer( new BufferedReader( new InputStreamReader( is ) ) );

    st.resetSyntax();       // remove all syntax
    st.wordChars( '1', 'p' );
    st.wordChars( 'A', 'z' );
    st.wordChars( '0', '9' );
    st.wordChars( '.', '.' );
    st.whitespaceChars( ' ', ' ' );
    st.whitespaceChars( '\t', '\t' );
    st.ordinaryChar( '-' );
    st.quoteChar( '"' );

    return parseLicense( st, programName, version, serverRequested, debug, debugStream, 0 );

  } // readLicenseStream


  /**
   * Parses a license file.
   *
   * @param st              the StreamTokenizer to parse license file.
   * @param programName     name of the software package for which we are trying
   *                        to get a license.
   * @param version         the version of the software package.
   * @param serverRequested if true, then we will only return Floating Licenses (license servers).
   *                        If false, then we will only return Node-Locked Licenses.
   * @param debug           if true, debug information will be written.
   * @param debugStream     a PrintStream to which debugging messages will be written, with a newline
   *                        after each message.
   * @param depth           the number of tokens skipped so far, to stop the recursion on files that are not
   *                        license files.
   * @return the license for the software package in question.
   * @throws LicenseException if the license file is invalid for any reason,
   *                          or does not contain the required license.
   */
  private static LicenseManager parseLicense( final StreamTokenizer st,
                                              final String programName,
                                              final String version,
                                              final boolean serverRequested,
                                              final boolean debug,
                                              final PrintStream debugStream,
                                              final int depth
  )
          throws LicenseException
  {
    final String prefix = "License for " + programName + " version " + version + " not found: ";
    String licenseKey = null;
    Date expiryDate = null;
    String hostIdInFile = null;
    int maxUsers = -1;

    if ( depth > 10000 )
      throw new LicenseException( "not a license file" );

    try
    {
      int currentToken = st.nextToken();

      // could be: a FEATURE line
      if ( currentToken == StreamTokenizer.TT_WORD ) // make sure its a keyword
      {
        if ( st.sval.equals( FEATURE_KEYWORD ) )
        {
          currentToken = st.nextToken();

          // should be the name of the program
          if ( currentToken == StreamTokenizer.TT_WORD &&
               st.sval.equals( programName ) )
          {
            currentToken = st.nextToken();
            // should be the version of the program
            if ( currentToken == StreamTokenizer.TT_WORD &&
                 st.sval.equals( version ) )
            {
              if ( debug )
                debugStream.println( "License debug: license " + FEATURE_KEYWORD + " for " +
                                     programName + " version " +
                                     version + " found" );

              String dateString = "";
              String monthString = "";
              int day = 0;
              int month = GregorianCalendar.DECEMBER; // monthString is parsed into this
              int year = 0;
              String note = "";

              currentToken = st.nextToken();
              if ( currentToken == StreamTokenizer.TT_WORD )
              {
                dateString = st.sval;
                try
                {
                  day = Integer.parseInt( dateString );
                }
                catch ( final NumberFormatException nfe )
                {
                  if ( debug )
                    debugStream.println( "License debug: invalid expiry date day: " + dateString );
                  throw new LicenseException( "error parsing date " + dateString );
                }
                st.nextToken(); // skip over -
                currentToken = st.nextToken();
                if ( currentToken == StreamTokenizer.TT_WORD )
                {
                  monthString = st.sval;
                  st.nextToken(); // skip over -
                  currentToken = st.nextToken();

                  if ( currentToken == StreamTokenizer.TT_WORD )
                  {
                    final String yearString = st.sval;
                    try
                    {
                      year = Integer.parseInt( yearString );
                    }
                    catch ( final NumberFormatException nfe )
                    {
                      if ( debug )
                        debugStream.println( "License debug: invalid expiry date year: " + yearString );
                      throw new LicenseException( "error parsing date " + yearString );
                    }

                    if ( monthString.equalsIgnoreCase( "Jan" ) )
                      month = GregorianCalendar.JANUARY;
                    else if ( monthString.equalsIgnoreCase( "Feb" ) )
                      month = GregorianCalendar.FEBRUARY;
                    else if ( monthString.equalsIgnoreCase( "Mar" ) )
                      month = GregorianCalendar.MARCH;
                    else if ( monthString.equalsIgnoreCase( "Apr" ) )
                      month = GregorianCalendar.APRIL;
                    else if ( monthString.equalsIgnoreCase( "May" ) )
                      month = GregorianCalendar.MAY;
                    else if ( monthString.equalsIgnoreCase( "Jun" ) )
                      month = GregorianCalendar.JUNE;
                    else if ( monthString.equalsIgnoreCase( "Jul" ) )
                      month = GregorianCalendar.JULY;
                    else if ( monthString.equalsIgnoreCase( "Aug" ) )
                      month = GregorianCalendar.AUGUST;
                    else if ( monthString.equalsIgnoreCase( "Sep" ) )
                      month = GregorianCalendar.SEPTEMBER;
                    else if ( monthString.equalsIgnoreCase( "Oct" ) )
                      month = GregorianCalendar.OCTOBER;
                    else if ( monthString.equalsIgnoreCase( "Nov" ) )
                      month = GregorianCalendar.NOVEMBER;
                    else if ( monthString.equalsIgnoreCase( "Dec" ) )
                      month = GregorianCalendar.DECEMBER;
                    else
                    {
                      if ( debug )
                        debugStream.println( "License debug: unknown expiry date month: " + monthString );
                      return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                    }

                    final GregorianCalendar cal = new GregorianCalendar( year, month, day );
                    expiryDate = cal.getTime();
                    if ( debug )
                      debugStream.println( "License debug: expiry date is " + expiryDate.toString() );
                    currentToken = st.nextToken();
                    if ( currentToken == StreamTokenizer.TT_WORD )
                    {
                      licenseKey = st.sval;
                      if ( debug )
                        debugStream.println( "License debug: license key in file is " +
                                             licenseKey );
                      currentToken = st.nextToken();
                      if ( currentToken == StreamTokenizer.TT_WORD &&
                           st.sval.equals( HOSTID_KEYWORD ) )
                      {
                        currentToken = st.nextToken();
                        if ( currentToken == StreamTokenizer.TT_WORD )
                        {
                          hostIdInFile = st.sval;
                          if ( debug )
                            debugStream.println( "License debug: Host ID in file is " +
                                                 hostIdInFile );
                          try
                          {
                            if ( debug )
                            {
                              // print out the host id of this computer
                              debugStream.println( "License debug:" );
                              debugStream.print( "License debug: this system's Host ID(s) are: " );
                              for ( final String hostId : Platform.getHostIds() )
                                debugStream.print( " \"" + hostId + "\"" );
                              debugStream.println();
                            }

                            // check that this is the correct host id

                            boolean foundHostId = false;

                            for ( final String hostId : Platform.getHostIds() )
                            {
                              if ( hostIdInFile.equalsIgnoreCase( LicenseManager.normalizeHostId( hostId ) ) )
                                foundHostId = true;
                            }

                            if ( !foundHostId )
                            {
                              if ( debug )
                                debugStream.println( "License debug: the HostID in this " + FEATURE_KEYWORD +
                                                     " line does not match any of this machine's Host IDs" );
                              // might be another FEATURE line in the file
                              return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                            }
                          }
                          catch ( final IOException e )
                          {
                            if ( debug )
                            {
                              debugStream.println( " " );
                              debugStream.println( "License debug: could not find this system's HostID." );
                              debugStream.println( "License debug: this gave the error \"" +
                                                   e.getMessage() + "\"" );
                            }
                            throw new LicenseException( "could not get this system's Host ID" );
                          }

                          // check that the Issuer field is present. If it isn't, not a valid license file
                          currentToken = st.nextToken();
                          if ( currentToken == StreamTokenizer.TT_WORD &&
                               st.sval.equals( ISSUER_KEYWORD ) )
                          {
                            currentToken = st.nextToken();
                            if ( currentToken == StreamTokenizer.TT_WORD )
                            {
                              if ( debug )
                                debugStream.println( "License debug: issuer is " + st.sval );
                              try
                              {
                                // try to read max. concurrent users value

                                currentToken = st.nextToken();
                                if ( currentToken == StreamTokenizer.TT_WORD )
                                {
                                  if ( st.sval.equals( MAX_USERS_KEYWORD ) )
                                  {
                                    currentToken = st.nextToken();
                                    if ( currentToken == StreamTokenizer.TT_WORD )
                                    {
                                      maxUsers = Integer.valueOf( st.sval ).intValue();
                                      if ( debug )
                                        debugStream.println( "License debug: floating license, max. users=" + maxUsers );
                                    }
                                    else if ( currentToken == StreamTokenizer.TT_EOF )
                                    {
                                      if ( debug )
                                        debugStream.println( "License debug: max. concurrent users not found" );
                                      throw new LicenseException( prefix + " (max. concurrent users not found)" );
                                    }
                                    else
                                    {
                                      if ( debug )
                                        debugStream.println( "License debug: max. concurrent users not found" );
                                      return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                                    }
                                  }
                                }
                                else if ( currentToken == StreamTokenizer.TT_EOF )
                                {
                                  // end of file: a node-locked license, accepted without the checks below
                                  if ( debug )
                                    debugStream.println( "License debug: node-locked license" );
                                  throw new EOFException( "end of license file" );
                                }
                                else
                                {
                                  // this was not a floating license; push the token back into the stream
                                  if ( debug )
                                    debugStream.println( "License debug: node-locked license" );
                                  st.pushBack();
                                }


                                if ( serverRequested && maxUsers < 0 )
                                {
                                  // we only want floating licenses but this one is node-locked; try the next one in the file
                                  if ( debug )
                                    debugStream.println( "License debug: node-locked license" +
                                                         " found, but server license requested" );
                                  return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                                }
                                else if ( !serverRequested && maxUsers > 0 )
                                {
                                  // we only want node-locked licenses but this one is floating; try the next one in the file
                                  if ( debug )
                                    debugStream.println( "License debug: server license" +
                                                         " found, but node-locked license requested" );
                                  return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                                }
                              } // try
                              catch ( final EOFException e )
                              { // end of file - this is OK as the maxUsers parameter is not compulsory
                              } // catch
                            }
                            else if ( currentToken == StreamTokenizer.TT_EOF )
                            {
                              if ( debug )
                                debugStream.println( "License debug: issuer not found" );
                              throw new LicenseException( prefix + " (issuer not found)" );
                            }
                            else
                            {
                              // might be another FEATURE line in the file
                              if ( debug )
                                debugStream.println( "License debug: issuer not found" );
                              return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                            }
                          }
                          else if ( currentToken == StreamTokenizer.TT_EOF )
                          {
                            if ( debug )
                              debugStream.println( "License debug: " + ISSUER_KEYWORD +
                                                   " keyword not found" );
                            throw new LicenseException( prefix + " (" + ISSUER_KEYWORD +
                                                        " keyword not found)" );
                          }
                          else
                          {
                            // might be another FEATURE line in the file
                            if ( debug )
                              debugStream.println( "License debug: " + ISSUER_KEYWORD +
                                                   " keyword not found" );
                            return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                          }
                        }
                        else if ( currentToken == StreamTokenizer.TT_EOF )
                        {
                          if ( debug )
                            debugStream.println( "License debug: Host ID not found" );
                          throw new LicenseException( prefix + " (hostid not found)" );
                        }
                        else
                        {

                          // might be another FEATURE line in the file
                          if ( debug )
                            debugStream.println( "License debug: Host ID not found" );
                          return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                        }
                      }
                      else if ( currentToken == StreamTokenizer.TT_EOF )
                      {
                        if ( debug )
                          debugStream.println( "License debug: " + HOSTID_KEYWORD +
                                               " keyword not found" );
                        throw new LicenseException( prefix + " (" + HOSTID_KEYWORD +
                                                    " keyword not found)" );
                      }
                      else
                      {
                        // might be another FEATURE line in the file
                        if ( debug )
                          debugStream.println( "License debug: " + HOSTID_KEYWORD +
                                               " keyword not found" );
                        return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                      }
                    }
                    else if ( currentToken == StreamTokenizer.TT_EOF )
                    {
                      if ( debug )
                        debugStream.println( "License debug: no license key" );
                      throw new LicenseException( prefix + " (no license key)" );
                    }
                    else
                    {
                      // might be another FEATURE line in the file
                      if ( debug )
                        debugStream.println( "License debug: could not read license key" );
                      return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                    }
                  }
                  else if ( currentToken == StreamTokenizer.TT_EOF )
                  {
                    if ( debug )
                      debugStream.println( "License debug: no expiry date year" );
                    throw new LicenseException( prefix + " (expiry date year not found)" );
                  }
                  else
                  {
                    // might be another FEATURE line in the file
                    if ( debug )
                      debugStream.println( "License debug: invalid expiry date year" );
                    return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                  }
                }
                else if ( currentToken == StreamTokenizer.TT_EOF )
                {
                  if ( debug )
                    debugStream.println( "License debug: no expiry date month" );
                  throw new LicenseException( prefix + " (expiry month not found)" );
                }
                else
                {
                  // might be another FEATURE line in the file
                  if ( debug )
                    debugStream.println( "License debug: no expiry date month" );
                  return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
                }
              }
              else if ( currentToken == StreamTokenizer.TT_EOF )
              {
                if ( debug )
                  debugStream.println( "License debug: no expiry date day" );
                throw new LicenseException( prefix + " (expiry day not found)" );
              }
              else
              {
                // might be another FEATURE line in the file
                return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
              }
            }
            else if ( currentToken == StreamTokenizer.TT_EOF )
            {
              throw new LicenseException( prefix + " (program version not found)" );
            }
            else
            {
              // might be another FEATURE line in the file
              return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
            }
          }
          else if ( currentToken == StreamTokenizer.TT_EOF )
          {
            throw new LicenseException( prefix + " (program name not found)" );
          }
          else
          {
            // might be another FEATURE line in the file
            return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth );
          }
        }
        else if ( st.sval.equalsIgnoreCase( "book" ) )
        {
          throw new LicenseException( prefix +
                                      " (this looks like a Mac OS X Alias " +
                                      "- please save the actual license file)" );
        }
        else
        {
          // not the right keyword: read the next token
          return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth + 1 );
        }
      }
      else if ( currentToken == StreamTokenizer.TT_EOF )
      {
        throw new LicenseException( prefix + " (" + FEATURE_KEYWORD +
                                    " keyword not found)" );
      }
      else
        return parseLicense( st, programName, version, serverRequested, debug, debugStream, depth + 1 );
    } // try
    catch ( final IOException e )
    {
      throw new LicenseException( prefix + " (I/O Error)" );
    }

    // Everything OK if we get this far
    final LicenseManager lm = new LicenseManager( programName, version,
                                                  expiryDate,
                                                  licenseKey, hostIdInFile,
                                                  maxUsers, debug, debugStream );
    try
    {
      new LocalLicenseClientThread( programName, version, serverRequested ).start();
    }
    catch ( final InstantiationException e )
    {
      // no license client thread is started
    }
    return lm;
  } // parseLicense


  /**
   * Instantiates a License manager, checking the expiry date, the license key and the Host ID.
   *
   * @param programName The name of the program requesting the license.
   * @param version     The program version number.
   * @param expiryDate  The date of end-of-validity of the software package.
   * @param licenseKey  The license key.
   * @param hostId      The Host ID of the computer.
   */
  LicenseManager( final String programName,
                  final String version,
                  final Date expiryDate,
                  final String licenseKey,
                  final String hostId,
                  final int maxUsers,
                  final boolean debug,
                  final PrintStream debugStream
  )
          throws LicenseException
  {

    // Check that the license has not expired, allowing three days after the expiry date.

    final GregorianCalendar calendar = new GregorianCalendar();
    calendar.setTime( expiryDate );
    calendar.add( GregorianCalendar.DAY_OF_MONTH, 3 );
    if ( calendar.getTime().before( new Date() ) )
    {
      if ( debug )
        debugStream.println( "License debug: license expired on " +
                             ( (java.text.SimpleDateFormat) dateFormat.clone() ).format( expiryDate ) );
      throw new LicenseException( "license expired on " +
                                  ( (java.text.SimpleDateFormat) dateFormat.clone() ).format( expiryDate ) );
    }

    // authenticate
    if ( !licenseKey.equals( computeLicenseKey( programName, version, hostId, maxUsers, expiryDate ) ) )
    {
      if ( debug )
        debugStream.println( "License debug: license key \"" + licenseKey + "\" is invalid." );

      throw new LicenseException( "License for program \"" +
                                  programName + "\"" +
                                  ", version \"" + version + "\"" +
                                  ", host id \"" + hostId + "\"" +
                                  ", max users " + Integer.toString( maxUsers ) +
                                  ", expiry date \"" +
                                  ( (java.text.SimpleDateFormat) dateFormat.clone() ).format( expiryDate ) + "\"" +
                                  ": license key " + licenseKey + " is invalid" );
    }

    // check Host IDs
    try
    {
      boolean foundHostId = false;

      final List<String> hostIds = Platform.getHostIds();
      for ( final String hostIdFromList : hostIds )
      {
        if ( LicenseManager.normalizeHostId( hostIdFromList )
                           .equals( LicenseManager.normalizeHostId( hostId ) ) )
          foundHostId = true;
      }

      if ( !foundHostId )
      {
        if ( hostIds.size() == 1 )
          throw new LicenseException( "Host ID " + hostIds.get( 0 ) + " is not licensed" );
        else
        {
          final StringBuilder errMsg = new StringBuilder( "Host IDs" );
          for ( final String s : hostIds )
            errMsg.append( " " + s );
          errMsg.append( " are not licensed" );
          throw new LicenseException( errMsg.toString() );
        }
      }
    }
    catch ( final IOException e )
    {
      throw new LicenseException( e );
    }

    this.programName = programName;
    this.version = version;
    this.expiryDate = expiryDate;
    this.hostId = hostId;
    this.maxUsers = maxUsers;
  } // Constructor


  /**
   * Instantiates a license manager without any checks.
   *
   * @param programName the name of the program requesting the license.
   * @param version     the program version number.
   * @param expiryDate  the date of end-of-validity of the software package.
   * @param hostId      the Host ID of the computer for which the license is valid.
   * @param maxUsers    for Floating licenses, maxUsers is the maximum number of users under the
   *                    floating license.
   */
  LicenseManager( final String programName,
                  final String version,
                  final Date expiryDate,
                  final String hostId,
                  final int maxUsers
  )
  {
    this.programName = programName;
    this.version = version;
    this.expiryDate = expiryDate;
    this.hostId = hostId;
    this.maxUsers = maxUsers;
  } // Constructor


  /**
   * Builds a license line.
   *
   * @param programName the name of the program requesting the license.
   * @param version     the program version number.
   * @param hostId      the Host ID of the computer for which the license is valid.
   * @param expiryDate  the date of end-of-validity of the software package.
   * @param maxUsers    if positive, a MAXUSERS field with this value is added for a floating license.
   * @param issuer      The name of the entity issuing the licence
   * @return the license line.
   */
  public static String buildLicenseLine( final String programName,
                                         final String version,
                                         final String hostId,
                                         final Date expiryDate,
                                         final int maxUsers,
                                         final String issuer
  )
  {
    String license = FEATURE_KEYWORD + " " + programName + " " + version + " " +
                     ( (SimpleDateFormat) dateFormat.clone() ).format( expiryDate ) + " " +
                     computeLicenseKey( programName, version, hostId, maxUsers, expiryDate ) + " " +
                     HOSTID_KEYWORD + " " + normalizeHostId( hostId ) + " " +
                     ISSUER_KEYWORD + " " + issuer;
    if ( maxUsers > 0 )
      license += " " + MAX_USERS_KEYWORD + " " + Integer.toString( maxUsers );

    return license;
  } // buildLicenseLine


  /**
   * Generate a License Key from the license attributes.
   * Combines the software package name, version number, normalized Host ID, maximum users and
   * expiry date into a single string, from which the key is computed.
   *
   * @param programName the name of the program requesting the license.
   * @param version     the program version number.
   * @param hostId      the Host ID of the computer for which the license is valid.
   * @param maxUsers    the maximum number of users for a floating license.
   * @param expiryDate  the date of end-of-validity of the software package.
   * @return the key to the license.
   */
  static String computeLicenseKey( final String programName,
                                   final String version,
                                   final String hostId,
                                   final int maxUsers,
                                   final Date expiryDate
  )
  {
    final String expiryDateString = ( (java.text.SimpleDateFormat) dateFormat.clone() ).format( expiryDate );
    final String normalizedHostId = normalizeHostId( hostId );
    return Digest.hash( programName + version + normalizedHostId + Integer.toString( maxUsers ) + expiryDateString );
  } // computeLicenseKey


  /**
   * Normalizes a Host ID so that any alphabetical entries are upper case, and
   * all characters that are not letters or digits are removed.
   *
   * @param hostId the Host ID to normalize.
   * @return the normalized Host ID.
   */
  static String normalizeHostId( final String hostId )
  {
    final StringBuilder result = new StringBuilder( hostId.length() );
    for ( int i = 0; i < hostId.length(); ++i )
    {
      final char c = hostId.charAt( i );
      if ( Character.isLetterOrDigit( c ) )
        result.append( Character.toUpperCase( c ) );
    }
    return result.toString();
  } // normalizeHostId


  /**
   * Gets the name of the software package.
   *
   * @return the program name.
   */
  public String getProgramName()
  {
    return this.programName;
  } // getProgramName


  /**
   * Gets the version number of the software package.
   *
   * @return the program version.
   */
  public String getVersion()
  {
    return this.version;
  } // getVersion


  /**
   * Gets the date of expiry of the software license.
   *
   * @return the end of license validity, or the current date if there is none.
   */
  public Date getExpiryDate()
  {
    if ( this.expiryDate != null )
      return (Date) this.expiryDate.clone();
    return new Date();
  } // getExpiryDate


  /**
   * Gets the Host ID.
   *
   * @return the Host ID.
   */
  public String getHostId()
  {
    return this.hostId;
  } // getHostId


  /**
   * Gets the maximum number of concurrent users for the floating license. For a Node-Locked license
   * this is not positive.
   *
   * @return the maximum number of clients the server can support.
   */
  public int getMaxUsers()
  {
    return this.maxUsers;
  } // getMaxUsers


  /**
   * @return true if the system property {@value #LICENSE_DEBUG_PROPERTY} is set to anything other than "false"
   * (case-insensitive).
   */
  static boolean isDebugEnabled()
  {
    String property;
    boolean debug = false; // default value
    if ( ( property = System.getProperty( LICENSE_DEBUG_PROPERTY ) ) != null &&
         !property.equalsIgnoreCase( "false" ) )
      debug = true;

    return debug;
  } // isDebugEnabled
} // class LicenseManager
