/*
 * Resolves the game's install directory once, at class initialization, and derives the
 * installation's fixed paths from it. The static block takes the root from the webstart or
 * wyvern.home system properties, or else guesses it from the working directory. setRootDir then
 * normalizes it to forward slashes with a trailing slash before the path fields are computed. Most
 * getters return those precomputed strings, while getMusicDir reads ROOT_DIR on each call.
 * setApplet and setWebStart record the launch mode, and setApplet may replace ROOT_DIR afterward.
 * loadImage and getResourceAsStream read images and other resources from the classpath, relative
 * to the applet's class or to Wyvern.
 */
package wyvern.common.config;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;

public class Wyvern {
    /**
     * Set by setApplet; stays null when the code does not run as an applet.
     */
    private static Applet applet_;
    private static boolean isApplet_;
    private static boolean isWebstart_;


    private static final String SEP = "/";


    /**
     * Public and non-final. setRootDir sets it during class initialization, and setApplet may
     * overwrite it later, but the path fields below keep the value seen at initialization.
     */
    public static String ROOT_DIR;
    public static final String GAME_ROOT;
    /**
     * The canonical working directory under Web Start, otherwise "./". It always ends in '/'.
     */
    private static final String WEBSTART_ROOT;

    private static final String artRoot_;
    private static final String artDir_;
    private static final String archRoot_;
    private static final String mapRoot_;
    private static final String mailDir_;

    private static final String playerRoot_;
    private static final String visitorRoot_;
    private static final String adminDir_;
    private static final String emailDir_;
    /**
     * Not final because it is chosen after the other paths, from the alt.port property.
     */
    private static       String logDir_;
    private static final String talkDir_;
    private static final String wizDir_;
    private static final String toolsDir_;
    private static final String editorDir_;
    private static final String spellsDir_;
    private static final String skillsDir_;
    private static final String statueDir_;
    private static final String docDir_;
    private static final String banishFile_;
    private static final String listDir_;
    private static final String pythonDir_;
    private static final String vaultDir_;
    private static final String skinsDir_;
    private static final String helpDir_;

    /**
     * Replaced by "." on Windows during initialization.
     */
    private static String TEMPDIR = "/tmp/";


    /**
     * Appended by loadImage to names that end in neither .png nor .gif.
     */
    public static String IMAGE_EXTENSION = ".gif";


    /**
     * Never shown. It exists only as the component that MediaTracker needs in waitForImage, and is
     * created on first use.
     */
    private static Button bs;


    static {
        String dir;
        String webroot;


        dir = null;
        webroot = ".";

        try {
            String web;

            // The webstart property, whatever its value, selects the Web Start layout: the root
            // becomes "wyvern/", relative to the working directory.
            web = System.getProperty("webstart");
            if (web != null) {

                dir = "wyvern/";
                setWebStart();



                // The Web Start root becomes the canonical working directory, or "." if that
                // cannot be resolved.
                File f = new File(".");

                try {
                    String path;

                    path = f.getCanonicalPath();
                    webroot = path;
                }
                catch (Exception ex) {
                    webroot = ".";
                }
            }
            else {
                // May be null, which sends the root to guessInstallDir below.
                dir = System.getProperty("wyvern.home");
            }

        }
        catch (SecurityException x) {
            // If properties cannot be read, the root falls back to the relative "wyvern/".
            dir = "wyvern/";
        }

        // For example, "C:\games" becomes "C:/games/". Unlike ROOT_DIR, the drive prefix is kept
        // here.
        webroot = webroot.replace('\\', '/');

        if (!webroot.endsWith(SEP)) {
            webroot = webroot + '/';
        }
        WEBSTART_ROOT = webroot;

        // Any failure while guessing, even an Error, falls back to "/games/wyvern".
        if (dir == null) {
            try {
                dir = guessInstallDir();
            }
            catch (Throwable ex) {
                dir = "/games/wyvern";
            }
        }

        if (!dir.endsWith(SEP) && !dir.endsWith("\\")) {
            dir += '/';
        }

        // setRootDir also drops everything up to the first colon and turns backslashes into '/'.
        // For example, "C:\wyvern\" becomes "/wyvern/".
        setRootDir(dir);

        // On Windows, use the current directory as the temp dir
        try {
            String osname;

            osname = System.getProperty("os.name");

            // Only the case-insensitive substring "windows" in os.name is tested.
            if (osname.toLowerCase().indexOf("windows") != -1) {
                TEMPDIR = ".";
            }
        }
        catch (SecurityException ex) {
        }

        // Expects ROOT_DIR to end in "wyvern/" and cuts its last 7 characters (a shorter root
        // gives ""), e.g. "/games/wyvern/" gives "/games/".
        GAME_ROOT = ROOT_DIR.substring(0, Math.max(0, ROOT_DIR.length() -
                                       "wyvern/".length()));
        // Each path below is fixed here from ROOT_DIR as it stands now, and each ends in '/'.
        artRoot_ = ROOT_DIR + "art/game/";
        artDir_ = ROOT_DIR + "art/";
        archRoot_ = ROOT_DIR + "arch/";
        mapRoot_ = ROOT_DIR + "world/maps/";
        mailDir_ = ROOT_DIR + "world/mail/";

        playerRoot_ = ROOT_DIR + "world/players/";
        visitorRoot_ = ROOT_DIR + "world/visitors/";
        adminDir_ = ROOT_DIR + "admin/";
        emailDir_ = ROOT_DIR + "admin/email/";
        talkDir_ = ROOT_DIR + "world/talk/";
        wizDir_ = ROOT_DIR + "wiz/";
        toolsDir_ = ROOT_DIR + "tools/";
        editorDir_ = ROOT_DIR + "tools/editor/";
        spellsDir_ = ROOT_DIR + "lib/spells/";
        skillsDir_ = ROOT_DIR + "lib/skills/";
        // Must stay after the assignment of artRoot_. getArtRoot reads that field, and before it
        // is assigned the field is null, which would give "nullstatues/".
        statueDir_ = getArtRoot() + "statues/";
        docDir_ = ROOT_DIR + "doc/";
        // banishFile_ depends on adminDir_, and vaultDir_ on mapRoot_, so these lines must follow
        // the lines they build on.
        banishFile_ = adminDir_ + "banish.txt";
        listDir_ = ROOT_DIR + "world/lists/";
        pythonDir_ = ROOT_DIR + "tools/python/";
        vaultDir_ = mapRoot_ + "vaults/";
        skinsDir_ = ROOT_DIR + "skins/";

        helpDir_ = ROOT_DIR + "world/help/";

        boolean altport = false;

        try {
            boolean present;
            boolean alt;

            present = false;
            // Only the presence of alt.port matters: any value puts logs in admin/logs/alt/. If
            // reading the property fails, logs go to admin/logs/.
            if (System.getProperty("alt.port") != null) {
                present = true;
            }
            alt = present;
            altport = alt;
        }
        catch (Throwable t) {
        }

        if (altport) {
            logDir_ = ROOT_DIR + "admin/logs/alt/";
        }
        else {
            logDir_ = ROOT_DIR + "admin/logs/";
        }
    }


    /**
     * Guesses the root from the working directory, using the canonical path when it can be
     * resolved and the absolute path otherwise. It switches backslashes to '/', drops everything
     * up to the first colon and removes a trailing slash before matching.
     */
    private static final String guessInstallDir() {
        File f;
        String path;

        f = new File(".");
        try {
            path = f.getCanonicalPath();
        }
        catch (Exception ex) {
            path = f.getAbsolutePath();
        }

        path = path.replace('\\', '/');

        int colon = path.indexOf(':');
        if (colon != -1) {
            path = path.substring(colon + 1);
        }

        if (path.endsWith(SEP)) {
            path = path.substring(0, path.length() - 1);
        }

        // Anywhere under /games/wyvern/, such as "/games/wyvern/tools", yields "/games/wyvern".
        if (path.startsWith("/games/wyvern/")) {
            return "/games/wyvern";
        }

        // Any other path containing "wyvern" gets "/wyvern" appended; for example,
        // "/home/u/wyvern" becomes "/home/u/wyvern/wyvern". A path without "wyvern" is returned
        // unchanged as the root.
        int index = path.indexOf("wyvern");
        if (index != -1) {
            path += "/wyvern";
        }

        System.out.println("no -Dwyvern.home is set:  guessing " + path);

        return path;
    }


    /**
     * Normalizes and stores the root. For example, "D:\x\wyvern" becomes "/x/wyvern/".
     */
    private static final void setRootDir (String dir) {
        int index = dir.indexOf(":");

        if (index != -1) {
            dir = dir.substring(index + 1);
        }
        dir = dir.replace('\\', '/');
        if (!dir.endsWith(SEP)) {
            dir = dir + '/';
        }

        ROOT_DIR = dir;
    }


    public static String getRootDir() {
        return ROOT_DIR;
    }

    public static String getGameRoot() {
        return GAME_ROOT;
    }

    public static String getArtRoot() {
        return artRoot_;
    }

    /**
     * Fixed, not derived from ROOT_DIR, so a different install root does not change it.
     * getRelativeRoot below works the same way.
     */
    public static String getRelativeArtRoot() {
        return "/wyvern/art/game/";
    }

    public static String getRelativeRoot() {
        return "/wyvern/";
    }

    public static String getArtDir() {
        return artDir_;
    }

    public static String getArchRoot() {
        return archRoot_;
    }

    public static String getMapRoot() {
        return mapRoot_;
    }

    public static String getMailDir() {
        return mailDir_;
    }

    public static String getPlayerRoot() {
        return playerRoot_;
    }

    public static String getVisitorRoot() {
        return visitorRoot_;
    }

    public static String getAdminDir() {
        return adminDir_;
    }

    public static String getEmailDir() {
        return emailDir_;
    }

    public static String getLogDir() {
        return logDir_;
    }

    /**
     * Built on each call from the current ROOT_DIR, so it reflects a root set later by setApplet.
     */
    public static String getMusicDir() {
        return ROOT_DIR + "music/";
    }

    public static String getTalkDir() {
        return talkDir_;
    }

    public static String getWizDir() {
        return wizDir_;
    }

    public static String getToolsDir() {
        return toolsDir_;
    }

    public static String getMapEditorDir() {
        return editorDir_;
    }

    public static String getSpellsDir() {
        return spellsDir_;
    }

    public static String getSkillsDir() {
        return skillsDir_;
    }

    public static String getStatueDir() {
        return statueDir_;
    }

    public static String getDocDir() {
        return docDir_;
    }

    public static String getBanishmentFile() {
        return banishFile_;
    }

    public static String getListDir() {
        return listDir_;
    }

    public static String getPythonDir() {
        return pythonDir_;
    }

    public static String getVaultDir() {
        return vaultDir_;
    }

    public static String getSkinsDir() {
        return skinsDir_;
    }

    public static String getHelpDir() {
        return helpDir_;
    }


    public static boolean isApplet() {
        return isApplet_;
    }


    public static Applet getApplet() {
        return applet_;
    }


    public static void markAsApplet() {
        isApplet_ = true;
    }


    /**
     * Switches to applet mode and takes the root from the applet's wyvern.home parameter. A null
     * applet is ignored. Only ROOT_DIR changes here; the path fields computed at initialization
     * keep their values.
     */
    public static void setApplet (Applet applet) {
        String dir = null;

        if (applet == null) {
            return;
        }

        markAsApplet();

        applet_ = applet;

        try {
            dir = applet.getParameter("wyvern.home");
        }
        catch (SecurityException ex) {
        }

        if (dir != null) {
            dir = dir.replace(File.separatorChar, '/');

            if (!dir.endsWith(SEP)) {
                dir = dir + '/';
            }

            // For example, the parameter "game\wyvern" on Windows becomes "/game/wyvern/".
            if (!dir.startsWith(SEP)) {
                dir = SEP + dir;
            }

            ROOT_DIR = dir;
        }
        else {
            // Without the parameter, or when reading it is refused, the root is "/wyvern/".
            ROOT_DIR = "/wyvern" + SEP;
        }
    }


    /**
     * Web Start also counts as applet mode, so isApplet returns true in both cases.
     */
    public static void setWebStart() {
        isWebstart_ = true;
        isApplet_ = true;
    }


    public static boolean isWebStart() {
        return isWebstart_;
    }


    public static String getWebStartRoot() {
        return WEBSTART_ROOT;
    }


    public static String getTempDir() {
        // Under Web Start the temp dir is always "."; otherwise it is "/tmp/", or "." on Windows.
        if (isWebStart()) {
            return ".";
        }

        return TEMPDIR;
    }


    /**
     * Returns null when the resource is missing, unreadable, or decodes to an image without
     * positive width and height.
     */
    public static Image loadImage (String name) {
        Toolkit tk;

        // With the default extension, "icons/sword" becomes "icons/sword.gif", while "a.png" is
        // left alone.
        if (!name.endsWith(".png") && !name.endsWith(".gif")) {
            name = name + IMAGE_EXTENSION;
        }

        tk = Toolkit.getDefaultToolkit();

        // This may not be the best thing to do with the resource stream:
        // passing it off to createImage() later on is likely better,
        // rather than letting us read it in "all at once"


        InputStream is = getResourceAsStream(name);

        if (is == null) {
            return null;
        }

        try {
            byte[] imageBytes;
            Image img;

            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // Reads the whole stream into memory in 4096-byte chunks before decoding.
            while ((n = is.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            imageBytes = buf.toByteArray();

            img = tk.createImage(imageBytes);

            // An image created from bytes may not be decoded yet, so this waits first; otherwise
            // validImage could see -1 sizes for a good image.
            waitForImage(img);

            if (validImage(img)) {
                return img;
            }
            return null;
        }
        catch (Exception x) {
            return null;
        }
        finally {
            try {
                // Closes the stream on every path, including failures, and ignores any close
                // error.
                is.close();
            }
            catch (Exception ex) {
            }
        }
    }


    /**
     * Class used for resource lookups when no applet is set. getResourceAsStream and main fill it
     * in on first use.
     */
    static Class wyvernClass;


    public static InputStream getResourceAsStream (String name) {
        Class c;
        Class loader;
        InputStream is;


        // When an applet is set, its own class is used, so resources resolve through the applet's
        // class.
        if (applet_ != null) {
            c = applet_.getClass();
        }
        else {
            c = wyvernClass;
            if (c == null) {
                // Loads Wyvern's array class by its descriptor and takes the component type, which
                // is Wyvern's own class.
                c = classForName("[L" + Wyvern.class.getName() + ";",
                                 false);
                wyvernClass = c;
            }
        }

        loader = c;

        // All resource paths must begin with a slash, it seems.
        name = name.replace('\\', '/');
        if (!name.startsWith(SEP)) {
            name = SEP + name;
        }


        is = loader.getResourceAsStream(name);
        if (is != null) {
            return is;
        }

        // Second try without the slash, which the class resolves relative to its own package, such
        // as wyvern/common/config/ for Wyvern.
        name = name.substring(1);

        is = loader.getResourceAsStream(name);
        if (is != null) {
            System.out.println("Wyvern:  got unslashed resource: " + name);
        }


        // Null when neither form is found.
        return is;
    }


    /**
     * Blocks until the given image has finished loading.
     */
    public static synchronized void waitForImage (Image img) {
        if (img == null) {
            return;
        }

        // The Button is created under the class lock that this synchronized method holds, so only
        // one is made. The same lock makes concurrent waits run one after another.
        if (bs == null) {
            bs = new Button();
        }

        MediaTracker tracker = new MediaTracker(bs);

        try {
            tracker.addImage(img, 0);
            // Waits until image 0 finishes loading or fails. An interrupt returns early, and the
            // image may still be incomplete.
            tracker.waitForID(0);
        }
        catch (java.lang.InterruptedException e) {
            return;
        }
    }


    private static final boolean validImage (Image img) {
        int width, height;

        if (img == null) {
            return false;
        }

        // The observer is null. AWT reports -1 while a size is unknown, so an unloaded or broken
        // image is rejected below.
        width = img.getWidth(null);
        height = img.getHeight(null);

        if (width > 0 && height > 0) {
            return true;
        }
        return false;
    }


    /**
     * Prints the root and then every field declared in Wyvern with its current value.
     */
    public static void main (String[] args) throws Exception {

        System.out.println("Root dir: " + getRootDir());

        Class c = wyvernClass;
        if (c == null) {
            c = classForName("[L" + Wyvern.class.getName() + ";",
                             false);
            wyvernClass = c;
        }

        Field fields[] = c.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String name = field.getName();

            // field.get(null) works here because every field declared in this class is static.
            System.out.println(name + " = " + field.get(null));
        }
    }


    // Loads the named class; unless keepArray is set, returns its component type
    static Class classForName( String name, boolean keepArray ) {
        // With keepArray false, a name that is not an array class gives null, since
        // getComponentType returns null for non-array classes.
        Class theClass = null;
        try {
            theClass = Class.forName(name);
            if( !keepArray) theClass = theClass.getComponentType();
            return theClass;
        }
        catch (ClassNotFoundException e) {
            String message = e.getMessage();
            // Rethrown as an unchecked NoClassDefFoundError, so callers need no checked exception
            // handling.
            throw new NoClassDefFoundError( message );
        }
    }
}
