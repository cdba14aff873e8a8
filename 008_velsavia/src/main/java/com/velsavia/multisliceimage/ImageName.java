package com.velsavia.multisliceimage;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Class for manipulating image names.
 */
public abstract class ImageName
{
    /** The platform file separator. */
    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * The private constructor also stops subclassing, so this class is used only through its
     * static methods.
     */
    private ImageName()
    {
    } // do not want an object of this class

    /**
     * Adds an extension to an image name.
     * If the image name already contains a known extension, it is removed.
     * If the image type is unrecognized and parameter extension is null or zero length,
     * the file name is returned unchanged.
     * 
     * @param file the image.
     * @param extension the extension to add (e.g. "gif").
     * @return the image name with the suffix (e.g. fred99.gif).
     */
    static public String addExtension(File file, String extension)
    {
        // File.toString gives the path as it was given, so relative paths stay relative.
        return addExtension(file.toString(), extension);
    } // addExtension method

    /**
     * Adds an extension to an image name.
     * If the image name already contains a known extension, it is removed.
     * If the image type is unrecognized and parameter extension is null or zero length,
     * the file name is returned unchanged.
     * 
     * @param image the image name.
     * @param extension the extension to add (e.g. "gif").
     * @return the image name with the suffix (e.g. fred99.gif).
     */
    static public String addExtension(String image, String extension)
    {
        // if the image passed is null, set it to ""
        if (image == null)
            image = "";

        try
        {
            // Only strings with a protocol parse here. A plain path throws MalformedURLException
            // and is handled in the catch block. For file URLs only "%20" is decoded, and other
            // percent escapes stay in the path passed to the recursive call.
            URL url = new URL(image);

            // the passed name is a URL

            if (url.getProtocol().equalsIgnoreCase("file"))
            {
                // if this is a local file, we'll be dealing with file names

                return addExtension(url.getFile().replaceAll("%20", " "), extension);
            }
            else
            {
                // return the image in the current directory
                return addExtension(fileInWorkingDir(url), extension);
            }
        }
        catch (MalformedURLException e)
        {
            // the passed name is a file not a URL, so do the removal directly
            String uprefix = removeExtension(image);

            // add the extension, with a leading "." if it lacks one
            if (extension != null && extension.length() > 0)
            {
                // The dot is added only when missing, so "gif" and ".gif" both turn "fred99.hdr"
                // into "fred99.gif".
                if (!extension.startsWith("."))
                    return uprefix + "." + extension;
                else
                    return uprefix + extension;
            }
            else
                return uprefix;
        }
    } // end of addExtension (String) method

    /**
     * Adds a suffix to an image name, preserving the extension.
     * E.g. for the file & | suffix combinations:
     * <p><table>
     * <tr><td>file            </td><td>suffix</td><td>result</td></tr>
     * <tr><td>file.img        </td><td>  _t1 </td><td>file_t1.img</td></tr>
     * <tr><td>file.hdr.gz      </td><td>  _t1 </td><td>file_t1.hdr.gz     </td></tr>
     * <tr><td>file.ak   </td><td>  _t1 </td><td>file.ak_t1 </td></tr>
     * </table>
     * @param file the image name
     * @param suffix the suffix
     * @return the image name with the suffix e.g. file_t1.img
     */
    static public String addSuffix(File file, String suffix)
    {
        return addSuffix(file.toString(), suffix);
    }

    /**
     * Adds a suffix to an image name, preserving the extension.
     * E.g. for the file & | suffix combinations:
     * <p><table>
     * <tr><td>file            </td><td>suffix</td><td>result</td></tr>
     * <tr><td>file.img        </td><td>  _t1 </td><td>file_t1.img</td></tr>
     * <tr><td>file.hdr.gz      </td><td>  _t1 </td><td>file_t1.hdr.gz     </td></tr>
     * <tr><td>file.ak   </td><td>  _t1 </td><td>file.ak_t1 </td></tr>
     * </table>
     * @param image the image name
     * @param suffix the suffix
     * @return the image name with the suffix e.g. file_t1.img
     */
    static public String addSuffix(String image, String suffix)
    {
        // if the image passed is null, set it to ""
        if (image == null)
            image = "";

        try
        {
            // As in addExtension, a plain path fails to parse and is handled in the catch block.
            URL url = new URL(image);

            // the passed name is a URL

            if (url.getProtocol().equalsIgnoreCase("file"))
            {
                // if this is a local file, we'll be dealing with file names

                return addSuffix(url.getFile().replaceAll("%20", " "), suffix);
            }
            else
            {
                // return the image in the current directory
                return addSuffix(fileInWorkingDir(url), suffix);
            }
        }
        catch (MalformedURLException e)
        {
            // the passed name is a file not a URL, so do the work directly
            String extension = getKnownExtension(image);

            // The extension must be read before it is stripped. The suffix then goes between stem
            // and extension, so "file.hdr.gz" with "_t1" gives "file_t1.hdr.gz". With an unknown
            // extension the extension is zero length and the suffix simply goes at the end.
            String uprefix = removeExtension(image);

            // A null suffix rebuilds the name unchanged.
            if (suffix == null)
                return uprefix + extension;
            else
                return uprefix + suffix + extension;
        }
    }

    /**
     * Adds a prefix to the name of a relative or absolute image name.
     * E.g. for the file/prefix combinations:
     * <p><table>
     * <tr><td>file                    </td><td>prefix</td><td>result</td></tr>
     * <tr><td>mydir/file              </td><td>  n_t1 </td><td>mydir/n_t1file</td></tr>
     * <tr><td>\mydir\file             </td><td>  n_t1 </td><td>\mydir\n_t1file</td></tr>
     * <tr><td>file                    </td><td>  n_t1 </td><td> n_t1file</td></tr>
     * </table>
     * @param file the image name
     * @param prefix the prefix to add.
     * @return the image name with the prefix, like mydir\n_t1file.img
     */
    static public String addPrefix(File file, String prefix)
    {
        return addPrefix(file.toString(), prefix);
    }

    /**
     * Adds a prefix to the name of a relative or absolute image name.
     * E.g. for the file/prefix combinations:
     * <p><table>
     * <tr><td>file                    </td><td>prefix</td><td>result</td></tr>
     * <tr><td>mydir/file              </td><td>  n_t1 </td><td>mydir/n_t1file</td></tr>
     * <tr><td>\mydir\file             </td><td>  n_t1 </td><td>\mydir\n_t1file</td></tr>
     * <tr><td>file                    </td><td>  n_t1 </td><td> n_t1file</td></tr>
     * </table>
     * @param image the image name
     * @param prefix the prefix to add.
     * @return the image name with the prefix, like mydir\n_t1file.img
     */
    static public String addPrefix(String image, String prefix)
    {
        // if the image passed is null, set it to ""
        if (image == null)
            image = "";

        // if the prefix passed is null, set it to ""
        if (prefix == null)
            prefix = "";

        try
        {
            // As in addExtension, a plain path fails to parse and is handled in the catch block.
            URL url = new URL(image);

            // the passed name is a URL

            if (url.getProtocol().equalsIgnoreCase("file"))
            {
                // if this is a local file, we'll be dealing with file names

                return addPrefix(url.getFile().replaceAll("%20", " "), prefix);
            }
            else
            {
                // return the image in the current directory
                return addPrefix(fileInWorkingDir(url), prefix);
            }
        }
        catch (MalformedURLException e)
        {
            // the passed name is a file not a URL, so do the work directly
            int index = image.lastIndexOf(fileSeparator);

            // This splits only on the platform separator, so on Unix a name like "\mydir\file"
            // counts as having no directory. With a trailing separator the prefix lands after it,
            // so "mydir/" with "n_" gives "mydir/n_".
            if (index < 0) // just a file (no directory component)
                return prefix + image;
            else if (index < image.length()) // path and file
                return image.substring(0, index + 1) + prefix + image.substring(index + 1);
            else // directory name with trailing slash
                return image.substring(0, index + 1) + prefix;
        }
    }

    /**
     * Gets the last path component in the path, split on the platform file separator.
     * If the input is a URL in the form file:///directories/.../filename.ext, then the input is converted to the
     * form /directories/.../filename.ext; a null input gives a zero length string.
     */
    static public String getLastPathComponent(String image)
    {
        // if the image passed is null, return ""
        if (image == null)
            return "";

        // try and make the image into a URL
        try
        {
            // URLs with any protocol other than file are returned whole rather than split.
            URL url = new URL(image);

            // the passed name is a URL

            if (url.getProtocol().equalsIgnoreCase("file"))
            {
                // if this is a local file, we'll be dealing with file names

                return ImageName.getLastPathComponent(url.getFile().replaceAll("%20", " "));
            }
            else
            {
                // just return the image in its URL form
                return image;
            }
        }
        catch (MalformedURLException e)
        {
            // the passed name is a file not a URL, so do the work directly
            int index = image.lastIndexOf(fileSeparator);

            // A trailing separator yields a zero length result, so "mydir/" gives "".
            if (index < 0) // just a file (no directory component)
                return image;
            else if (index < image.length()) // path and file
                return image.substring(index + 1);
            else // directory name with trailing slash
                return "";
        }
    }

    /**
     * Removes the extension from a given image name.
     * For an unrecognized extension, the extension is unchanged.
     */
    static public String removeExtension(String image)
    {
        if (image != null)
        {
            String extension = getKnownExtension(image);
            if (extension != null)
            {
                // This strips exactly the matched ending. For example, "scan.nii.gz" (11
                // characters) less ".nii.gz" (7) leaves "scan". An unknown ending gives a zero
                // length extension and leaves the name whole.
                image = image.substring(0, (image.length() - extension.length()));
            }
        }
        // A null image is returned as null.
        return image;
    }

    /**
     * Fetches a known extension from a given image.
     * If the extension is recognized, the extension is returned.
     * Otherwise, a zero length string is returned.
     */
    static private String getKnownExtension(String image)
    {
        // This starts as zero length rather than null, so callers can always concatenate the
        // result directly.
        String extension = "";

        // check against each known extension
        // ditch out as soon as we find something of the correct length

        if (image != null)
        {
            String imageLowerCase = image.toLowerCase();

            // Matching is done on a lower-cased copy, but the returned text is cut from the
            // original name, so its case is kept. For example, "Scan.NII.GZ" gives ".NII.GZ". A
            // name cannot end with both ".hdr" and ".hdr.gz", and the same holds for each other
            // pair, so the order of the tests does not change the result. Only these seven endings
            // are known.
            if (imageLowerCase.endsWith(".hdr"))
                extension = image.substring(image.length() - ".hdr".length());
            else if (imageLowerCase.endsWith(".hdr.gz"))
                extension = image.substring(image.length() - ".hdr.gz".length());
            else if (imageLowerCase.endsWith(".img"))
                extension = image.substring(image.length() - ".img".length());
            else if (imageLowerCase.endsWith(".img.gz"))
                extension = image.substring(image.length() - ".img.gz".length());
            else if (imageLowerCase.endsWith(".nii"))
                extension = image.substring(image.length() - ".nii".length());
            else if (imageLowerCase.endsWith(".nii.gz"))
                extension = image.substring(image.length() - ".nii.gz".length());
            else if (imageLowerCase.endsWith(".dcm"))
                extension = image.substring(image.length() - ".dcm".length());
        }

        return extension;
    }

    /**
     * Gives the last name in the URL path as a file in the current directory.
     */
    static private File fileInWorkingDir(URL url)
    {
        String path = url.getPath();
        return new File(System.getProperty("user.dir"), path.substring(path.lastIndexOf('/') + 1));
    }
} // ImageName class
